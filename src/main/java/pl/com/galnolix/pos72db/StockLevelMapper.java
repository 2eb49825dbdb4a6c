/*
 * Maps stock-level rows into arrays of five values (product identifier, quantity, blocked,
 * reserved, price) or, when includeStore is set, seven values with the store identifier and last
 * update date appended. The same includeStore flag drives both describeColumns and mapRow, so a
 * mapper instance must be used with a query whose select list matches that choice of five or seven
 * columns.
 */
package pl.com.galnolix.pos72db;

import java.sql.Date;

import unnamed.DbConnectionFactory;
import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.IdentifierFactory;
import unnamed.DateUtils;
import unnamed.AmountFactory;

class StockLevelMapper implements QueryOptions{
    
    private IdentifierFactory resolver;
    /**
     * Fixed at construction, it decides both the declared columns and the length of every mapped
     * array.
     */
    private boolean includeStore;
    
    StockLevelMapper(IdentifierFactory resolver, boolean includeStore) {
        this.resolver = resolver;
        this.includeStore = includeStore;
    }
    
    @Override
    public ColumnMap describeColumns(ColumnMap columnMap) {
        ColumnMap c = RecordUtils.newColumnMap();
        c.put("ProductId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        c.put("Quantity", DbConnectionFactory.column(1, ValueType.BIGDECIMAL));
        c.put("Blocked", DbConnectionFactory.column(2, ValueType.BIGDECIMAL));
        c.put("Reserved", DbConnectionFactory.column(3, ValueType.BIGDECIMAL));
        c.put("Price", DbConnectionFactory.column(4, ValueType.BIGDECIMAL));
        if (includeStore) {
            c.put("StoreId", DbConnectionFactory.column(5, ValueType.IDENTIFIER));
            c.put("LastUpdate", DbConnectionFactory.column(6, ValueType.DATE));
        }
        
        return c;
    }
    
    @Override
    public Object[] mapRow(ColumnMap columnMap, Object[] source) {
        Object[] v;
        if (includeStore)
            v = new Object[7];
        else
            v = new Object[5];
        
        v[0] = resolver.createIntIdentifier(RecordUtils.toInt(source[columnMap.get("ProductId").getIndex()]));
        // Each amount starts at zero and is replaced only when its column is not null, so a NULL
        // quantity, blocked, reserved or price value reads as 0 instead of failing in toString.
        v[1] = AmountFactory.ZERO.toBigDecimal();
        if (source[columnMap.get("Quantity").getIndex()] != null)
            v[1] = AmountFactory.parse(source[columnMap.get("Quantity").getIndex()].toString()).toBigDecimal();
        v[2] = AmountFactory.ZERO.toBigDecimal();
        if (source[columnMap.get("Blocked").getIndex()] != null)
            v[2] = AmountFactory.parse(source[columnMap.get("Blocked").getIndex()].toString()).toBigDecimal();
        v[3] = AmountFactory.ZERO.toBigDecimal();
        if (source[columnMap.get("Reserved").getIndex()] != null)
            v[3] = AmountFactory.parse(source[columnMap.get("Reserved").getIndex()].toString()).toBigDecimal();
        v[4] = AmountFactory.ZERO.toBigDecimal();
        if (source[columnMap.get("Price").getIndex()] != null)
            v[4] = AmountFactory.parse(source[columnMap.get("Price").getIndex()].toString()).toBigDecimal();
        // Positions 5 and 6 exist only in the seven-element array created above.
        if (includeStore) {
            v[5] = resolver.createIntIdentifier(RecordUtils.toInt(source[columnMap.get("StoreId").getIndex()]));
            // A null LastUpdate is replaced by a date built from zero milliseconds, so position 6
            // always holds a non-null date.
            if (source[columnMap.get("LastUpdate").getIndex()] != null)
                v[6] = (Date)source[columnMap.get("LastUpdate").getIndex()];
            else
                v[6] = DateUtils.fromMillis(0L).toSqlDate();
        }
        return v;
    }
    
}
