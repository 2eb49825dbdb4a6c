/*
 * Static entry points that hand cash transfers and the cash-safe summary on to ReceiptDao. Every
 * monitoring method instead throws the DbException built by unsupported. unsupported first closes
 * the connection when close is set, so a caller that handed over the connection still gets it
 * closed on this failure path.
 */
package pl.com.galnolix.pos72db;

import unnamed.ConnectionException;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;

/**
 * Cash transfers and the cash-safe summary of the POS database, and its monitoring members: the
 * shipped POS schema (pos72.sql) has no monitoring tables, so those fail with DbException.
 */
public class ReceiptItemDb {

    /** Saves a cash transfer between two registers (ReceiptDao.saveCashTransfer). */
    public static DataRecord update(DbConnection3 session, ProductRef2 from, ProductRef2 to, DataRecord transfer,
            String docNr, boolean close, boolean transaction) throws DbException, ConnectionException {
        return ReceiptDao.saveCashTransfer(session, from, to, transfer, docNr, close, transaction);
    }

    /** The cash-safe summary of the last safe close. */
    public static DataRecord loadSettings(DbConnection3 session, boolean transaction, boolean close) throws DbException {
        return ReceiptDao.readCashSafeSummary(session, transaction, close);
    }

    public static RecordCursor listItems(DbConnection3 conn, int typesGroupId, boolean x, boolean close) throws DbException {
        // The exception is built by unsupported and thrown here, so this method never returns
        // normally.
        throw unsupported(conn, close);
    }

    public static void saveItems(DbConnection3 conn, DataRecord[] definitions, boolean close) throws DbException {
        throw unsupported(conn, close);
    }

    public static int saveItem(DbConnection3 conn, DataRecord event, IdentifierFactory ids, String user, boolean close)
            throws DbException {
        throw unsupported(conn, close);
    }

    public static void updateItem(DbConnection3 conn, DataRecord change, boolean refresh, boolean close) throws DbException {
        throw unsupported(conn, close);
    }

    public static RecordCursor listFilteredItems(IdentifierFactory ids, DbConnection3 conn, DatePeriod from, DatePeriod to,
            int[] types, ProductRef2 place, int mask, int[] segments, int[] flags, ProductRef2[] refs, boolean close)
            throws DbException {
        throw unsupported(conn, close);
    }

    /**
     * Returns the exception instead of throwing it, so methods that must return a value can write
     * throw unsupported(conn, close).
     */
    private static DbException unsupported(DbConnection3 conn, boolean close) {
        if (close) {
            conn.close();
        }
        return new DbException("Baza POS nie ma tabel monitorowania");
    }
}
