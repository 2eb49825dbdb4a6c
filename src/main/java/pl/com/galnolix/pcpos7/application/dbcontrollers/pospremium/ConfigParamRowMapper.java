/*
 * Describes seven fields at fixed positions 0 to 6 whatever columns come in, and copies each row's
 * values by column name into that order.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps a PosConfigParam row; PosGroupId becomes an identifier of the given factory.
 */
class ConfigParamRowMapper implements QueryOptions {

    private static final String[] NAMES = {"PosGroupId", "ParamGroup", "ParamName", "Ordinal", "ParamValue", "Creation",
            "LastUpdate"};
    private static final ValueType[] TYPES = {ValueType.IDENTIFIER, ValueType.STRING, ValueType.STRING,
            ValueType.INTEGER, ValueType.STRING, ValueType.DATE, ValueType.DATE};

    private final IdentifierFactory ids;

    ConfigParamRowMapper(IdentifierFactory ids) {
        this.ids = ids;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        for (int i = 0; i < NAMES.length; i++) {
            result.put(NAMES[i], new ColumnDef(i, TYPES[i]));
        }
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] result = new Object[NAMES.length];
        // Starts at 1 because position 0 is set below; a column missing from the incoming map
        // gives null. Values are copied as read, without conversion to TYPES.
        for (int i = 1; i < NAMES.length; i++) {
            ColumnDef def = columns.get(NAMES[i]);
            result[i] = def == null ? null : row[def.getIndex()];
        }
        // PosGroupId has no null check: the row has to include that column, and its value goes
        // through toInt before becoming an identifier.
        result[0] = ids.createIntIdentifier(RecordUtils.toInt(row[columns.get("PosGroupId").getIndex()]));
        return result;
    }
}
