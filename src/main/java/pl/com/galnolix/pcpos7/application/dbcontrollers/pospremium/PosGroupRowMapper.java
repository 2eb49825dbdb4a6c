/*
 * Turns PosGroup rows into five-field records for the group writes. describeColumns fixes the
 * layout of the output record. mapRow reads the input row by column name and fills the output at
 * the same positions. The two methods must agree on those positions.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps a PosGroup row (PosGroupId, Name, IsActive, Creation, LastUpdate); IsDeleted is the inverse
 * of IsActive, as the group writes expect it.
 */
class PosGroupRowMapper implements QueryOptions {

    /**
     * Builds the integer identifier of PosGroupId.
     */
    private final IdentifierFactory ids;

    PosGroupRowMapper(IdentifierFactory ids) {
        this.ids = ids;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        // The result describes the output record, not the query, so it is the same whatever
        // columns the query returns. The input row must still have the columns that mapRow looks
        // up.
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("PosGroupId", new ColumnDef(0, ValueType.IDENTIFIER));
        result.put("Name", new ColumnDef(1, ValueType.STRING));
        result.put("IsDeleted", new ColumnDef(2, ValueType.BOOLEAN));
        result.put("Creation", new ColumnDef(3, ValueType.DATE));
        result.put("LastUpdate", new ColumnDef(4, ValueType.DATE));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] result = new Object[5];
        // The raw id is first turned into an int, so a numeric type of any width from the driver
        // gives the same identifier.
        result[0] = ids.createIntIdentifier(RecordUtils.toInt(row[columns.get("PosGroupId").getIndex()]));
        result[1] = row[columns.get("Name").getIndex()];
        // IsActive is read here but is not in the output layout. Only its inverse reaches the
        // record, as IsDeleted at index 2.
        Object active = row[columns.get("IsActive").getIndex()];
        // A missing IsActive counts as deleted. For example, IsActive 1 gives IsDeleted false, and
        // IsActive 0 or null gives IsDeleted true.
        result[2] = Boolean.valueOf(active == null || RecordUtils.toInt(active) == 0);
        result[3] = row[columns.get("Creation").getIndex()];
        result[4] = row[columns.get("LastUpdate").getIndex()];
        return result;
    }
}
