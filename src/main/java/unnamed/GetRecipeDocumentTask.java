package unnamed;

// Reads a pending (recipe) document. Runs on its own thread and always signals the callback.
class GetRecipeDocumentTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final Callback callback;
    DataRecord result;
    ServiceException error;
    InterruptedOperationException interrupted;

    GetRecipeDocumentTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        this.owner = owner;
        this.ref = ref;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadPendingReceipt(ref);
            if (Thread.currentThread().isInterrupted()) {
                interrupted = new InterruptedOperationException("Przerwano operację");
            }
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
