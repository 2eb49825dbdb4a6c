/*
 * Maps DocStatusChange rows into four output columns: a composite document identifier, then
 * ChangeNr, OldStatus and NewStatus as ints. describeColumns fixes the output layout, and mapRow
 * fills an array whose positions must match those indexes.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnectionFactory;
import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.AmountFactory;
import unnamed.IdentifierFactory;

class DocStatusChangeMapper implements QueryOptions {

    private IdentifierFactory context;

    DocStatusChangeMapper(IdentifierFactory context) {
        this.context = context;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap temp) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("DocId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        result.put("ChangeNr", DbConnectionFactory.column(1, ValueType.INTEGER));
        result.put("OldStatus", DbConnectionFactory.column(2, ValueType.INTEGER));
        result.put("NewStatus", DbConnectionFactory.column(3, ValueType.INTEGER));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap temp, Object[] current) {
        Object[] result;
        result = new Object[4];
        // PosId and ReceiptId are folded into one two-int identifier, in the same order the DAO
        // reads back with getIntArrayValue.
        result[0] = context.createIntArrayIdentifier(AmountFactory.parse(
                current[temp.get("PosId").getIndex()].toString()).intValue(),
                AmountFactory.parse(current[temp.get("ReceiptId").getIndex()].toString()).intValue());
        result[1] = AmountFactory.parse(current[temp.get("ChangeNr").getIndex()].toString()).intValue();
        result[2] = AmountFactory.parse(current[temp.get("OldStatus").getIndex()].toString()).intValue();
        result[3] = AmountFactory.parse(current[temp.get("NewStatus").getIndex()].toString()).intValue();
        return result;
    }
    
}
