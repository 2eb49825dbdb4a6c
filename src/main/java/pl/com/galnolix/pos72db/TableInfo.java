/*
 * Keeps per-table synchronisation marks in TableInfo, and stamps operator rows as changed so a
 * later copy picks them up. getLastUpdate and setLastUpdate read and move a mark, and clear drops
 * all of them. assignShift and assignSession update operator rows with a fresh LastUpdate. Ids
 * that may be composite are reduced to their first int by firstValue; where a close flag exists,
 * it decides whether the connection is closed.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.Date;

import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;

/**
 * The synchronisation marks of the tables (TableInfo: TableName, LastUpdate): up to which
 * LastUpdate the rows of a table have been copied.
 */
public final class TableInfo {

    private TableInfo() {
    }

    /** The mark of the table; the start of 1970 when there is none, so that every row is newer. */
    public static DatePeriod getLastUpdate(DbConnection3 conn, String tableName, boolean close) throws DbException {
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT LastUpdate FROM TableInfo WHERE TableName=:dTableName",
                params(tableName), null, close);
        // A missing row and a non-Date value both fall back to new Date(0L), which is 1970-01-01
        // 00:00 UTC.
        Object v = r == null ? null : RowEntity.valueOf(r, "LastUpdate");
        return DateUtils.fromDate(v instanceof Date ? (Date) v : new Date(0L));
    }

    /** Sets the mark of the table; with createIfMissing a table without a mark gets one. */
    public static void setLastUpdate(DbConnection3 conn, String tableName, DatePeriod lastUpdate, boolean createIfMissing,
            boolean close) throws DbException {
        try {
            ArrayList<QueryParam2> p = params(tableName);
            p.add(NamedQueryParams.param("dLastUpdate", lastUpdate));
            // n counts the updated rows; 0 means the table has no mark yet.
            int n = NamedQueryParams.execute(conn, "UPDATE TableInfo SET LastUpdate=:dLastUpdate WHERE TableName=:dTableName", p,
                    "", false);
            // Without createIfMissing, a table with no mark stays without one; the insert reuses
            // the update's parameter list.
            if (n == 0 && createIfMissing) {
                NamedQueryParams.execute(conn, "INSERT INTO TableInfo (TableName, LastUpdate) VALUES (:dTableName, :dLastUpdate)",
                        p, "", false);
            }
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /** Removes all marks, so that the next synchronisation copies every row. */
    public static void clear(DbConnection3 conn, boolean close) throws DbException {
        NamedQueryParams.execute(conn, "DELETE FROM TableInfo", NamedQueryParams.newParams(), "", close);
    }

    /**
     * Gives the operator's open sessions (no Logoff yet) the shift, and marks them changed, so the
     * next synchronisation copies them. The shift id may be the pair (ShiftId, OperatorId).
     */
    public static void assignShift(DbConnection3 conn, ProductRef2 operatorId, ProductRef2 shiftId) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        // For a pair such as (17, 4), the shift id used is 17.
        p.add(NamedQueryParams.param("dShiftId", Integer.valueOf(firstValue(shiftId))));
        // Setting LastUpdate to the current time makes the rows newer than the table's mark.
        p.add(NamedQueryParams.param("dLastUpdate", DateUtils.now()));
        p.add(NamedQueryParams.param("dOperatorId", Integer.valueOf(firstValue(operatorId))));
        // Only sessions with a NULL Logoff change, and closed sessions keep their shift. The
        // connection is not closed here.
        NamedQueryParams.execute(conn, "UPDATE OperatorSession SET ShiftId=:dShiftId, LastUpdate=:dLastUpdate"
                + " WHERE OperatorId=:dOperatorId AND Logoff IS NULL", p, "", false);
    }

    /**
     * Records the session in the operator's shift (OperatorShift.SessionId) and marks the shift
     * changed, so the next synchronisation copies it.
     */
    public static void assignSession(DbConnection3 conn, ProductRef2 operatorId, ProductRef2 shiftId, ProductRef2 sessionId)
            throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dSessionId", Integer.valueOf(firstValue(sessionId))));
        p.add(NamedQueryParams.param("dLastUpdate", DateUtils.now()));
        p.add(NamedQueryParams.param("dShiftId", Integer.valueOf(firstValue(shiftId))));
        p.add(NamedQueryParams.param("dOperatorId", Integer.valueOf(firstValue(operatorId))));
        // The shift must match on both ShiftId and OperatorId; when no row matches, nothing is
        // written.
        NamedQueryParams.execute(conn, "UPDATE OperatorShift SET SessionId=:dSessionId, LastUpdate=:dLastUpdate"
                + " WHERE ShiftId=:dShiftId AND OperatorId=:dOperatorId", p, "", false);
    }

    // the value of a plain id, or the first value of a composite one
    private static int firstValue(ProductRef2 id) throws DbException {
        // A new factory is created on every call.
        IdentifierFactory ids = IdentifierFactories.create();
        try {
            // If getIntArrayValue throws a RuntimeException, the id is taken as plain and read
            // with getIntValue; an empty array takes the same path.
            int[] values = ids.getIntArrayValue(id);
            if (values.length > 0) {
                return values[0];
            }
        } catch (RuntimeException notComposite) {
            // a plain id
        }
        return ids.getIntValue(id);
    }

    private static ArrayList<QueryParam2> params(String tableName) {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dTableName", tableName));
        return p;
    }
}
