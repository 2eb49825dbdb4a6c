/*
 * Reduces a row to one DATE field. describeColumns puts LastUpdate at index 0, and mapRow fills
 * that same index after looking the column up by name in the query's column map.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps a "select LastUpdate" row to the one field LastUpdate.
 */
class LastUpdateRowMapper implements QueryOptions {

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("LastUpdate", new ColumnDef(0, ValueType.DATE));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        return new Object[] {row[columns.get("LastUpdate").getIndex()]};
    }
}
