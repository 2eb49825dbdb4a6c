/*
 * Writes and reads SessionEvent rows through named query parameters. Every write goes through
 * insert, which turns the station and operator references into integers with the dialect from
 * PremiumRegistry and turns the operation into its code. The reads look up the same columns with
 * the same codes, so writes and reads agree only while eventCode stays as it is. findLastWorkEvent
 * picks the newest work start or end, and countOperations counts events inside a shift's time
 * window.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.WorkTimeEvent;
import unnamed.ControlledOperation;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordException;

/**
 * The log of controlled operations of a POS (drawer opens, operators' work start and end) in the
 * SessionEvent table: one row per operation with its POS, operator, type code, time and text.
 */
class DrawerCommands {

    /** The code stored in SessionEvent.EventType for the operation. */
    static int eventCode(ControlledOperation operation) {
        // Codes start at 1 and follow declaration order: the first constant of ControlledOperation
        // is 1 and the third is 3. Reordering or inserting constants changes what the codes of
        // stored rows mean.
        return operation.ordinal() + 1;
    }

    private static IdentifierFactory ids() {
        // The dialect converts between ProductRef2 values and the integer ids that the
        // SessionEvent columns hold.
        return PremiumRegistry.getDialect();
    }

    private static void insert(DbConnection3 conn, ControlledOperation operation, ProductRef2 station, int operatorId,
            String text, boolean close) throws DbException {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dPosId", Integer.valueOf(ids().getIntValue(station))));
        params.add(NamedQueryParams.param("dOperatorId", Integer.valueOf(operatorId)));
        params.add(NamedQueryParams.param("dEventType", Integer.valueOf(eventCode(operation))));
        params.add(NamedQueryParams.param("dDescription", text));
        // EventTime and LastUpdate both come from the database server's getdate(), so events from
        // several stations are stamped by one clock.
        NamedQueryParams.execute(conn, "INSERT INTO SessionEvent (PosId, OperatorId, EventType, EventTime, Description,"
                + " LastUpdate) VALUES (:dPosId, :dOperatorId, :dEventType, getdate(), :dDescription, getdate())",
                params, "", close);
    }

    /** Logs an operation of the user of that index at the station, with its text. */
    static void register(DbConnection3 conn, ControlledOperation operation, ProductRef2 station, int userIndex,
            String text, String stationName, boolean localSync, boolean close) throws DbException {
        // The user index is stored as OperatorId as given, without conversion through the dialect.
        insert(conn, operation, station, userIndex, text, close);
    }

    /** Logs the start or end of work of the operator with that access key at the station. */
    static void logWorkEvent(DbConnection3 conn, ControlledOperation operation, ProductRef2 station,
            ProductRef2 accessKey, String stationName, boolean localSync, boolean close) throws DbException {
        // Work events carry an empty description; the operator id is the integer value of the
        // access key.
        insert(conn, operation, station, ids().getIntValue(accessKey), "", close);
    }

    /** The operator's last work start or end at the station, or null when there is none. */
    static WorkTimeEvent findLastWorkEvent(DbConnection3 conn, ProductRef2 station, ProductRef2 accessKey,
            boolean close) throws DbException, RecordException {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dPosId", Integer.valueOf(ids().getIntValue(station))));
        params.add(NamedQueryParams.param("dOperatorId", Integer.valueOf(ids().getIntValue(accessKey))));
        params.add(NamedQueryParams.param("dStart", Integer.valueOf(eventCode(ControlledOperation.RcpEventOperatorWorkStartTime))));
        params.add(NamedQueryParams.param("dEnd", Integer.valueOf(eventCode(ControlledOperation.RcpEventOperatorWorkEndTime))));
        // Only one row is wanted, and limitQuery adds the row limit in the connection's SQL form.
        // EventId breaks ties between events with the same EventTime, so the one with the higher
        // EventId wins.
        String sql = NamedQueryParams.limitQuery(conn, 1, "SELECT EventType, EventTime FROM SessionEvent"
                + " WHERE PosId=:dPosId AND OperatorId=:dOperatorId AND EventType IN (:dStart, :dEnd)"
                + " ORDER BY EventTime DESC, EventId DESC");
        DataRecord r = NamedQueryParams.querySingle(conn, sql, params, null, close);
        if (r == null) {
            return null;
        }
        // EventType here is the stored code (the work start constant's ordinal plus one), not the
        // enum constant.
        return new WorkTimeEvent(r.getInteger("EventType").intValue(), DateUtils.fromDate(r.getDate("EventTime")));
    }

    /** How many times the operation was logged by the shift's operator during the shift. */
    static int countOperations(DbConnection3 conn, ControlledOperation operation, ProductRef2 shiftPairId,
            boolean close) throws DbException, RecordException {
        // The shift reference holds two integers: index 0 is the shift id and index 1 the operator
        // id, the pair form that OperatorShiftMapper builds.
        int[] pair = ids().getIntArrayValue(shiftPairId);
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dShiftId", Integer.valueOf(pair[0])));
        params.add(NamedQueryParams.param("dOperatorId", Integer.valueOf(pair[1])));
        params.add(NamedQueryParams.param("dEventType", Integer.valueOf(eventCode(operation))));
        // An open shift (ShiftStop NULL) counts every event from ShiftStart on, and a closed one
        // counts only events up to and including ShiftStop. PosId is not filtered, so the
        // operator's events at other stations count too.
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT COUNT(*) AS Cnt FROM SessionEvent e"
                + " JOIN OperatorShift s ON s.ShiftId=:dShiftId AND s.OperatorId=:dOperatorId"
                + " WHERE e.OperatorId=s.OperatorId AND e.EventType=:dEventType AND e.EventTime>=s.ShiftStart"
                + " AND (s.ShiftStop IS NULL OR e.EventTime<=s.ShiftStop)", params, null, close);
        // A missing row is read as 0.
        return r == null ? 0 : r.getInteger("Cnt").intValue();
    }
}
