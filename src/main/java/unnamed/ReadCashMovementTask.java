package unnamed;

// Single-use worker of ReceiptDbProxy.readCashMovement; it runs on its own thread and always signals the callback.
class ReadCashMovementTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 ref;
    private final DataRequest kind;

    ReadCashMovementTask(ReceiptDbProxy proxy, ProductRef2 ref, DataRequest kind, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.ref = ref;
        this.kind = kind;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readPayInOutReceipt(ref, kind);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
