package unnamed;

// Single-use worker of ReceiptDbProxy.saveDocumentSummary; it runs on its own thread and always signals the callback.
class SaveDocumentSummaryTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRecord summary;

    SaveDocumentSummaryTask(ReceiptDbProxy proxy, DataRecord summary, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.summary = summary;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.saveFiscalReport(summary);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
