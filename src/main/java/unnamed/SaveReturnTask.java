package unnamed;

// Single-use worker of ReceiptDbProxy.saveReturn; it runs on its own thread and always signals the callback.
class SaveReturnTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final RefundableSale sale;

    SaveReturnTask(ReceiptDbProxy proxy, RefundableSale sale, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.sale = sale;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.buildSaleResult(sale.getRecord());
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
