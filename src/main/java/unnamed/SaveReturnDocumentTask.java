/*
 * Receipt database task that takes the record out of a return document handle, passes it to
 * calculateRecord and returns the computed record.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.saveReturnDocument.
class SaveReturnDocumentTask extends ReceiptDbTask<DataRecord> {

    private final ReturnDocumentHandle handle;

    SaveReturnDocumentTask(ReceiptDbProxy proxy, ReturnDocumentHandle handle, Callback callback) {
        super(proxy, callback);
        this.handle = handle;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.calculateRecord(handle.getRecord());
    }
}
