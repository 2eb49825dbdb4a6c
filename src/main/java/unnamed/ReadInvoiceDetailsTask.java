/*
 * Reads the document link of one invoice through the proxy's data access, passing printer, report
 * and invoice numbers with an index range. The inherited run stores the link or the error.
 */
package unnamed;

import pl.com.galnolix.pos72db.DocumentLink;

// Single-use worker of ReceiptDbProxy.readInvoiceDetails.
class ReadInvoiceDetailsTask extends ReceiptDbTask<DocumentLink> {

    private final int printerNumber;
    private final int reportNumber;
    private final int invoiceId;
    private final int indexBegin;
    private final int indexEnd;

    ReadInvoiceDetailsTask(ReceiptDbProxy proxy, int printerNumber, int reportNumber, int invoiceId, int indexBegin, int indexEnd, Callback callback) {
        super(proxy, callback);
        this.printerNumber = printerNumber;
        this.reportNumber = reportNumber;
        this.invoiceId = invoiceId;
        this.indexBegin = indexBegin;
        this.indexEnd = indexEnd;
    }

    @Override
    DocumentLink call() throws Exception {
        // The index bounds are passed on unchecked; any rules for that range belong to
        // readDocumentLink.
        return proxy.dataAccess.readDocumentLink(printerNumber, reportNumber, invoiceId, indexBegin, indexEnd);
    }
}
