package unnamed;

// Single-use worker of ReceiptDbProxy.saveReturnDocument; it runs on its own thread and always signals the callback.
class SaveReturnDocumentTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ReturnDocumentHandle handle;

    SaveReturnDocumentTask(ReceiptDbProxy proxy, ReturnDocumentHandle handle, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.handle = handle;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.calculateRecord(handle.getRecord());
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
