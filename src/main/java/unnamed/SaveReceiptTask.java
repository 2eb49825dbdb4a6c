/*
 * Receipt database task that writes an external receipt issue cancellation for one document
 * reference through the proxy's data access and returns nothing.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.saveReceipt: records the cancellation of the external release issued for a receipt.
class SaveReceiptTask extends ReceiptDbTask<Void> {

    private final ProductRef2 ref;

    SaveReceiptTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.writeExternalReceiptIssueCancellation(ref);
        return null;
    }
}
