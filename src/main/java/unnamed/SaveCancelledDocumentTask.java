/*
 * Receipt database task that copies the cancelled document into a map and adds the related receipt
 * id, the related document kind and the unpaid flag. It hands the map to prepareDocument, whose
 * record is the result.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.saveCancelledDocument: the cancelled document, marked with the related receipt.
class SaveCancelledDocumentTask extends ReceiptDbTask<DataRecord> {

    private final DataRecord document;
    private final int relatedReceiptId;
    private final RelatedDocumentKind relatedKind;
    private final boolean unpaid;

    SaveCancelledDocumentTask(ReceiptDbProxy proxy, DataRecord document, Callback callback, int relatedReceiptId, RelatedDocumentKind relatedKind, boolean unpaid) {
        super(proxy, callback);
        this.document = document;
        this.relatedReceiptId = relatedReceiptId;
        this.relatedKind = relatedKind;
        this.unpaid = unpaid;
    }

    @Override
    DataRecord call() throws Exception {
        DataMap doc = RecordUtils.toMap(document);
        doc.put("RelatedReceiptId", relatedReceiptId);
        // A null kind is stored as a null value; otherwise the enum constant's name is stored.
        doc.put("RelatedDocumentKind", relatedKind != null ? relatedKind.name() : null);
        doc.put("Unpaid", unpaid);
        // unpaid goes both into the map and in as prepareDocument's second argument.
        return proxy.dataAccess.prepareDocument(doc, unpaid);
    }
}
