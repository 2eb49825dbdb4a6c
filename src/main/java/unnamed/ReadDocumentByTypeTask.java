package unnamed;

// Single-use worker of ReceiptDbProxy.readDocumentByType; it runs on its own thread and always signals the callback.
class ReadDocumentByTypeTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRequest kind;

    ReadDocumentByTypeTask(ReceiptDbProxy proxy, DataRequest kind, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.kind = kind;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readDocDescriptions(kind);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
