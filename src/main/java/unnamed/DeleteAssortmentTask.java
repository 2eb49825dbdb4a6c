/*
 * Task bound to one controller and one reference. call passes the reference to the controller's
 * loadProductGroupDocument and returns null, dropping any result.
 */
package unnamed;

// Deletes (deactivates) an assortment (product group).
class DeleteAssortmentTask extends MarketDbTask<Void> {
    private final ProductRef2 ref;

    DeleteAssortmentTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    Void call() throws ServiceException {
        owner.loadProductGroupDocument(ref);
        return null;
    }
}
