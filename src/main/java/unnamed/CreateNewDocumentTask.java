package unnamed;

// Single-use worker of ReceiptDbProxy.createNewDocument; it runs on its own thread and always signals the callback.
class CreateNewDocumentTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;

    CreateNewDocumentTask(ReceiptDbProxy proxy, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.getDefaultReceiptItem();
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
