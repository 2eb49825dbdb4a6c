package unnamed;

// Single-use worker of ReceiptDbProxy.clearEditFlag; it runs on its own thread and always signals the callback.
class ClearEditFlagTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 ref;

    ClearEditFlagTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.ref = ref;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.clearAndroBillerFlag(ref);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
