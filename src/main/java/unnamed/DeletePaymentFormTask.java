/*
 * Keeps one payment form reference. call passes it to the proxy's data access
 * deletePaymentFormById and yields no value, so it reports failure only by throwing.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.deletePaymentForm: deletes the payment form row.
class DeletePaymentFormTask extends ReceiptDbTask<Void> {

    private final ProductRef2 ref;

    DeletePaymentFormTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.deletePaymentFormById(ref);
        return null;
    }
}
