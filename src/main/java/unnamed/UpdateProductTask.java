/*
 * Wraps a call to the owner controller's document reconciliation as a MarketDbTask. The
 * constructor captures the local document, the last receipt, the remote receipts, the envelope
 * document type and the envelope lines, and call later passes them unchanged to the owner.
 */
package unnamed;

// Rewrites a local document from the remote reconciliation data.
class UpdateProductTask extends MarketDbTask<Void> {
    private final DataRecord localDocument;
    private final DataRecord lastReceipt;
    private final DataRecord[] remoteReceipts;
    private final int envelopesDocType;
    private final RecordList envelopeLines;

    UpdateProductTask(MarketPremiumDbController owner, DataRecord localDocument, DataRecord lastReceipt, DataRecord[] remoteReceipts, int envelopesDocType, RecordList envelopeLines, Callback callback) {
        super(owner, callback);
        this.localDocument = localDocument;
        this.lastReceipt = lastReceipt;
        this.remoteReceipts = remoteReceipts;
        this.envelopesDocType = envelopesDocType;
        this.envelopeLines = envelopeLines;
    }

    @Override
    Void call() throws ServiceException {
        // The callback given to the constructor is passed on to the reconciliation as well. call
        // always returns null because the task yields no value of its own.
        owner.reconcileDocuments(localDocument, lastReceipt, remoteReceipts, envelopesDocType, envelopeLines, callback);
        return null;
    }
}
