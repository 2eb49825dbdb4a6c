/*
 * Receipt database task that saves the sale document through saveDocumentWithDate and returns the
 * record that call gives back.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.saveDocument: the sale document with its date.
class SaveDocumentTask extends ReceiptDbTask<DataRecord> {

    private final DataRecord document;

    SaveDocumentTask(ReceiptDbProxy proxy, DataRecord document, Callback callback) {
        super(proxy, callback);
        this.document = document;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.saveDocumentWithDate(document);
    }
}
