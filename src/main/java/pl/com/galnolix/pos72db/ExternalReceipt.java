package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * A Receipt row read or written by the import and filter code; the same row as Pos72Receipt.
 */
public class ExternalReceipt extends Pos72Receipt {

    /** The stored receipt, or null. */
    public static ExternalReceipt load(DbConnection3 conn, int posId, int receiptId, boolean close) throws DbException {
        ExternalReceipt r = new ExternalReceipt();
        r.load(conn, close, posId, receiptId, false);
        return r.isFound() ? r : null;
    }

    /** As load, with the ids in the order receipt, POS. */
    public static ExternalReceipt findReceipt(DbConnection3 conn, int receiptId, int posId, boolean close) throws DbException {
        return load(conn, posId, receiptId, close);
    }
}
