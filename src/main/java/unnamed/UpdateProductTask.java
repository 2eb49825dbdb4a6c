package unnamed;

// Rewrites a local document from the remote reconciliation data. Runs on its own thread and always signals the callback.
class UpdateProductTask implements Runnable {
    final MarketPremiumDbController owner;
    private final DataRecord localDocument;
    private final DataRecord lastReceipt;
    private final DataRecord[] remoteReceipts;
    private final int envelopesDocType;
    private final RecordList envelopeLines;
    private final Callback callback;
    ServiceException error;

    UpdateProductTask(MarketPremiumDbController owner, DataRecord localDocument, DataRecord lastReceipt, DataRecord[] remoteReceipts, int envelopesDocType, RecordList envelopeLines, Callback callback) {
        this.owner = owner;
        this.localDocument = localDocument;
        this.lastReceipt = lastReceipt;
        this.remoteReceipts = remoteReceipts;
        this.envelopesDocType = envelopesDocType;
        this.envelopeLines = envelopeLines;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            owner.reconcileDocuments(localDocument, lastReceipt, remoteReceipts, envelopesDocType, envelopeLines, callback);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
