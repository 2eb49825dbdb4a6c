package unnamed;

// Single-use worker of ReceiptDbProxy.readReceiptByNumber; it runs on its own thread and always signals the callback.
class ReadReceiptByNumberTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final int printerNumber;
    private final int receiptNumber;

    ReadReceiptByNumberTask(ReceiptDbProxy proxy, int printerNumber, int receiptNumber, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.printerNumber = printerNumber;
        this.receiptNumber = receiptNumber;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readReceiptByPos(printerNumber, receiptNumber);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
