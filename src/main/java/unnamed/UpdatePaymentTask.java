package unnamed;

// Single-use worker of ReceiptDbProxy.updatePaymentForReceipt: the receipt's payment method; it runs on its own thread and always signals the callback.
class UpdatePaymentTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ReceiptPayment payment;
    private final ProductRef2 ref;

    UpdatePaymentTask(ReceiptDbProxy proxy, ReceiptPayment payment, ProductRef2 ref, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.payment = payment;
        this.ref = ref;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.updatePaymentMethod(payment, ref);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
