/*
 * Task whose call returns whatever the proxy's data access reads; any exception from that read
 * propagates out of call.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.loadDocument: last safe closing payment.
class LoadDocumentTask extends ReceiptDbTask<DataRecord> {

    LoadDocumentTask(ReceiptDbProxy proxy, Callback callback) {
        super(proxy, callback);
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.lastCloseSafePaymentRead();
    }
}
