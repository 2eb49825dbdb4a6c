/*
 * Keeps a per-document history of status changes in the DocStatusChange table, with each document
 * addressed by the PosId and ReceiptId pair from its identifier's int array. recordStatusChange
 * first calls readLastStatusChange to find the newest row, then inserts a row whose OldStatus is
 * that row's NewStatus, so consecutive rows chain together. The helpers are called with false for
 * their release flag, so session.release() runs at most once, in the public method's finally
 * block, and only when requested.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.IdentifierFactory;

public class DocStatusChangeDao {
    
    /**
     * Rows come back in ChangeNr order, and readLastStatusChange relies on that to treat the final
     * row as the newest change.
     */
    private static String selectStatusChangesSql() {
        return "SELECT * FROM  DocStatusChange WHERE PosId=:PosId AND ReceiptId=:ReceiptId ORDER BY ChangeNr";
    }

    private static String insertStatusChangeSql() {
        return "INSERT INTO DocStatusChange(PosId,ReceiptId,ChangeTime,OldStatus,NewStatus)"
                + " VALUES  (:PosId,:ReceiptId,getDate(),:OldStatus,:NewStatus)";
    }

    public static void recordStatusChange(ProductRef2 id, int newStatus, DbConnection3 session,
            IdentifierFactory resolver, String userName, boolean doCommit) throws DbException, RecordException {
        try {
            // A document with no earlier change is recorded with 0 as its old status.
            int oldStatus = 0;
            DataRecord previousState = readLastStatusChange(session, id, resolver, false);
            if (previousState != null) {
                oldStatus = previousState.getInteger("NewStatus");
            }
            // Passing false keeps the insert from releasing the session; only the finally block
            // below may do that.
            insertStatusChange(session, id, newStatus, oldStatus, resolver, userName, false);
        } finally {
            if (doCommit) {
                session.release();
            }
        }
    }

    private static void insertStatusChange(DbConnection3 session, ProductRef2 id, int newStatus, int oldStatus,
            IdentifierFactory resolver, String userName, boolean doCommit) throws DbException, RecordException {
        ArrayList params = new ArrayList();
        // keys[0] is the PosId and keys[1] the ReceiptId, so the identifier must resolve to at
        // least two ints.
        int[] keys = resolver.getIntArrayValue(id);
        params.add(NamedQueryParams.param("PosId", keys[0]));
        params.add(NamedQueryParams.param("ReceiptId", keys[1]));
        params.add(NamedQueryParams.param("NewStatus", newStatus));
        params.add(NamedQueryParams.param("OldStatus", oldStatus));
        // ChangeTime is filled by the database's getDate() inside the SQL, not from the client
        // clock.
        NamedQueryParams.execute(session, insertStatusChangeSql(), params, userName, doCommit);
    }

    public static DataRecord readLastStatusChange(DbConnection3 session, ProductRef2 id,
            IdentifierFactory resolver, boolean doCommit) throws DbException, RecordException {
        RecordCursor changesCursor;
        DataRecord result = null;
        try {
            ArrayList params = new ArrayList();
            int[] keys = resolver.getIntArrayValue(id);
            params.add(NamedQueryParams.param("PosId", keys[0]));
            params.add(NamedQueryParams.param("ReceiptId", keys[1]));
            changesCursor = NamedQueryParams.query(session, selectStatusChangesSql(),
                    params, new DocStatusChangeMapper(resolver), false);
            // Walks the whole cursor and keeps only the last row; with no rows the result stays
            // null.
            while (changesCursor.next()) {
                result = changesCursor.getRecord();
            }
            changesCursor.close();
        } finally {
            if (doCommit == true) {
                session.release();
            }
        }
        return result;
    }
    
}
