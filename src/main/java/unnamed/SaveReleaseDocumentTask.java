package unnamed;

// Single-use worker of ReceiptDbProxy.saveExternalRelease, saveDomesticRelease, saveGiftRelease, saveUsedPackagingReceipt, saveDebitNote and saveDocumentWithRelated (one DataAccess2 save by document kind); it runs on its own thread and always signals the callback.
class SaveReleaseDocumentTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRecord document;
    private final DataRecord related;
    private final DataRequest kind;

    SaveReleaseDocumentTask(ReceiptDbProxy proxy, DataRecord document, DataRecord related, Callback callback, DataRequest kind) {
        this.proxy = proxy;
        this.callback = callback;
        this.document = document;
        this.related = related;
        this.kind = kind;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            switch (kind) {
            case EXTERNAL_RELEASE:
                result = dataAccess.externalRelease(document, related);
                break;
            case RECEIPT_EXTERNAL_RELEASE:
                result = dataAccess.receiptExternalRelease(document);
                break;
            case DOMESTIC_RELEASE:
                result = dataAccess.domesticRelease(document);
                break;
            case WYDANIE_PREZENTU:
                result = dataAccess.cancelDocument(document);
                break;
            case PRZYJECIE_ZUZYTYCH_OPAKOWAN:
                result = dataAccess.acceptUsedPackaging(document);
                break;
            case NOTA_OBCIAZENIOWA:
                result = dataAccess.reopenDocument(document);
                break;
            default:
                throw new DatabaseException("Nieobs\u0142ugiwany rodzaj dokumentu: " + kind);
            }
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
