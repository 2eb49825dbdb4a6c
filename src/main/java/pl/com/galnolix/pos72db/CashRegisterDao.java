/*
 * Runs static queries over the Pos, OperatorShift, OperatorSession and Receipt tables. The queries
 * bound to one day share dayParams, which turns a date into a half-open range from its midnight to
 * the next.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateException;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordCursor;

// The cash registers (Pos rows) of the back office and the operator shifts worked on one of them.
public final class CashRegisterDao {

    private CashRegisterDao() {
    }

    public static RecordCursor readAll(DbConnection3 conn, IdentifierFactory ids, boolean close) throws DbException {
        // Returns only active registers, ordered by Number rather than PosId; rows go through a
        // PosRowMapper that is given the connection.
        return DbConnectionFactory.query(conn, "SELECT PosId, PosGroupId, Number, Name, IsActive, Type, ExternalId, Creation, LastUpdate"
                + " FROM Pos WHERE IsActive = 1 ORDER BY Number", DbConnectionFactory.newParams(), new PosRowMapper(ids, conn), close);
    }

    // The shifts that had a session on the cash register and started on the day of date.
    public static RecordCursor readShifts(DbConnection3 conn, IdentifierFactory ids, ProductRef2 posId, DatePeriod date,
            boolean close) throws DbException, DateException {
        // dateOnly drops the time, so a date at 14:30 still selects the whole day.
        DatePeriod from = date.dateOnly();
        ArrayList<QueryParam2> params = dayParams(ids, posId, from);
        // The subquery lists each shift once even when it had several sessions on this register.
        // The upper bound is exclusive, so a shift starting at the next midnight belongs to the
        // next day.
        return DbConnectionFactory.query(conn, "SELECT ShiftId, OperatorId, ShiftStart, ShiftStop, ShiftStatus, Type FROM OperatorShift"
                + " WHERE ShiftId IN (SELECT ShiftId FROM OperatorSession WHERE PosId = :PosId)"
                + " AND ShiftStart >= :DateFrom AND ShiftStart < :DateTo ORDER BY ShiftStart", params, null, close);
    }

    // The last active document of the cash register dated on the day of date; null when there is none.
    public static DataRecord readDocument(DbConnection3 conn, DatePeriod date, ProductRef2 posId, IdentifierFactory ids)
            throws DbException {
        DatePeriod from;
        try {
            from = date.dateOnly();
        } catch (DateException e) {
            // Unlike readShifts, this method passes a DateException to the caller wrapped in a
            // DbException.
            throw new DbException(e.getMessage(), e);
        }
        ArrayList<QueryParam2> params = dayParams(ids, posId, from);
        // Sorting newest first, with ReceiptId breaking ties, makes the latest document of the day
        // the one returned.
        return DbConnectionFactory.querySingle(conn, "SELECT * FROM Receipt WHERE PosId = :PosId AND IsActive = 1"
                + " AND OperationDate >= :DateFrom AND OperationDate < :DateTo ORDER BY OperationDate DESC, ReceiptId DESC",
                params, new PassThroughMapper(ids, "PosId", "StoreId", "OperatorId", "ShiftId", "CustomerId").pair("DocId", "PosId", "ReceiptId"), true);
    }

    // PosId of the cash register, DateFrom the day's start (from) and DateTo the next day's.
    private static ArrayList<QueryParam2> dayParams(IdentifierFactory ids, ProductRef2 posId, DatePeriod from) {
        // A copy, so addDays moves only to and leaves from at the day's start.
        DatePeriod to = from.copy();
        to.addDays(1);
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        params.add(DbConnectionFactory.param("PosId", Integer.valueOf(ids.getIntValue(posId))));
        params.add(DbConnectionFactory.dateParam("DateFrom", from.toTimestamp()));
        params.add(DbConnectionFactory.dateParam("DateTo", to.toTimestamp()));
        return params;
    }
}
