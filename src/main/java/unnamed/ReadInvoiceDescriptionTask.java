/*
 * Looks up the description of one invoice, identified by printer, report and invoice numbers,
 * through the proxy's data access. The inherited run stores it or the failure and releases the
 * callback.
 */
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

    // the description; one with an empty text when the invoice has none (as Pos72ReceiptDescription.select gives it)
    @Override
    Pos72ReceiptDescription call() throws Exception {
        Pos72ReceiptDescription description = proxy.dataAccess.readReceiptDescription(printerNumber, reportNumber, invoiceId);
        // A null from the data access is replaced here, so a successful run never leaves result
        // null.
        if (description == null) {
            description = new Pos72ReceiptDescription();
            description.setValue("");
        }
        return description;
    }
}
