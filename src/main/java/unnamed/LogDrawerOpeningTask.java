package unnamed;

// Single-use worker of ReceiptDbProxy.logDrawerOpening; it runs on its own thread and always signals the callback.
class LogDrawerOpeningTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;

    LogDrawerOpeningTask(ReceiptDbProxy proxy, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.logOperation(ControlledOperation.OpenDrawer, null, "");
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
