/*
 * Adds lookups to the Pos72Receipt row: by POS and receipt id, by receipt id on every POS, by
 * document number and by barcode. findRef chooses between a direct key lookup for codes of the 991
 * form and a search by document number. Both paths turn the found row into a two-integer
 * ProductRef2 through toRef. The other instance getters expose inherited columns under further
 * names.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;

/**
 * A Receipt row read or written by the import and filter code; the same row as Pos72Receipt.
 */
public class ExternalReceipt extends Pos72Receipt {

    /** The stored receipt, or null. */
    public static ExternalReceipt load(DbConnection3 conn, int posId, int receiptId, boolean close) throws DbException {
        ExternalReceipt r = new ExternalReceipt();
        // Passes false as the last argument. isFound tells whether the load matched a row, so a
        // missing receipt gives null rather than an unfilled object.
        r.load(conn, close, posId, receiptId, false);
        return r.isFound() ? r : null;
    }

    /** As load, with the ids in the order receipt, POS. */
    public static ExternalReceipt findReceipt(DbConnection3 conn, int receiptId, int posId, boolean close) throws DbException {
        // Only swaps the argument order. Both ids are int, so a call with the ids swapped still
        // compiles and looks up the wrong receipt.
        return load(conn, posId, receiptId, close);
    }

    /** The id of the receipt's document in the central system (ExternalId). */
    public String getDocumentId() {
        return getExternalId();
    }

    /** The receipts of the id on every POS, by POS. */
    public static ArrayList<ExternalReceipt> findAll(DbConnection3 conn, int receiptId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        // ExternalReceipt::new is the factory passed to readAll for the rows of the result.
        return readAll(conn, "SELECT * FROM Receipt WHERE ReceiptId=:dReceiptId ORDER BY PosId", p, ExternalReceipt::new,
                close);
    }

    /**
     * The id (PosId, ReceiptId) of the receipt of the document number (the newest when several);
     * null when there is none.
     */
    public static ProductRef2 findByNumber(DbConnection3 conn, String docNumber, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dDocNr", docNumber));
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT PosId, ReceiptId FROM Receipt WHERE DocNr=:dDocNr"
                + " ORDER BY OperationDate DESC, ReceiptId DESC", p, null, close);
        return r == null ? null : toRef(r);
    }

    /**
     * The id (PosId, ReceiptId) of the receipt of a barcode: an EAN-13 "991" + POS (3 digits) +
     * receipt (6 digits) + check digit names a stored receipt directly; any other code is taken as
     * a document number. Null when there is no such receipt.
     */
    public static ProductRef2 findRef(DbConnection3 conn, String barcode, boolean close) throws DbException {
        try {
            if (barcode == null) {
                return null;
            }
            String code = barcode.trim();
            // Example: 9910120001234 passes the test (13 digits, prefix 991). Characters 3 to 5
            // give POS 12, and characters 6 to 11 give receipt 123. Character 12 is not read.
            if (code.length() == 13 && code.startsWith("991") && code.chars().allMatch(Character::isDigit)) {
                ArrayList<QueryParam2> p = NamedQueryParams.newParams();
                p.add(NamedQueryParams.param("dPosId", Integer.valueOf(code.substring(3, 6))));
                p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(code.substring(6, 12))));
                DataRecord r = NamedQueryParams.querySingle(conn, "SELECT PosId, ReceiptId FROM Receipt"
                        + " WHERE PosId=:dPosId AND ReceiptId=:dReceiptId", p, null, false);
                return r == null ? null : toRef(r);
            }
            // Any other code, including a 13-digit one with another prefix, is searched as a
            // document number. It is called with close false because the finally block handles
            // closing.
            return findByNumber(conn, code, false);
        } finally {
            // Runs on every path, including the early return for a null barcode.
            if (close) {
                conn.close();
            }
        }
    }

    /** The filter a frozen receipt is kept under: the POS that holds it (PendingOwner). */
    public String getFilter() {
        return getPendingOwner();
    }

    private static ProductRef2 toRef(DataRecord r) {
        Object pos = valueOf(r, "PosId");
        Object receipt = valueOf(r, "ReceiptId");
        // Both columns must be non-null numbers, because a null reaches intValue through the cast
        // and throws NullPointerException.
        return IdentifierFactories.create().createIntArrayIdentifier(((Number) pos).intValue(), ((Number) receipt).intValue());
    }

    // The name PosPremiumController reads the ExtType by.
    public Integer getDocumentSubType() {
        return getExtType();
    }
}
