package unnamed;

// Single-use worker of ReceiptDbProxy.readLastReceiptUpdate; it runs on its own thread and always signals the callback.
class ReadLastReceiptUpdateTask implements Runnable {

    DatePeriod result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 ref;

    ReadLastReceiptUpdateTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.ref = ref;
    }

    DatePeriod getResult() {
        return result;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readContractorDate(ref);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
