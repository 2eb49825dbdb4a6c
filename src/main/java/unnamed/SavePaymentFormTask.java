package unnamed;

// Single-use worker of ReceiptDbProxy.savePaymentForm; it runs on its own thread and always signals the callback.
class SavePaymentFormTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRecord record;

    SavePaymentFormTask(ReceiptDbProxy proxy, DataRecord record, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.record = record;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.writePaymentForm(record);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
