/*
 * Reduces a row to one Quantity column: the source value's text form is parsed through
 * AmountFactory into a BigDecimal and placed at index 0, as declared in describeColumns.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnectionFactory;
import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.AmountFactory;

class QuantityMapper implements QueryOptions {

    @Override
    public ColumnMap describeColumns(ColumnMap meta) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("Quantity", DbConnectionFactory.column(0, ValueType.BIGDECIMAL));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap temp, Object[] current) {
        Object[] result;
        result = new Object[1];
        result[0] = AmountFactory.parse(current[temp.get("Quantity").getIndex()].toString()).toBigDecimal();
        return result;
    }
    
}
