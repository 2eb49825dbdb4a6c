package unnamed;

// Single-use worker of ReceiptDbProxy.readLastReceipt; it runs on its own thread and always signals the callback.
class ReadLastReceiptTask implements Runnable {

    ProductRef2 result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final int printerNumber;
    private final int reportNumber;

    ReadLastReceiptTask(ReceiptDbProxy proxy, int printerNumber, int reportNumber, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.printerNumber = printerNumber;
        this.reportNumber = reportNumber;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.findReceiptRet(printerNumber, reportNumber);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
