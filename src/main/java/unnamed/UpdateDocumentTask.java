package unnamed;

// Single-use worker of ReceiptDbProxy.updateDocument: card transfer document; it runs on its own thread and always signals the callback.
class UpdateDocumentTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRecord document;

    UpdateDocumentTask(ReceiptDbProxy proxy, DataRecord document, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.document = document;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.writeCardTransfer(document);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
