/*
 * Collapses the rows of a ProfileConfig query into one output row per parameter. isNewGroup starts
 * a new section wherever ParamName changes, ignoring case, and mapRows concatenates the ParamValue
 * of each section in the order the rows arrive. Output index 0 is registered as Type but holds the
 * joined value, and index 1, Name, holds the parameter name.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnectionFactory;
import unnamed.ColumnDef;
import unnamed.GroupRowMapper;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;

class ConfigValueAggregator implements GroupRowMapper {

    ConfigValueAggregator() {
    }

    @Override
    public ColumnMap describeColumns(ColumnMap schema) {

        ColumnMap result = RecordUtils.newColumnMap();
        result.put("Type", DbConnectionFactory.column(0, ValueType.STRING));
        result.put("Name", DbConnectionFactory.column(1, ValueType.STRING));
        return result;

    }

    // joins the value chunks of one parameter
    @Override
    public Object[] mapRows(ColumnMap schema, ArrayList<Object[]> rowSection) {
        Object[] result = new Object[2];
        String ret = new String();
        // Chunks are appended in arrival order, so the query must sort by Ordinal within each
        // parameter for the value to come out whole.
        for (int i = 0; i < rowSection.size(); i++){
            Object[] adr = rowSection.get(i);
            ret += (String)adr[schema.get("ParamValue").getIndex()];
        }
        result[0] = ret;
        String name = "";
        // All rows of a section share the name, up to case, so the first row's name stands for the
        // group; an empty section would throw here.
        result[1] = (String)rowSection.get(0)[schema.get("ParamName").getIndex()];
        return result;

    }

    // rows belong to different groups when their parameter names differ
    @Override
    public boolean isNewGroup(ColumnMap record, Object[] recA, Object[] recB) {

        ColumnDef grupFieldA = record.get("ParamName");
        ColumnDef grupFieldB = record.get("ParamName");

        if (((String)recA[grupFieldA.getIndex()]).equalsIgnoreCase((String)recB[grupFieldB.getIndex()])){
            return false;
        }

        return true;
    }
}
