/*
 * A receipt database task that writes the given record as a card transfer through the proxy's data
 * access and returns null.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.updateDocument: card transfer document.
class UpdateDocumentTask extends ReceiptDbTask<Void> {

    private final DataRecord document;

    UpdateDocumentTask(ReceiptDbProxy proxy, DataRecord document, Callback callback) {
        super(proxy, callback);
        this.document = document;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.writeCardTransfer(document);
        return null;
    }
}
