/*
 * Receipt database task that sets a numeric status on the document with the given reference
 * through changeStatusForDocument and returns nothing.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.setOrderStatus.
class SetOrderStatusTask extends ReceiptDbTask<Void> {

    private final ProductRef2 ref;
    private final int status;

    SetOrderStatusTask(ReceiptDbProxy proxy, ProductRef2 ref, int status, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
        this.status = status;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.changeStatusForDocument(ref, status);
        return null;
    }
}
