package unnamed;

// Single-use worker of ReceiptDbProxy.updateFrozenBillItem; it runs on its own thread and always signals the callback.
class UpdateFrozenBillItemTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRecord selection;

    UpdateFrozenBillItemTask(ReceiptDbProxy proxy, DataRecord selection, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.selection = selection;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.updateFrozenReceiptItems(selection);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
