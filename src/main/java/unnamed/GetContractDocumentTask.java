package unnamed;

// Reads a document with its totals. Runs on its own thread and always signals the callback.
class GetContractDocumentTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final Callback callback;
    DataRecord result;
    ServiceException error;

    GetContractDocumentTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        this.owner = owner;
        this.ref = ref;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadDocumentWithTotals(ref);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
