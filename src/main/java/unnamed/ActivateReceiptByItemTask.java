package unnamed;

// Single-use worker of ReceiptDbProxy.activateReceiptByItem; it runs on its own thread and always signals the callback.
class ActivateReceiptByItemTask implements Runnable {

    Amount result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final Amount amount;
    private final ProductRef2 product;

    ActivateReceiptByItemTask(ReceiptDbProxy proxy, Amount amount, ProductRef2 product, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.amount = amount;
        this.product = product;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.updateLoyaltyPointsOnAccount(amount, product);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
