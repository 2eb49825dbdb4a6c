/*
 * Passes one reference to readPaymentForm on the proxy's data access. The base ReceiptDbTask
 * stores the returned record or wraps a failure in DatabaseException.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readPaymentForm: the payment form row.
class ReadPaymentFormTask extends ReceiptDbTask<DataRecord> {

    private final ProductRef2 ref;

    ReadPaymentFormTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.readPaymentForm(ref);
    }
}
