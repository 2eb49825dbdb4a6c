package unnamed;

// Accepts a document: calculates it for its shift. Runs on its own thread and always signals the callback.
class AcceptDocumentTask implements Runnable {
    final MarketPremiumDbController owner;
    private final DataRecord document;
    private final Callback callback;
    DataRecord result;
    ServiceException error;
    InterruptedOperationException interrupted;

    AcceptDocumentTask(MarketPremiumDbController owner, DataRecord document, Callback callback) {
        this.owner = owner;
        this.document = document;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadDocumentForShift(document);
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
