/*
 * Static helpers that read a document's card, coupon and payment texts through ContractorDocuments
 * and parse one payment text into a record. Each helper passes the caller's connection and close
 * flag on unchanged.
 */
package unnamed;

// Payment, card and coupon texts of a receipt (TekstDok kinds of ContractorDocuments).
public class ReceiptExtras {

    /**
     * Runs ContractorDocuments' text query with the card kind and returns a single record, not a
     * cursor.
     */
    public static DataRecord loadCardText(ProductRef2 docId, DbConnection3 conn, IdentifierFactory ids, boolean close)
            throws DbException {
        return DbConnectionFactory.querySingle(conn, ContractorDocuments.textSql(),
                ContractorDocuments.textParams(docId, ContractorDocuments.CARD_KIND, ids), null, close);
    }

    /**
     * The coupon text is read as the document's summary record.
     */
    public static DataRecord loadCouponText(ProductRef2 docId, DbConnection3 conn, IdentifierFactory ids, boolean close)
            throws DbException {
        return ContractorDocuments.findSummary(docId, conn, ids, close);
    }

    /**
     * Payment texts can be several, so they come back as a cursor, unlike the card and coupon
     * texts.
     */
    public static RecordCursor loadPaymentTexts(ProductRef2 docId, DbConnection3 conn, IdentifierFactory ids,
            boolean close) throws DbException {
        return ContractorDocuments.findPayments(docId, conn, ids, close);
    }

    public static DataRecord parsePaymentText(String text) {
        return ContractorDocuments.parseRecord(text);
    }
}
