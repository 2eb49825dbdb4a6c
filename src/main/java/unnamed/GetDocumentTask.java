/*
 * call returns the record the controller's summary loader gives for ref.
 */
package unnamed;

// Reads a document header.
class GetDocumentTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;

    GetDocumentTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadDocumentSummary(ref);
    }
}
