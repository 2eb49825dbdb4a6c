/*
 * Market database task that saves a barcode format record through the owner and returns the
 * BarcodeFormatId reference read from the saved record.
 */
package unnamed;

// Saves a barcode format; result is its id.
class SaveBarcodeFormatTask extends MarketDbTask<ProductRef2> {
    private final DataRecord record;

    SaveBarcodeFormatTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        super(owner, callback);
        this.record = record;
    }

    @Override
    ProductRef2 call() throws ServiceException {
        return owner.saveBarcodeDocument(record).getRef("BarcodeFormatId");
    }
}
