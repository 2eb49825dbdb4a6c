/*
 * Holds one reference. call passes it to the controller's loadDiscountLevelDocument and returns
 * the record it gives back as the task result.
 */
package unnamed;

// Deletes a discount level; result is its record as deleted.
class DeleteDiscountLevelTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;

    DeleteDiscountLevelTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadDiscountLevelDocument(ref);
    }
}
