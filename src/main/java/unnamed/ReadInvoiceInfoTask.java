/*
 * Loads the stored receipt document for one reference through the proxy's data access. The base
 * task records the result or the error and completes the callback.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readInvoiceInfo.
class ReadInvoiceInfoTask extends ReceiptDbTask<DataRecord> {

    private final ProductRef2 ref;

    ReadInvoiceInfoTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.loadReceiptDocument(ref);
    }
}
