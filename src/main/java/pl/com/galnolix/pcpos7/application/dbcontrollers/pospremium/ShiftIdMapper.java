/*
 * Builds one shift identifier per row by pairing the queried ShiftId with the operator id fixed at
 * construction. A null ShiftId, which max() returns when the operator has no shifts, gives the
 * factory's null identifier rather than a null value.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps a max(ShiftId) lookup of one operator to the field ShiftId: the pair (ShiftId, operator),
 * or the null identifier when the operator has no shift.
 */
class ShiftIdMapper implements QueryOptions {

    private final IdentifierFactory ids;
    private final int operatorId;

    ShiftIdMapper(IdentifierFactory ids, ProductRef2 operatorId) {
        this.ids = ids;
        // The operator's integer value is taken once here, and ids must be non-null because this
        // mapper has no registry fallback.
        this.operatorId = ids.getIntValue(operatorId);
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("ShiftId", new ColumnDef(0, ValueType.IDENTIFIER));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object shift = row[columns.get("ShiftId").getIndex()];
        return new Object[] {shift == null ? ids.createNullIdentifier()
                : ids.createIntArrayIdentifier(RecordUtils.toInt(shift), operatorId)};
    }
}
