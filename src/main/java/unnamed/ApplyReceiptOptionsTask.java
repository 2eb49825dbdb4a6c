package unnamed;

// Single-use worker of ReceiptDbProxy.applyReceiptOptions; it runs on its own thread and always signals the callback.
class ApplyReceiptOptionsTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRequest kind;
    private final boolean removeStamp;
    private final String[] stamp;

    ApplyReceiptOptionsTask(ReceiptDbProxy proxy, DataRequest kind, boolean removeStamp, String[] stamp, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.kind = kind;
        this.removeStamp = removeStamp;
        this.stamp = stamp;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.writeDocDescriptions(kind, removeStamp, stamp);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
