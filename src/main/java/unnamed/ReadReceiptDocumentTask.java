/*
 * Reads one document record by reference through readPosDocPaymentById on the proxy's data access;
 * storing the record or the failure is left to the inherited run.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readReceiptDocument (pay-in/pay-out document).
class ReadReceiptDocumentTask extends ReceiptDbTask<DataRecord> {

    private final ProductRef2 ref;

    ReadReceiptDocumentTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.readPosDocPaymentById(ref);
    }
}
