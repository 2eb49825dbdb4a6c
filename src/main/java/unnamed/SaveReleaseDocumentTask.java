/*
 * Receipt database task whose call picks one data access operation by the request kind given at
 * construction and returns its record.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.saveExternalRelease, saveDomesticRelease, saveGiftRelease, saveUsedPackagingReceipt, saveDebitNote and saveDocumentWithRelated (one DataAccess2 save by document kind).
class SaveReleaseDocumentTask extends ReceiptDbTask<DataRecord> {

    private final DataRecord document;
    private final DataRecord related;
    /**
     * Must be one of the six kinds handled in call. Any other kind fails with a DatabaseException
     * naming it, and a null kind throws NullPointerException at the switch.
     */
    private final DataRequest kind;

    SaveReleaseDocumentTask(ReceiptDbProxy proxy, DataRecord document, DataRecord related, Callback callback, DataRequest kind) {
        super(proxy, callback);
        this.document = document;
        this.related = related;
        this.kind = kind;
    }

    @Override
    DataRecord call() throws Exception {
        DataAccess2 dataAccess = proxy.dataAccess;
        switch (kind) {
        case EXTERNAL_RELEASE:
            // Only this branch uses related; every other kind ignores it, so it may be null for
            // them.
            return dataAccess.externalRelease(document, related);
        case RECEIPT_EXTERNAL_RELEASE:
            return dataAccess.receiptExternalRelease(document);
        case DOMESTIC_RELEASE:
            return dataAccess.domesticRelease(document);
        case WYDANIE_PREZENTU:
            return dataAccess.cancelDocument(document);
        case PRZYJECIE_ZUZYTYCH_OPAKOWAN:
            return dataAccess.acceptUsedPackaging(document);
        case NOTA_OBCIAZENIOWA:
            return dataAccess.reopenDocument(document);
        default:
            // Reached for every kind without a case, so each newly supported kind needs its own
            // case above.
            throw new DatabaseException("Nieobs\u0142ugiwany rodzaj dokumentu: " + kind);
        }
    }
}
