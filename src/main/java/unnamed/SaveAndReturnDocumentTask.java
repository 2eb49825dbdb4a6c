/*
 * Receipt database task that passes its one document to createInvoiceForReceipt on the proxy's
 * data access; the record that call returns is the task's result.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.saveAndReturnDocument.
class SaveAndReturnDocumentTask extends ReceiptDbTask<DataRecord> {

    private final DataRecord document;

    SaveAndReturnDocumentTask(ReceiptDbProxy proxy, DataRecord document, Callback callback) {
        super(proxy, callback);
        this.document = document;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.createInvoiceForReceipt(document);
    }
}
