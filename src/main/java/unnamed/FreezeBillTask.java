/*
 * call stores the document through the proxy's data access and wraps the returned frozen editor in
 * a FrozenBillResult for the caller.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.freezeBill.
class FreezeBillTask extends ReceiptDbTask<FrozenBillResult> {

    private final DataRecord document;

    FreezeBillTask(ReceiptDbProxy proxy, DataRecord document, Callback callback) {
        super(proxy, callback);
        this.document = document;
    }

    @Override
    FrozenBillResult call() throws Exception {
        return new FrozenBillResult(proxy.dataAccess.freezeReceiptEditorInDatabase(document));
    }
}
