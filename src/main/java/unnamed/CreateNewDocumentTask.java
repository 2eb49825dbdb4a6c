/*
 * Takes nothing beyond the proxy; its result is the data access's default receipt item record.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.createNewDocument.
class CreateNewDocumentTask extends ReceiptDbTask<DataRecord> {

    CreateNewDocumentTask(ReceiptDbProxy proxy, Callback callback) {
        super(proxy, callback);
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.getDefaultReceiptItem();
    }
}
