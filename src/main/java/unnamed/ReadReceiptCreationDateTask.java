package unnamed;

// Single-use worker of ReceiptDbProxy.readReceiptCreationDate; it runs on its own thread and always signals the callback.
class ReadReceiptCreationDateTask implements Runnable {

    DatePeriod result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 ref;

    ReadReceiptCreationDateTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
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
            result = dataAccess.getDocumentTimestamp(ref);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
