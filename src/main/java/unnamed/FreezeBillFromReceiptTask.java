package unnamed;

// Single-use worker of ReceiptDbProxy.freezeBillFromReceipt; it runs on its own thread and always signals the callback.
class FreezeBillFromReceiptTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 ref;
    private final boolean exclusive;

    FreezeBillFromReceiptTask(ReceiptDbProxy proxy, Callback callback, ProductRef2 ref, boolean exclusive) {
        this.proxy = proxy;
        this.callback = callback;
        this.ref = ref;
        this.exclusive = exclusive;
    }

    DataRecord getResult() {
        return result;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.getOneFrozenReceiptEditorFromDatabase(ref, exclusive);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
