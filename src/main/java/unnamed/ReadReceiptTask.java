package unnamed;

// Single-use worker of ReceiptDbProxy.readReceipt; it runs on its own thread and always signals the callback.
class ReadReceiptTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 ref;
    private final boolean quick;

    ReadReceiptTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback, boolean quick) {
        this.proxy = proxy;
        this.callback = callback;
        this.ref = ref;
        this.quick = quick;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readReceiptForPrint(ref, quick);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
