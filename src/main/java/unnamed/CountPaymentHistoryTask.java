/*
 * The outcome is left in result (0 on failure) and error (null on success), both set before the
 * callback completes.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.countPaymentHistory: payment history entries of a receipt; it runs on its own thread and always signals the callback.
class CountPaymentHistoryTask implements Runnable {

    int result = 0;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 ref;

    CountPaymentHistoryTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.ref = ref;
    }

    int getResult() {
        return result;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            // The value comes from dataAccess.getDocumentNumber for the receipt reference.
            result = dataAccess.getDocumentNumber(ref);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            // Any other exception is wrapped with its cause, so error only ever holds a
            // DatabaseException.
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            // Runs on every outcome, so a waiter on the callback is always released.
            callback.complete();
        }
    }
}
