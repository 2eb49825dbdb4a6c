package unnamed;

// Single-use worker of ReceiptDbProxy.freezeBill; it runs on its own thread and always signals the callback.
class FreezeBillTask implements Runnable {

    FrozenBillResult result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRecord document;

    FreezeBillTask(ReceiptDbProxy proxy, DataRecord document, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.document = document;
    }

    FrozenBillResult getResult() {
        return result;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = new FrozenBillResult(dataAccess.freezeReceiptEditorInDatabase(document));
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
