package unnamed;

// Single-use worker of ReceiptDbProxy.readBillItem; it runs on its own thread and always signals the callback.
class ReadBillItemTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final int documentId;
    private final int printerNumber;
    private final int reportNumber;

    ReadBillItemTask(ReceiptDbProxy proxy, int documentId, int printerNumber, int reportNumber, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.documentId = documentId;
        this.printerNumber = printerNumber;
        this.reportNumber = reportNumber;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.getReceiptItemInfo(documentId, printerNumber, reportNumber);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
