/*
 * Maps each row of the ExternalId lookup into a CategoryValueId identifier and the external id
 * string.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;

class CategoryValueIdMapper implements QueryOptions {

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap columnNames = RecordUtils.newColumnMap();
        columnNames.put("CategoryValueId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        columnNames.put("ExternalId", DbConnectionFactory.column(1, ValueType.STRING));
        return columnNames;
    }

    @Override
    public Object[] mapRow(ColumnMap layout, Object[] object) {

        Object[] arr = new Object[2];
        // Uses the static converter of CategoryDbFactory, which is null until setConverter has
        // run.
        arr[0] = CategoryDbFactory.getConverter().createIntIdentifier(RecordUtils.toInt(object[layout.get("CategoryValueId").getIndex()]));
        arr[1] = (String) object[layout.get("ExternalId").getIndex()];
        return arr;
    }
}
