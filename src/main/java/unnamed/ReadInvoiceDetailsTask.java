package unnamed;

import pl.com.galnolix.pos72db.DocumentLink;

// Single-use worker of ReceiptDbProxy.readInvoiceDetails; it runs on its own thread and always signals the callback.
class ReadInvoiceDetailsTask implements Runnable {

    DocumentLink result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final int printerNumber;
    private final int reportNumber;
    private final int invoiceId;
    private final int indexBegin;
    private final int indexEnd;

    ReadInvoiceDetailsTask(ReceiptDbProxy proxy, int printerNumber, int reportNumber, int invoiceId, int indexBegin, int indexEnd, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.printerNumber = printerNumber;
        this.reportNumber = reportNumber;
        this.invoiceId = invoiceId;
        this.indexBegin = indexBegin;
        this.indexEnd = indexEnd;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readDocumentLink(printerNumber, reportNumber, invoiceId, indexBegin, indexEnd);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
