/*
 * Reads and stores OperatorShift rows. load fills this instance from the row that matches both the
 * operator and the shift. save writes the row back through the inherited insert-or-update path,
 * and getStart reads ShiftStart from the values held.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One OperatorShift row (a cashier's shift, the unit of a cashier clearing), keyed by ShiftId.
 */
public class ClearingJob extends RowEntity {

    public ClearingJob() {
        super("OperatorShift", "ShiftId", "ShiftId");
    }

    /** Reads the shift of the operator; isFound tells whether it exists. */
    public void load(DbConnection3 conn, int operatorId, int shiftId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dOperatorId", Integer.valueOf(operatorId)));
        p.add(NamedQueryParams.param("dShiftId", Integer.valueOf(shiftId)));
        // Because OperatorId is also required, a shift id that belongs to another operator finds
        // nothing.
        ArrayList<ClearingJob> shifts = readAll(conn, "SELECT * FROM OperatorShift WHERE OperatorId=:dOperatorId"
                + " AND ShiftId=:dShiftId", p, ClearingJob::new, close);
        if (!shifts.isEmpty()) {
            // Copies the found row's values into this object; with no match the object keeps
            // whatever it held before.
            fill(shifts.get(0).toRecord());
        }
    }

    /** Shift start. */
    public DatePeriod getStart() {
        return getPeriod("ShiftStart");
    }

    /** With checkExisting the stored shift of the same id is updated; otherwise the shift is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    @Override
    boolean hasLastUpdate() {
        return true;
    }
}
