package unnamed;

// Single-use worker of ReceiptDbProxy.setOrderStatus; it runs on its own thread and always signals the callback.
class SetOrderStatusTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 ref;
    private final int status;

    SetOrderStatusTask(ReceiptDbProxy proxy, ProductRef2 ref, int status, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.ref = ref;
        this.status = status;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.changeStatusForDocument(ref, status);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
