/*
 * Sums the idle time between consecutive sessions of each shift. Groups are split whenever shiftid
 * or operatorid changes between neighbouring rows, so the rows must arrive ordered by shift and
 * operator.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.Date;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.GroupRowMapper;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps the sessions of one shift (rows of the shift joined with its sessions, in logoff and logon
 * order) to the field BreakInSec: the seconds between each logoff and the next logon.
 */
class ShiftBreaksMapper implements GroupRowMapper {

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("BreakInSec", new ColumnDef(0, ValueType.INTEGER));
        return result;
    }

    @Override
    public Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows) {
        long breakMs = 0;
        Date lastLogoff = null;
        for (Object[] row : rows) {
            Date logon = (Date) RowCopyMapper.value(columns, row, "logon");
            // Only positive gaps count: a logoff at 10:00 followed by a logon at 10:05 adds 300000
            // ms, while a logon before the last logoff adds nothing.
            if (lastLogoff != null && logon != null && logon.after(lastLogoff)) {
                breakMs += logon.getTime() - lastLogoff.getTime();
            }
            // A null logoff keeps the previous one, so the next gap is measured from the last
            // known logoff.
            Date logoff = (Date) RowCopyMapper.value(columns, row, "logoff");
            if (logoff != null) {
                lastLogoff = logoff;
            }
        }
        // Milliseconds are truncated to whole seconds, so 1999 ms gives 1.
        return new Object[] {Integer.valueOf((int) (breakMs / 1000))};
    }

    @Override
    public boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next) {
        return RecordUtils.toInt(RowCopyMapper.value(columns, previous, "shiftid")) != RecordUtils.toInt(RowCopyMapper.value(columns, next, "shiftid"))
                || RecordUtils.toInt(RowCopyMapper.value(columns, previous, "operatorid")) != RecordUtils.toInt(RowCopyMapper.value(columns, next, "operatorid"));
    }
}
