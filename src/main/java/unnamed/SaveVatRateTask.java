/*
 * Market database task that saves a VAT rate record through the owner and returns the VatRateId
 * reference of the saved record.
 */
package unnamed;

// Saves a VAT rate; result is its id.
class SaveVatRateTask extends MarketDbTask<ProductRef2> {
    private final DataRecord record;

    SaveVatRateTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        super(owner, callback);
        this.record = record;
    }

    @Override
    ProductRef2 call() throws ServiceException {
        return owner.saveVatRateDocument(record).getRef("VatRateId");
    }
}
