/*
 * Reads a receipt with its connected records through readReceiptWithConnected, then converts it
 * with RecordUtils.toMap, so the result is a DataMap rather than a record.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readReturnDocument.
class ReadReturnDocumentTask extends ReceiptDbTask<DataMap> {

    private final ProductRef2 ref;

    ReadReturnDocumentTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    DataMap call() throws Exception {
        return RecordUtils.toMap(proxy.dataAccess.readReceiptWithConnected(ref));
    }
}
