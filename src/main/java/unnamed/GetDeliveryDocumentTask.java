/*
 * call loads the document for ref through the controller's print loader, also handing it the
 * task's own callback.
 */
package unnamed;

// Reads a whole document for printing.
class GetDeliveryDocumentTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;

    GetDeliveryDocumentTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadDocumentForPrint(ref, callback);
    }
}
