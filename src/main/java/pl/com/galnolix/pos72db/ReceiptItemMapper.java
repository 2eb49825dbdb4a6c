/*
 * Converts ReceiptItem rows into five fields: a product identifier, a BigDecimal quantity, two
 * boolean flags and an integer product type. The positions filled in mapRow follow the indexes
 * declared in describeColumns.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnectionFactory;
import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.IdentifierFactory;
import unnamed.AmountFactory;

class ReceiptItemMapper implements QueryOptions {

    private IdentifierFactory context;

    ReceiptItemMapper(IdentifierFactory context) {
        this.context = context;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap meta) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("ProductId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        result.put("Quantity", DbConnectionFactory.column(1, ValueType.BIGDECIMAL));
        result.put("IsStorno", DbConnectionFactory.column(2, ValueType.BOOLEAN));
        result.put("IsReturn", DbConnectionFactory.column(3, ValueType.BOOLEAN));
        result.put("ProductType", DbConnectionFactory.column(4, ValueType.INTEGER));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap temp, Object[] current) {
        Object[] result;
        result = new Object[5];
        // ProductId goes through RecordUtils.toInt and is wrapped as a single-int identifier by
        // the shared IdentifierFactory.
        result[0] = context.createIntIdentifier(
                RecordUtils.toInt(
                current[temp.get("ProductId").getIndex()]));
        result[1] = AmountFactory.parse(
                current[temp.get("Quantity").getIndex()].toString()).toBigDecimal();
        // A null flag maps to false; otherwise the value must be an Integer, where 0 gives false
        // and any other number, such as 1 or -1, gives true.
        if (current[temp.get("IsStorno").getIndex()] != null) {
            result[2] = ((Integer) current[temp.get("IsStorno").getIndex()]).intValue() == 0
                    ? new Boolean(false) : new Boolean(true);
        } else {
            result[2] = new Boolean(false);
        }
        // Same null-or-zero rule as IsStorno above.
        if (current[temp.get("IsReturn").getIndex()] != null) {
            result[3] = ((Integer) current[temp.get("IsReturn").getIndex()]).intValue() == 0
                    ? new Boolean(false) : new Boolean(true);
        } else {
            result[3] = new Boolean(false);
        }
        // ProductType is cast, not parsed, so the column must arrive as an Integer or null; null
        // passes through unchanged.
        result[4] = (Integer) current[temp.get("ProductType").getIndex()];
        return result;
    }
    
}
