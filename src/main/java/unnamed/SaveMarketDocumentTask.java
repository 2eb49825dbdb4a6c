package unnamed;

// Saves a document header with its payment (MiniMarketDatabase.saveDocument). Runs on its own thread and always signals the callback.
class SaveMarketDocumentTask implements Runnable {
    final MarketPremiumDbController owner;
    private final DataRecord doc;
    private final Callback callback;
    DataRecord result;
    ServiceException error;
    InterruptedOperationException interrupted;

    SaveMarketDocumentTask(MarketPremiumDbController owner, DataRecord doc, Callback callback) {
        this.owner = owner;
        this.doc = doc;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.saveDocumentWithPayment(doc, callback);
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
