/*
 * Loads a receipt's DocExt row by setting its PosId and ReceiptId key and then selecting the row
 * into the same entity.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;

/** The DocExt row of a stored receipt, read by its key for an update. */
public class ReceiptDocExt extends DocumentExtension {

    /** Reads the DocExt row of the receipt; when there is none, a new row with that key. */
    public static ReceiptDocExt load(DbConnection3 conn, int posId, int receiptId, boolean close) throws DbException {
        ReceiptDocExt ext = new ReceiptDocExt();
        ext.setPosId(Integer.valueOf(posId));
        ext.setReceiptId(Integer.valueOf(receiptId));
        // Both key values must be set before selectRow runs.
        ext.selectRow(conn, close);
        return ext;
    }
}
