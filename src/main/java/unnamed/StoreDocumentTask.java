/*
 * Keeps the document to store; when run, it hands that document to the proxy's writeCashTransfer
 * and returns the record that call gives back.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.storeDocument: cash transfer document.
class StoreDocumentTask extends ReceiptDbTask<DataRecord> {

    private final DataRecord document;

    StoreDocumentTask(ReceiptDbProxy proxy, DataRecord document, Callback callback) {
        super(proxy, callback);
        this.document = document;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.writeCashTransfer(document);
    }
}
