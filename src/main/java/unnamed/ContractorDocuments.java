/*
 * Static helpers that read the TekstDok texts of one document by kind. Every lookup runs the same
 * SQL, with the document id turned into an int by the IdentifierFactory and one kind constant. The
 * close flag is passed through to DbConnectionFactory unchanged.
 */
package unnamed;

import java.util.Arrays;

/**
 * Texts stored with a receipt in TekstDok (DokId, Znaczenie, Tekst): the customer line, the
 * loyalty coupons and one line per payment.
 */
public class ContractorDocuments {

    /**
     * Kind values matched against the Znaczenie column.
     */
    public static final int CUSTOMER_KIND = 33;
    public static final int COUPON_KIND = 62;
    public static final int PAYMENT_KIND = 60;
    public static final int CARD_KIND = 61;

    // Field names of a payment line, in the order they are joined with ';'.
    static final String[] PAYMENT_FIELDS = {"kodWaluty", "idFormyPlatnosci", "idWaluty", "przelicznik", "czydomyslna",
            "wplataWrzeczywistej", "resztaWrzeczywistej"};

    public static DataRecord findHeader(ProductRef2 docId, DbConnection3 conn, IdentifierFactory ids, boolean close)
            throws DbException {
        // Customer line of the document, expected as a single row.
        return DbConnectionFactory.querySingle(conn, textSql(), textParams(docId, CUSTOMER_KIND, ids), null, close);
    }

    public static DataRecord findSummary(ProductRef2 docId, DbConnection3 conn, IdentifierFactory ids, boolean close)
            throws DbException {
        return DbConnectionFactory.querySingle(conn, textSql(), textParams(docId, COUPON_KIND, ids), null, close);
    }

    public static RecordCursor findPayments(ProductRef2 docId, DbConnection3 conn, IdentifierFactory ids, boolean close)
            throws DbException {
        // All payment lines of the document as a cursor, one row each; each Tekst can be passed to
        // parseRecord.
        return DbConnectionFactory.query(conn, textSql(), textParams(docId, PAYMENT_KIND, ids), null, close);
    }

    // A payment line split into its named fields (missing trailing fields are "").
    public static DataRecord parseRecord(String text) {
        // The limit of -1 keeps trailing empty fields, so "PLN;1;;" still yields four parts. Null
        // text yields none, and every field becomes "".
        String[] parts = text == null ? new String[0] : text.split(";", -1);
        DataMap rec = new DataMap();
        for (int i = 0; i < PAYMENT_FIELDS.length; i++) {
            // Example: "PLN;1;2" fills kodWaluty, idFormyPlatnosci and idWaluty and leaves the
            // other four as "". Parts past the seventh are ignored.
            rec.put(PAYMENT_FIELDS[i], i < parts.length ? parts[i] : "");
        }
        return rec;
    }

    static String textSql() {
        return "SELECT Tekst FROM TekstDok WHERE DokId = :d AND Znaczenie = :k";
    }

    static java.util.List<QueryParam2> textParams(ProductRef2 docId, int kind, IdentifierFactory ids) {
        return Arrays.asList(DbConnectionFactory.param("d", ids.getIntValue(docId)), DbConnectionFactory.param("k", kind));
    }
}
