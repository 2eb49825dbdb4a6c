/*
 * Maps each sale-item result row into a six-element array in the order that describeColumns
 * declares: product identifier, quantity, storno flag, return flag, product type and net purchase
 * price. The column map built by describeColumns is what mapRow later looks up by name, so the
 * positions in both methods must stay aligned with the query's select list.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnectionFactory;
import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.ValueType;
import unnamed.IdentifierFactory;
import unnamed.AmountFactory;

/**
 * Czyta wiersze pozycji sprzedaży z zapytania i zapakowuje je do tablicy rekordów pozycji sprzedaży
 */
class SaleItemMapper implements QueryOptions{
    
    private IdentifierFactory resolver;
    
    SaleItemMapper(IdentifierFactory resolver) {
        this.resolver = resolver;
    }
    
    @Override
    public ColumnMap describeColumns(ColumnMap columnMap) {
        ColumnMap c = RecordUtils.newColumnMap();
        c.put("ProductId",DbConnectionFactory.column(0,ValueType.IDENTIFIER));
        c.put("Quantity",DbConnectionFactory.column(1,ValueType.BIGDECIMAL));
        c.put("IsStorno",DbConnectionFactory.column(2,ValueType.BOOLEAN));
        c.put("IsReturn",DbConnectionFactory.column(3,ValueType.BOOLEAN));
        c.put("ProductType",DbConnectionFactory.column(4,ValueType.INTEGER));
        c.put("PricePurchaseNetto",DbConnectionFactory.column(5,ValueType.BIGDECIMAL));
        return c;
    }
    
    @Override
    public Object[] mapRow(ColumnMap columnMap, Object[] source) {
        Object[] v = new Object[6];
        // The integer ProductId is wrapped by the injected resolver into the identifier object
        // stored at position 0.
        v[0] = resolver.createIntIdentifier(RecordUtils.toInt(source[columnMap.get("ProductId").getIndex()]));
        // Quantity is read through its string form and AmountFactory, so the driver's numeric type
        // for the column does not matter.
        v[1] = AmountFactory.parse(source[columnMap.get("Quantity").getIndex()].toString()).toBigDecimal();
        // A null flag counts as false and any non-zero integer counts as true, for example 0 gives
        // false while 1 or 5 give true. The cast requires the driver to return an Integer here.
        if (source[columnMap.get("IsStorno").getIndex()] != null)
            v[2] = ( ((Integer)source[columnMap.get("IsStorno").getIndex()])==0 ? new Boolean(false) : new Boolean(true));
        else
            v[2] = new Boolean(false);
        
        if (source[columnMap.get("IsReturn").getIndex()] != null)
            v[3] = ( ((Integer)source[columnMap.get("IsReturn").getIndex()])==0 ? new Boolean(false) : new Boolean(true));
        else
            v[3] = new Boolean(false);
        // ProductType is kept as the driver's Integer without conversion, so a null value stays
        // null.
        v[4] = (Integer)source[columnMap.get("ProductType").getIndex()];
        v[5] = AmountFactory.parse(source[columnMap.get("PricePurchaseNetto").getIndex()].toString()).toBigDecimal();
        return v;
    }
    
}
