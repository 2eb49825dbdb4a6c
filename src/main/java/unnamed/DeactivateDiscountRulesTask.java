package unnamed;

// Single-use worker of ReceiptDbProxy.deactivateDiscountRules; it runs on its own thread and always signals the callback.
class DeactivateDiscountRulesTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;

    DeactivateDiscountRulesTask(ReceiptDbProxy proxy, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.refreshShiftParams();
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
