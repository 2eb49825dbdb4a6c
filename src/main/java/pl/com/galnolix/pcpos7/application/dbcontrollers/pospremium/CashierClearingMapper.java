/*
 * Describes the record as two fields, CCId at 0 and Type at 1, whatever columns come in, and reads
 * each row's columns by name.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps a cashier clearing row (ccid, CashierId, ShiftId, type) to CCId, the identifier of the three
 * (CCId, CashierId, ShiftId) that the shift clearing reader takes, and its Type.
 */
class CashierClearingMapper implements QueryOptions {

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("CCId", new ColumnDef(0, ValueType.IDENTIFIER));
        result.put("Type", new ColumnDef(1, ValueType.INTEGER));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        // Each of the three columns goes through toInt, and the key keeps the order ccid,
        // CashierId, ShiftId.
        int[] key = {RecordUtils.toInt(RowCopyMapper.value(columns, row, "ccid")),
                RecordUtils.toInt(RowCopyMapper.value(columns, row, "CashierId")),
                RecordUtils.toInt(RowCopyMapper.value(columns, row, "ShiftId"))};
        Object type = RowCopyMapper.value(columns, row, "type");
        // A null type stays null, while the key columns are converted with no null check.
        return new Object[] {PremiumRegistry.getDialect().createIntArrayIdentifier(key),
                type == null ? null : Integer.valueOf(RecordUtils.toInt(type))};
    }
}
