package unnamed;

// Accepts an inventory: saves the document and syncs the warehouse stock. Runs on its own thread and always signals the callback.
class AcceptInventoryTask implements Runnable {
    final MarketPremiumDbController owner;
    private final DataRecord record;
    private final Callback callback;
    private final ProgressListener listener;
    DataRecord result;
    ServiceException error;
    DataAccessException interrupted;

    AcceptInventoryTask(MarketPremiumDbController owner, DataRecord record, Callback callback, ProgressListener listener) {
        this.owner = owner;
        this.record = record;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            result = owner.saveDocumentAndSync(record, progress());
            if (Thread.currentThread().isInterrupted()) {
                interrupted = new DataAccessException("Przerwano operację");
            }
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }

    // The controller's progress reports passed on to the listener.
    private Callback progress() {
        return new Callback() {
            @Override
            public void setProgress(Object kind, Object value, String text) {
                if (listener != null) {
                    listener.onProgress(kind, value, text);
                }
            }
        };
    }
}
