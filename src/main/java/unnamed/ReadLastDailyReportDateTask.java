package unnamed;

// Single-use worker of ReceiptDbProxy.readLastDailyReportDate: date of the last daily report of a fiscal printer; it runs on its own thread and always signals the callback.
class ReadLastDailyReportDateTask implements Runnable {

    DatePeriod result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final int printerNumber;

    ReadLastDailyReportDateTask(ReceiptDbProxy proxy, int printerNumber, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.printerNumber = printerNumber;
    }

    DatePeriod getResult() {
        return result;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.getDocumentDate(printerNumber);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
