/*
 * Maps each product group row to four values: an identifier built from AsId, the name, and deleted
 * and read-only flags.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ColumnMap;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

// Maps Asort rows (AsId, Nazwa) to product group records.
class ProductGroupRowMapper implements QueryOptions {

    private final IdentifierFactory ids;

    ProductGroupRowMapper(IdentifierFactory ids) {
        this.ids = ids;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = RecordUtils.newColumnMap();
        // Output positions 0 to 3 must match the order of the array that mapRow returns.
        out.put("ProductGroupId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        out.put("Name", DbConnectionFactory.column(1, ValueType.STRING));
        out.put("IsDeleted", DbConnectionFactory.column(2, ValueType.BOOLEAN));
        out.put("IsReadOnly", DbConnectionFactory.column(3, ValueType.BOOLEAN));
        return out;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        // AsId and Nazwa must both be in the result set. The two flags are always FALSE, whatever
        // else the row holds.
        return new Object[] {ids.createIntIdentifier(RecordUtils.toInt(row[columns.get("AsId").getIndex()])),
                row[columns.get("Nazwa").getIndex()], Boolean.FALSE, Boolean.FALSE};
    }
}
