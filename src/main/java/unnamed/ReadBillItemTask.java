/*
 * The document, printer and report numbers are captured at construction and passed unchanged, in
 * that order, to getReceiptItemInfo on the proxy's data access when call runs.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readBillItem.
class ReadBillItemTask extends ReceiptDbTask<DataRecord> {

    private final int documentId;
    private final int printerNumber;
    private final int reportNumber;

    ReadBillItemTask(ReceiptDbProxy proxy, int documentId, int printerNumber, int reportNumber, Callback callback) {
        super(proxy, callback);
        this.documentId = documentId;
        this.printerNumber = printerNumber;
        this.reportNumber = reportNumber;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.getReceiptItemInfo(documentId, printerNumber, reportNumber);
    }
}
