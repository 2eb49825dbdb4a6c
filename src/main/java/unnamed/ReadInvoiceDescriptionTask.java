package unnamed;

import pl.com.galnolix.pos72db.Pos72ReceiptDescription;

// Single-use worker of ReceiptDbProxy.readInvoiceDescription.
class ReadInvoiceDescriptionTask extends ReceiptDbTask<Pos72ReceiptDescription> {

    private final int printerNumber;
    private final int reportNumber;
    private final int invoiceId;

    ReadInvoiceDescriptionTask(ReceiptDbProxy proxy, int printerNumber, int reportNumber, int invoiceId, Callback callback) {
        super(proxy, callback);
        this.printerNumber = printerNumber;
        this.reportNumber = reportNumber;
        this.invoiceId = invoiceId;
    }

    @Override
    Pos72ReceiptDescription call() throws Exception {
        return proxy.dataAccess.readReceiptDescription(printerNumber, reportNumber, invoiceId);
    }
}
