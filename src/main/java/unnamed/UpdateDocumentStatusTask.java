/*
 * A controller task that writes an integer status for the document ref and returns null; the
 * controller decides what the number means.
 */
package unnamed;

// Sets the pending status of a document on the auxiliary database.
class UpdateDocumentStatusTask extends MarketDbTask<Void> {
    private final ProductRef2 ref;
    private final int status;

    UpdateDocumentStatusTask(MarketPremiumDbController owner, ProductRef2 ref, int status, Callback callback) {
        super(owner, callback);
        this.ref = ref;
        this.status = status;
    }

    @Override
    Void call() throws ServiceException {
        owner.updateDocumentStatus(ref, status);
        return null;
    }
}
