package pl.com.galnolix.pos72db;

import java.util.Arrays;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Row mapper of PaymentForm rows: PaymentFormId as identifier, and IsActive read inverted as
 * IsDeleted (the form readers test IsDeleted).
 */
class PaymentFormRecordMapper extends PassThroughMapper {

    PaymentFormRecordMapper(IdentifierFactory ids) {
        super(ids, "PaymentFormId");
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = super.describeColumns(columns);
        out.put("IsDeleted", new ColumnDef(columns.names().size(), ValueType.BOOLEAN));
        return out;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] out = Arrays.copyOf(super.mapRow(columns, row), row.length + 1);
        ColumnDef active = columns.get("IsActive");
        out[row.length] = Boolean.valueOf(active == null || row[active.getIndex()] == null
                || RecordUtils.toInt(row[active.getIndex()]) != 1);
        return out;
    }
}
