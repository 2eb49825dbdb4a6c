package unnamed;

// Single-use worker of ReceiptDbProxy.activateReceiptFromDocument; it runs on its own thread and always signals the callback.
class ActivateReceiptFromDocumentTask implements Runnable {

    Amount result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 product;
    private final DataRecord data;
    private final ProductRef2 order;

    ActivateReceiptFromDocumentTask(ReceiptDbProxy proxy, ProductRef2 product, DataRecord data, ProductRef2 order, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.product = product;
        this.data = data;
        this.order = order;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.getPriceForRecord(product, data, order);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
