/*
 * Task whose call reads the discount level view record for ref through the owner controller and
 * returns it as the task's result.
 */
package unnamed;

// Reads a discount level.
class LoadDiscountLevelTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;

    LoadDiscountLevelTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadDiscountLevelView(ref);
    }
}
