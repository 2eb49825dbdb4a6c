package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * A ReceiptItem row written by the document import and the back-office document code.
 */
public class ReceiptItem2 extends ReceiptItem {

    /**
     * With checkExisting the item of the same ReceiptItemId is updated when stored, otherwise the
     * item is inserted. Returns the ReceiptItemId.
     */
    public int save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        if (checkExisting) {
            saveRow(conn, close);
        } else {
            insertRow(conn, close);
        }
        return getReceiptItemId().intValue();
    }
}
