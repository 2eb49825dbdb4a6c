/*
 * Holds one OperatorSession row as typed accessors over RowEntity's named columns. Callers either
 * fill it with setters and call save, or fetch an existing row with load. Every id except
 * SessionId is a nullable Integer, and Logon and Logoff are DatePeriod values.
 */
package pl.com.galnolix.pos72db;

import java.util.List;

import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One OperatorSession row: a logon of an operator at a POS within a shift, keyed by SessionId.
 */
public class OperatorSessionEntity extends RowEntity {

    public OperatorSessionEntity() {
        super("OperatorSession", "SessionId", "SessionId");
    }

    /**
     * Takes a primitive int, so unlike the other ids the key cannot be set to null through this
     * setter.
     */
    public void setSessionId(int value) {
        set("SessionId", Integer.valueOf(value));
    }

    public Integer getSessionId() {
        return getInt("SessionId");
    }

    public void setOperatorId(Integer value) {
        set("OperatorId", value);
    }

    public Integer getOperatorId() {
        return getInt("OperatorId");
    }

    public void setShiftId(Integer value) {
        set("ShiftId", value);
    }

    public Integer getShiftId() {
        return getInt("ShiftId");
    }

    public void setPosId(Integer value) {
        set("PosId", value);
    }

    public Integer getPosId() {
        return getInt("PosId");
    }

    public void setLogon(DatePeriod value) {
        set("Logon", value);
    }

    public DatePeriod getLogon() {
        return getPeriod("Logon");
    }

    public void setLogoff(DatePeriod value) {
        set("Logoff", value);
    }

    public DatePeriod getLogoff() {
        return getPeriod("Logoff");
    }

    public void setAppType(Integer value) {
        set("AppType", value);
    }

    public Integer getAppType() {
        return getInt("AppType");
    }

    /** Updates the row of this SessionId when it exists (with checkExisting), else inserts it. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    /** The session of that operator, shift and id, or null. */
    public static OperatorSessionEntity load(DbConnection3 conn, int operatorId, int shiftId, int sessionId, boolean close)
            throws DbException {
        List<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dOperatorId", Integer.valueOf(operatorId)));
        params.add(NamedQueryParams.param("dShiftId", Integer.valueOf(shiftId)));
        params.add(NamedQueryParams.param("dSessionId", Integer.valueOf(sessionId)));
        // Matching all three columns means a session id that belongs to another operator or shift
        // yields null instead of that row. If several rows match, only the first one read is
        // returned.
        List<OperatorSessionEntity> rows = readAll(conn, "SELECT * FROM OperatorSession WHERE OperatorId=:dOperatorId"
                + " AND ShiftId=:dShiftId AND SessionId=:dSessionId", params, OperatorSessionEntity::new, close);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
