/*
 * Receipt database task that writes a summary record through saveFiscalReport on the proxy's data
 * access and returns nothing.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.saveDocumentSummary.
class SaveDocumentSummaryTask extends ReceiptDbTask<Void> {

    private final DataRecord summary;

    SaveDocumentSummaryTask(ReceiptDbProxy proxy, DataRecord summary, Callback callback) {
        super(proxy, callback);
        this.summary = summary;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.saveFiscalReport(summary);
        return null;
    }
}
