/*
 * A controller task that finalizes a receipt and returns the document number the controller gives
 * back. The status object is unpacked into its stock flag, its warehouse exchange flag and its
 * type, which are passed along with the export list and the receipt text.
 */
package unnamed;

// Finalizes a pending document; result is its number.
class UpdateDocumentNoteTask extends MarketDbTask<String> {
    private final ProductRef2 ref;
    private final ProductRef2 objectId;
    private final DocumentStatus status;
    private final RecordList export;
    private final String receiptText;

    UpdateDocumentNoteTask(MarketPremiumDbController owner, ProductRef2 ref, ProductRef2 objectId, DocumentStatus status, Callback callback, RecordList export, String receiptText) {
        super(owner, callback);
        this.ref = ref;
        this.objectId = objectId;
        this.status = status;
        this.export = export;
        this.receiptText = receiptText;
    }

    @Override
    String call() throws ServiceException {
        // status is read only here, when the task runs, so it must not be null by then.
        return owner.finalizeReceipt(ref, objectId, status.isManageStock(), status.isExchangeWarehouse(), status.getType(), export, receiptText);
    }
}
