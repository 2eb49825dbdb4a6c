/*
 * Maps a row to a two-value record: Version as text at position 0 and Status as an Integer at
 * position 1, matching describeColumns.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;

public class VersionStatusMapper implements QueryOptions {

    public VersionStatusMapper() {
    }    

    @Override
    public ColumnMap describeColumns(ColumnMap fromLayout) {
        ColumnMap toLayout = RecordUtils.newColumnMap();
        toLayout.put("Version", DbConnectionFactory.column(0, ValueType.STRING));
        toLayout.put("Status", DbConnectionFactory.column(1, ValueType.INTEGER));
        return toLayout;
    }

    @Override
    public Object[] mapRow(ColumnMap fromLayout, Object fromRow[]) {
        Object toRow[] = new Object[2];

        // toString() accepts any column type, but it throws NullPointerException when Version is
        // null.
        toRow[0] = fromRow[fromLayout.get("Version").getIndex()].toString();

        // The cast requires Status to arrive as an Integer; any other type fails with
        // ClassCastException.
        toRow[1] = (Integer) fromRow[fromLayout.get("Status").getIndex()];

        return toRow;
    }

}
