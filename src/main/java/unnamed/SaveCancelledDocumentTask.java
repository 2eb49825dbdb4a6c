package unnamed;

// Single-use worker of ReceiptDbProxy.saveCancelledDocument: the cancelled document, marked with the related receipt; it runs on its own thread and always signals the callback.
class SaveCancelledDocumentTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRecord document;
    private final int relatedReceiptId;
    private final RelatedDocumentKind relatedKind;
    private final boolean unpaid;

    SaveCancelledDocumentTask(ReceiptDbProxy proxy, DataRecord document, Callback callback, int relatedReceiptId, RelatedDocumentKind relatedKind, boolean unpaid) {
        this.proxy = proxy;
        this.callback = callback;
        this.document = document;
        this.relatedReceiptId = relatedReceiptId;
        this.relatedKind = relatedKind;
        this.unpaid = unpaid;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            DataMap doc = RecordUtils.toMap(document);
            doc.put("RelatedReceiptId", relatedReceiptId);
            doc.put("RelatedDocumentKind", relatedKind != null ? relatedKind.name() : null);
            doc.put("Unpaid", unpaid);
            result = dataAccess.writeCustomerDirect(doc, unpaid);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
