/*
 * Keeps the document kind, date, unit and printer number from construction. When run, it passes
 * them unchanged to readStringWithRetry on the proxy's data access.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.createDocumentNumber: the next formatted number of a document kind.
class CreateDocumentNumberTask extends ReceiptDbTask<String> {

    private final DataRequest kind;
    private final DatePeriod date;
    private final int unitId;
    private final int printerNumber;

    CreateDocumentNumberTask(ReceiptDbProxy proxy, DataRequest kind, DatePeriod date, int unitId, int printerNumber, Callback callback) {
        super(proxy, callback);
        this.kind = kind;
        this.date = date;
        this.unitId = unitId;
        this.printerNumber = printerNumber;
    }

    @Override
    String call() throws Exception {
        // Exceptions are thrown on to ReceiptDbTask rather than handled here.
        return proxy.dataAccess.readStringWithRetry(kind, date, unitId, printerNumber);
    }
}
