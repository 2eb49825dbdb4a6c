package unnamed;

// Sets the pending status of a document on the auxiliary database. Runs on its own thread and always signals the callback.
class UpdateDocumentStatusTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final int status;
    private final Callback callback;
    ServiceException error;

    UpdateDocumentStatusTask(MarketPremiumDbController owner, ProductRef2 ref, int status, Callback callback) {
        this.owner = owner;
        this.ref = ref;
        this.status = status;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            owner.updateDocumentStatus(ref, status);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
