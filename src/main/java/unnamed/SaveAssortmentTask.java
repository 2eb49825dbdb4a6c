/*
 * Market database task that saves a product group record through the owner and returns the
 * ProductGroupId reference read from the saved record.
 */
package unnamed;

// Saves an assortment (product group); result is its id.
class SaveAssortmentTask extends MarketDbTask<ProductRef2> {
    private final DataRecord record;

    SaveAssortmentTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        super(owner, callback);
        this.record = record;
    }

    @Override
    ProductRef2 call() throws ServiceException {
        return owner.saveProductGroupDocument(record).getRef("ProductGroupId");
    }
}
