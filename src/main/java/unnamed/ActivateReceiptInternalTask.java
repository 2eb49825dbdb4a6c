package unnamed;

// Single-use worker of ReceiptDbProxy.activateReceiptInternal; it runs on its own thread and always signals the callback.
class ActivateReceiptInternalTask implements Runnable {

    Amount result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 order;
    private final Amount amount;
    private final ProductRef2 receipt;

    ActivateReceiptInternalTask(ReceiptDbProxy proxy, ProductRef2 order, Amount amount, ProductRef2 receipt, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.order = order;
        this.amount = amount;
        this.receipt = receipt;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.calculateAmount(order, amount, receipt);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
