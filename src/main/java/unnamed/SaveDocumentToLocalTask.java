package unnamed;

// Saves a document to the local database and notifies the listeners. Runs on its own thread and always signals the callback.
class SaveDocumentToLocalTask implements Runnable {
    final MarketPremiumDbController owner;
    private final DataRecord record;
    private final Callback callback;
    DataRecord result;
    ServiceException error;

    SaveDocumentToLocalTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        this.owner = owner;
        this.record = record;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.saveDocumentAndNotify(record);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
