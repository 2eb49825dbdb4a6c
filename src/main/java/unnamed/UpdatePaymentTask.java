/*
 * A receipt database task that writes a payment method for the receipt ref through the proxy's
 * data access. It returns null, so the caller learns only whether the write succeeded.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.updatePaymentForReceipt: the receipt's payment method.
class UpdatePaymentTask extends ReceiptDbTask<Void> {

    private final ReceiptPayment payment;
    private final ProductRef2 ref;

    UpdatePaymentTask(ReceiptDbProxy proxy, ReceiptPayment payment, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.payment = payment;
        this.ref = ref;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.updatePaymentMethod(payment, ref);
        return null;
    }
}
