package unnamed;

// Single-use worker of ReceiptDbProxy.readLastFiscalReportDate; it runs on its own thread and always signals the callback.
class ReadLastFiscalReportDateTask implements Runnable {

    DatePeriod result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;

    ReadLastFiscalReportDateTask(ReceiptDbProxy proxy, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.getLastFiscalReportDate();
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
