package unnamed;

import pl.com.galnolix.pos72db.Pos72ReceiptDescription;

// Single-use worker of ReceiptDbProxy.readInvoiceDescription; it runs on its own thread and always signals the callback.
class ReadInvoiceDescriptionTask implements Runnable {

    Pos72ReceiptDescription result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final int printerNumber;
    private final int reportNumber;
    private final int invoiceId;

    ReadInvoiceDescriptionTask(ReceiptDbProxy proxy, int printerNumber, int reportNumber, int invoiceId, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.printerNumber = printerNumber;
        this.reportNumber = reportNumber;
        this.invoiceId = invoiceId;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readReceiptDescription(printerNumber, reportNumber, invoiceId);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
