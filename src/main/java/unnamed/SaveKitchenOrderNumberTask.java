package unnamed;

// Single-use worker of ReceiptDbProxy.saveKitchenOrderNumber; it runs on its own thread and always signals the callback.
class SaveKitchenOrderNumberTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 ref;
    private final String number;

    SaveKitchenOrderNumberTask(ReceiptDbProxy proxy, ProductRef2 ref, String number, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.ref = ref;
        this.number = number;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.saveKitchenOrderNumber(ref, number);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
