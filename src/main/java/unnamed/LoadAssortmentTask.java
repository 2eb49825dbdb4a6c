/*
 * Task whose call reads the view record of the product group named by ref through the owner
 * controller and returns it as the task's result.
 */
package unnamed;

// Reads one assortment (product group).
class LoadAssortmentTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;

    LoadAssortmentTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadProductGroupView(ref);
    }
}
