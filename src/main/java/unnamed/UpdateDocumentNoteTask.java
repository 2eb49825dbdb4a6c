package unnamed;

// Finalizes a pending document; result is its number. Runs on its own thread and always signals the callback.
class UpdateDocumentNoteTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final ProductRef2 objectId;
    private final DocumentStatus status;
    private final Callback callback;
    private final RecordList export;
    private final String receiptText;
    String result;
    ServiceException error;

    UpdateDocumentNoteTask(MarketPremiumDbController owner, ProductRef2 ref, ProductRef2 objectId, DocumentStatus status, Callback callback, RecordList export, String receiptText) {
        this.owner = owner;
        this.ref = ref;
        this.objectId = objectId;
        this.status = status;
        this.callback = callback;
        this.export = export;
        this.receiptText = receiptText;
    }

    @Override
    public void run() {
        try {
            result = owner.finalizeReceipt(ref, objectId, status.isManageStock(), status.isExchangeWarehouse(), status.getType(), export, receiptText);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
