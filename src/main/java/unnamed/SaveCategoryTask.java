/*
 * Market database task that saves a category record through the owner and returns the CategoryId
 * reference read from the saved record.
 */
package unnamed;

// Saves a category; result is its id (MiniMarketDatabase.saveCategory).
class SaveCategoryTask extends MarketDbTask<ProductRef2> {
    private final DataRecord record;

    SaveCategoryTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        super(owner, callback);
        this.record = record;
    }

    @Override
    ProductRef2 call() throws ServiceException {
        return owner.saveCategoryDocument(record).getRef("CategoryId");
    }
}
