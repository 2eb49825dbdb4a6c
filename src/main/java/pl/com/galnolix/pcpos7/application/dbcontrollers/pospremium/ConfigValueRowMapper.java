/*
 * Reshapes each PosConfigParam row into a fixed three-field record. The source columns are looked
 * up by name, so the query's column order does not matter.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps a "ParamValue, ParamName, ParamGroup" row of PosConfigParam to the fields ParamGroup, Name
 * and Value.
 */
class ConfigValueRowMapper implements QueryOptions {

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        // The layout ignores the source columns: ParamGroup is always at 0, Name at 1 and Value at
        // 2, the same slots mapRow fills.
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("ParamGroup", new ColumnDef(0, ValueType.STRING));
        result.put("Name", new ColumnDef(1, ValueType.STRING));
        result.put("Value", new ColumnDef(2, ValueType.STRING));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] result = new Object[3];
        result[0] = row[columns.get("ParamGroup").getIndex()];
        result[1] = row[columns.get("ParamName").getIndex()];
        result[2] = row[columns.get("ParamValue").getIndex()];
        return result;
    }
}
