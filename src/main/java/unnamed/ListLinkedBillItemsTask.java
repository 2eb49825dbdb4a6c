package unnamed;

// Single-use worker of ReceiptDbProxy.listLinkedBillItems; it runs on its own thread and always signals the callback.
class ListLinkedBillItemsTask implements Runnable {

    ResultList result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final String billId;

    ListLinkedBillItemsTask(ReceiptDbProxy proxy, String billId, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.billId = billId;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = new ResultList(dataAccess.readLinkedReceiptItemsInfo(billId));
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
