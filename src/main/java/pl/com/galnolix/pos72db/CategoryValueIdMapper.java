package pl.com.galnolix.pos72db;

import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps a CategoryValueId and ExternalId row. The id goes through CategoryDbFactory's static
 * converter, which must be set first.
 */
class CategoryValueIdMapper implements QueryOptions {

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap columnNames = RecordUtils.newLayout();
        columnNames.addColumn("CategoryValueId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        columnNames.addColumn("ExternalId", DbConnectionFactory.column(1, ValueType.STRING));
        return columnNames;
    }

    @Override
    public Object[] mapRow(ColumnMap layout, Object[] object) {

        Object[] arr = new Object[2];
        arr[0] = CategoryDbFactory.getConverter().toIdentifier(RecordUtils.toInt(object[layout.getColumn("CategoryValueId").getIndex()]));
        arr[1] = (String) object[layout.getColumn("ExternalId").getIndex()];
        return arr;
    }
}
