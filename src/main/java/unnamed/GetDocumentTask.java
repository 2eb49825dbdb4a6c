package unnamed;

// Reads a document header. Runs on its own thread and always signals the callback.
class GetDocumentTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final Callback callback;
    DataRecord result;
    ServiceException error;

    GetDocumentTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        this.owner = owner;
        this.ref = ref;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadDocumentSummary(ref);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
