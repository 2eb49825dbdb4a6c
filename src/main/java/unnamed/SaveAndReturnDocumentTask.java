package unnamed;

// Single-use worker of ReceiptDbProxy.saveAndReturnDocument; it runs on its own thread and always signals the callback.
class SaveAndReturnDocumentTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRecord document;

    SaveAndReturnDocumentTask(ReceiptDbProxy proxy, DataRecord document, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.document = document;
    }

    DataRecord getResult() {
        return result;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.saveSSDocument(document);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
