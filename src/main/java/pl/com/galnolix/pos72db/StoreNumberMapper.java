/*
 * Maps the one-column result of the store-number lookup into a single-element array holding Number
 * as an int, parsed through its string form so the driver's numeric type does not matter.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnectionFactory;
import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.AmountFactory;

class StoreNumberMapper implements QueryOptions{
        
    @Override
    public ColumnMap describeColumns(ColumnMap columnMap) {
        ColumnMap c = RecordUtils.newColumnMap();
        c.put("Number",DbConnectionFactory.column(0,ValueType.INTEGER));
        return c;
    }
    
    @Override
    public Object[] mapRow(ColumnMap columnMap, Object[] source) {
        Object[] v = new Object[1];
        v[0] = AmountFactory.parse(source[columnMap.get("Number").getIndex()].toString()).intValue();
        return v;
    }
    
}
