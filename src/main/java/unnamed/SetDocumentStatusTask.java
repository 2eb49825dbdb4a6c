/*
 * Receipt database task that marks the corrected receipt with the given reference as read through
 * setCorrectedReceiptAsRead and returns nothing.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.setDocumentStatus.
class SetDocumentStatusTask extends ReceiptDbTask<Void> {

    private final ProductRef2 ref;

    SetDocumentStatusTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.setCorrectedReceiptAsRead(ref);
        return null;
    }
}
