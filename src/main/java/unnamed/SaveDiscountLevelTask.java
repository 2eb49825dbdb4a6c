/*
 * Market database task that saves a discount level record through the owner and returns its
 * DiscountLevelId reference.
 */
package unnamed;

// Saves a discount level (levels below 10 only); result is its id, null when not saved.
class SaveDiscountLevelTask extends MarketDbTask<ProductRef2> {
    private final DataRecord record;

    SaveDiscountLevelTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        super(owner, callback);
        this.record = record;
    }

    @Override
    ProductRef2 call() throws ServiceException {
        return savedId(owner.saveDiscountLevelDocument(record));
    }

    /**
     * A null record from the owner gives a null id instead of failing on getRef.
     */
    private static ProductRef2 savedId(DataRecord saved) {
        return saved == null ? null : saved.getRef("DiscountLevelId");
    }
}
