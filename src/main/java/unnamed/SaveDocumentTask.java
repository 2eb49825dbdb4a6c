package unnamed;

// Single-use worker of ReceiptDbProxy.saveDocument: the sale document with its date; it runs on its own thread and always signals the callback.
class SaveDocumentTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRecord document;

    SaveDocumentTask(ReceiptDbProxy proxy, DataRecord document, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.document = document;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.saveDocumentWithDate(document);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
