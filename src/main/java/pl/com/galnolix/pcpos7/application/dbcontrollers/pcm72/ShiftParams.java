/*
 * Only SQL text is held here; callers bind the values. Both link statements insert the same three
 * TekstDok columns, so the two kinds of link differ only in the values bound to them.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// Statements of the invoice made from receipts: mark the invoice, link its receipts.
class ShiftParams {

    // TypDok of the summary (daily) document.
    static final int SUMMARY_DOC_TYPE = DocumentQueries.DAILY_DOC_TYPE;

    private ShiftParams() {
    }

    /**
     * One parameter, the invoice DokId; Opcja3 becomes 1.
     */
    static String markInvoiceSql() {
        return "UPDATE Dok SET Opcja3 = 1 WHERE DokId = ?";
    }

    // Links by receipt numbers: (invoice, -, numbers) -> text of the invoice.
    static String linkReceiptNumbersSql() {
        return "INSERT INTO TekstDok (DokId, Znaczenie, Tekst) VALUES (?, ?, ?)";
    }

    // Links by receipt id: (invoice, kind, receipt id as text).
    static String linkReceiptSql() {
        return "INSERT INTO TekstDok (DokId, Znaczenie, Tekst) VALUES (?, ?, ?)";
    }
}
