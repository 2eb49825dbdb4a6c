/*
 * describeColumns and mapRow work as a pair: the first fixes the output layout, and the second
 * fills an array in exactly that order from the joined row, reading source columns by name. Twelve
 * fixed fields come first, then the text fields listed in TEXTS, then RoleKey. Identifiers are
 * built with the IdentifierFactory given to the constructor, flags become booleans, and columns
 * absent from the row are tolerated.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.OperatorDao;
import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps a row of "Operator O left join OperatorProfile OP" to an operator record: LoginName becomes
 * Identifier, FirstName Name, Number CashierNumber, Password EncodedPassword and the profile Type
 * Role. IsDeleted is the inverse of IsActive; RoleKey is the key of the profile type.
 */
class OperatorRecordMapper implements QueryOptions {

    /**
     * Each pair is the output name, then the source column. Position in the array sets the output
     * index: the current 11 pairs take indices 12 to 22, leaving 23 for RoleKey.
     */
    private static final String[][] TEXTS = {{"Name", "FirstName"}, {"FamilyName", "FamilyName"},
            {"Description", "Description"}, {"IdCardCode", "IdCardCode"}, {"EncodedPassword", "Password"},
            {"Identifier", "LoginName"}, {"ExternalId", "ExternalId"}, {"PrepaidUser", "PrepaidUser"},
            {"PrepaidPassword", "PrepaidPassword"}, {"PrepaidUserNew", "PrepaidUserNew"},
            {"PrepaidPasswordNew", "PrepaidPasswordNew"}};

    private final IdentifierFactory ids;

    // The flag and the session are those of the callers; the mapping reads only the row.
    OperatorRecordMapper(IdentifierFactory ids, boolean activeOnly, DbConnection3 connection) {
        this.ids = ids;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("OperatorId", new ColumnDef(0, ValueType.IDENTIFIER));
        result.put("PosId", new ColumnDef(1, ValueType.IDENTIFIER));
        result.put("ProfileId", new ColumnDef(2, ValueType.IDENTIFIER));
        result.put("CashierNumber", new ColumnDef(3, ValueType.INTEGER));
        result.put("Role", new ColumnDef(4, ValueType.INTEGER));
        result.put("IsActive", new ColumnDef(5, ValueType.BOOLEAN));
        result.put("IsDeleted", new ColumnDef(6, ValueType.BOOLEAN));
        result.put("IsOffline", new ColumnDef(7, ValueType.BOOLEAN));
        result.put("IsCarDriver", new ColumnDef(8, ValueType.BOOLEAN));
        result.put("CashLimit", new ColumnDef(9, ValueType.BIGDECIMAL));
        result.put("LastUpdate", new ColumnDef(10, ValueType.DATE));
        result.put("Creation", new ColumnDef(11, ValueType.DATE));
        for (int i = 0; i < TEXTS.length; i++) {
            result.put(TEXTS[i][0], new ColumnDef(12 + i, ValueType.STRING));
        }
        // RoleKey follows the text fields, so its index moves if TEXTS grows or shrinks.
        result.put("RoleKey", new ColumnDef(12 + TEXTS.length, ValueType.STRING));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        // Length 13 + TEXTS.length covers the 12 fixed fields, the text fields and RoleKey: 24
        // slots for the current 11 pairs.
        Object[] result = new Object[13 + TEXTS.length];
        result[0] = ref(columns, row, "OperatorId");
        result[1] = ref(columns, row, "PosId");
        result[2] = ref(columns, row, "ProfileId");
        result[3] = value(columns, row, "Number");
        result[4] = value(columns, row, "Type");
        boolean active = flag(columns, row, "IsActive");
        result[5] = Boolean.valueOf(active);
        // IsDeleted is not read from the row. An operator with IsActive 0 or NULL is reported as
        // deleted.
        result[6] = Boolean.valueOf(!active);
        result[7] = Boolean.valueOf(flag(columns, row, "IsOffline"));
        result[8] = Boolean.valueOf(flag(columns, row, "IsCarDriver"));
        result[9] = value(columns, row, "CashLimit");
        result[10] = value(columns, row, "LastUpdate");
        result[11] = value(columns, row, "Creation");
        for (int i = 0; i < TEXTS.length; i++) {
            result[12 + i] = value(columns, row, TEXTS[i][1]);
        }
        // the privilege key of the profile type (OperatorDao's profile types, as the operator was written)
        result[12 + TEXTS.length] = result[4] == null ? null : OperatorDao.getProfileType(RecordUtils.toInt(result[4])).getKey();
        return result;
    }

    private static Object value(ColumnMap columns, Object[] row, String column) {
        ColumnDef def = columns.get(column);
        // A column missing from the query's column map yields null instead of an error, so a
        // select that lacks a column still maps.
        return def == null ? null : row[def.getIndex()];
    }

    private Object ref(ColumnMap columns, Object[] row, String column) {
        Object v = value(columns, row, column);
        // NULL becomes the factory's null identifier, never Java null. Any other value is
        // converted to int first, so 15 gives the identifier of 15.
        return v == null ? ids.createNullIdentifier() : ids.createIntIdentifier(RecordUtils.toInt(v));
    }

    private static boolean flag(ColumnMap columns, Object[] row, String column) {
        Object v = value(columns, row, column);
        // NULL and 0 give false, and any non-zero value gives true, for example 1 or -1.
        return v != null && RecordUtils.toInt(v) != 0;
    }
}
