/*
 * Reads and updates shift documents. mapRecords lists shifts over a day range, and statusOf turns
 * a stored status code into a cashier shift status. saveShiftClose records the closing through
 * DbQueries, and readDocument copies one shift's fields into a map and then releases the
 * connection.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.List;
import unnamed.Logger;
import unnamed.Callback;
import unnamed.CashierProfile;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordUtils;

// Shift documents (Dok of type DocumentQueries.SHIFT_DOC_TYPE): list, status, close, read.
class ShiftMapper {

    private ShiftMapper() {
    }

    // The shifts opened in [from, to] on the warehouse's registers (ShiftRowMapper columns).
    static RecordCursor mapRecords(DbConnection3 c, DatePeriod from, DatePeriod to, ProductRef2 storeId)
            throws DatabaseException {
        List<Object> params = new ArrayList<Object>();
        // from and to fill the first two ? in order; the store id, when given, becomes the third.
        params.add(from.toSqlDate());
        params.add(to.toSqlDate());
        // The lower bound compares the full Data timestamp and the upper bound only its day, so a
        // shift opened at any hour on the last day is included.
        String sql = "SELECT Dok.DokId, CAST(Dok.Data AS DATE) AS datadod, COALESCE(Dok.Param3, 0) AS param4,"
                + " CAST(COALESCE(Dok.DataPom, Dok.Data) AS DATE) AS data, COALESCE(Dok.Param4, Dok.Param3, 0) AS param3,"
                + " Dok.UzId, Uzytkownik.Nazwisko AS operatornazwa FROM Dok"
                + " LEFT JOIN Uzytkownik ON Uzytkownik.UzId = Dok.UzId"
                + " WHERE Dok.TypDok = " + DocumentQueries.SHIFT_DOC_TYPE + " AND Dok.Data >= ? AND CAST(Dok.Data AS DATE) <= ?";
        if (storeId != null && !storeId.isNull()) {
            sql += " AND Dok.MagId = ?";
            // The store identifier is read through its text form and parsed to an int for MagId.
            params.add(Integer.valueOf(RecordUtils.toInt(storeId.asString())));
        }
        IdentifierFactory ids = IdentifierFactories.create();
        // Rows are ordered by opening time and mapped by ShiftRowMapper. In the aliases, param3 is
        // Param4 when set, else Param3, else 0, and data is the day of DataPom when set, else the
        // day of Data.
        return RecordUtils.toCursor(DbQueries.rows(c, sql + " ORDER BY Dok.Data", params, new ShiftRowMapper(ids)));
    }

    // Opcja2 of the shift: 2 open, 70 open with its cashier logged in, 0 and 1 closed; 3 locked, 4 cleared,
    // 5 day closed; else an error.
    static CashierProfile statusOf(ShiftRecord shift) {
        // Two codes both mean open, so the result does not show whether the cashier is logged in.
        // Any code not listed gives the error status.
        switch (shift.status) {
            case DocumentQueries.SHIFT_OPEN: return CashierProfile.SHIFT_STATUS_OPEN;
            case DocumentQueries.LOGGED_IN: return CashierProfile.SHIFT_STATUS_OPEN;
            case 0:
            case 1: return CashierProfile.SHIFT_STATUS_CLOSED;
            case 3: return CashierProfile.SHIFT_STATUS_LOCK;
            case 4: return CashierProfile.SHIFT_STATUS_CLEARED;
            case 5: return CashierProfile.SHIFT_STATUS_DAY_CLOSED;
            default: return CashierProfile.SHIFT_STATUS_ERROR;
        }
    }

    static CashierProfile toShiftStatus(ShiftRecord shift) {
        return statusOf(shift);
    }

    // Marks the shift of the record (ShiftId) closed (0) now under number; returns the shift id.
    static ProductRef2 saveShiftClose(DataRecord shift, String number, String keyQuery, DbConnection3 c,
            IdentifierFactory ids, boolean remote, int register) throws DatabaseException {
        ProductRef2 shiftId = shift.getRef("ShiftId");
        // Status 0 means closed. The remote flag is stored as 1 or 0, and the closing time comes
        // from the database, not this machine's clock.
        DbQueries.closeShift(c, Integer.valueOf(ids.getIntValue(shiftId)), 0, number, remote ? 1 : 0,
                DbQueries.currentTime(c));
        return shiftId;
    }

    // The shift document: ShiftId, Status, DocType, PosNumber, PosName, OpenDate, OperatorName.
    static DataRecord readDocument(ProductRef2 shiftId, DbConnection3 c, IdentifierFactory ids, Callback callback,
            Logger logger) throws DatabaseException {
        try {
            ShiftRecord s = DbQueries.readShift(c, Integer.valueOf(ids.getIntValue(shiftId)));
            DataMap doc = new DataMap();
            doc.put("ShiftId", shiftId);
            doc.put("Status", Integer.valueOf(s.status));
            doc.put("DocType", Integer.valueOf(s.docType));
            doc.put("PosNumber", Integer.valueOf(s.posNumber));
            doc.put("PosName", s.posName);
            doc.put("OpenDate", s.openDate.toDate());
            doc.put("OperatorName", s.operatorName);
            return doc;
        } finally {
            // Releases the connection whether or not the read succeeds, so every call gives it
            // back.
            c.release();
        }
    }
}
