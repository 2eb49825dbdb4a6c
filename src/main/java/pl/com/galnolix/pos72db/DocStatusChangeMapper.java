package pl.com.galnolix.pos72db;

import unnamed.DbConnectionFactory;
import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.AmountFactory;
import unnamed.IdentifierFactory;

/**
 * Maps a DocStatusChange row to four values: a composite DocId built from PosId and ReceiptId,
 * then ChangeNr, OldStatus and NewStatus. Result indexes must match the column positions in
 * defineColumns.
 */
class DocStatusChangeMapper implements QueryOptions {

    private IdentifierFactory context;

    DocStatusChangeMapper(IdentifierFactory context) {
        this.context = context;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap temp) {
        ColumnMap result = RecordUtils.createLayout();
        result.add("DocId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        result.add("ChangeNr", DbConnectionFactory.column(1, ValueType.INTEGER));
        result.add("OldStatus", DbConnectionFactory.column(2, ValueType.INTEGER));
        result.add("NewStatus", DbConnectionFactory.column(3, ValueType.INTEGER));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap temp, Object[] current) {
        Object[] result;
        result = new Object[4];
        // Each value goes through toString and AmountFactory.parse, so a null column throws
        // NullPointerException.
        result[0] = context.createKey(AmountFactory.parse(
                current[temp.get("PosId").getIndex()].toString()).toInt(),
                AmountFactory.parse(current[temp.get("ReceiptId").getIndex()].toString()).toInt());
        result[1] = AmountFactory.parse(current[temp.get("ChangeNr").getIndex()].toString()).toInt();
        result[2] = AmountFactory.parse(current[temp.get("OldStatus").getIndex()].toString()).toInt();
        result[3] = AmountFactory.parse(current[temp.get("NewStatus").getIndex()].toString()).toInt();
        return result;
    }
    
}
