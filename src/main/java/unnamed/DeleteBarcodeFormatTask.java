/*
 * Task bound to one controller and one reference. call hands the reference to loadBarcodeDocument
 * and returns null, dropping any result.
 */
package unnamed;

// Deletes (deactivates) a barcode format.
class DeleteBarcodeFormatTask extends MarketDbTask<Void> {
    private final ProductRef2 ref;

    DeleteBarcodeFormatTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    Void call() throws ServiceException {
        owner.loadBarcodeDocument(ref);
        return null;
    }
}
