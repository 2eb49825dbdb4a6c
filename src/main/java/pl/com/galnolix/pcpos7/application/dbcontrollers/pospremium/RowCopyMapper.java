/*
 * Gives subclasses a declarative way to turn a query row into a fixed set of fields. The
 * constructor parses the field specs into output names and source columns, and describeColumns
 * declares the fields at positions 0 to n-1. mapRow then pulls each source by name and converts it
 * by its declared type. The fields and types arrays are matched by index, so they must have the
 * same length.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Base of the mappers that copy columns into named fields. Each field is "Name" (column of the same
 * name) or "Name=Column"; IDENTIFIER fields are made by the id factory from the column's integer
 * (null stays null), or from two columns as a pair with "Name=Column1+Column2"; BOOLEAN fields are
 * true for a non-zero number. A missing column gives null.
 */
abstract class RowCopyMapper implements QueryOptions {

    private final String[] fields;
    private final String[] sources;
    private final ValueType[] types;
    private final IdentifierFactory ids;

    RowCopyMapper(IdentifierFactory ids, String[] fields, ValueType[] types) {
        this.ids = ids != null ? ids : PremiumRegistry.getDialect();
        this.fields = new String[fields.length];
        this.sources = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Only the first '=' splits, so "PosName=name" gives field PosName with source name,
            // while "LoginName" uses itself for both.
            int eq = fields[i].indexOf('=');
            this.fields[i] = eq < 0 ? fields[i] : fields[i].substring(0, eq);
            this.sources[i] = eq < 0 ? fields[i] : fields[i].substring(eq + 1);
        }
        this.types = types;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        for (int i = 0; i < fields.length; i++) {
            result.put(fields[i], new ColumnDef(i, types[i]));
        }
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] result = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int plus = sources[i].indexOf('+');
            // A '+' at position 0 does not make a pair; for "posid+frid", posid is the first part
            // and frid the second, whatever type the field declares.
            if (plus > 0) {
                Object a = value(columns, row, sources[i].substring(0, plus));
                Object b = value(columns, row, sources[i].substring(plus + 1));
                result[i] = a == null || b == null ? null
                        : ids.createIntArrayIdentifier(RecordUtils.toInt(a), RecordUtils.toInt(b));
                continue;
            }
            Object v = value(columns, row, sources[i]);
            // Identifiers are built for any non-null value, and the BOOLEAN conversion leaves real
            // Boolean values untouched and maps 0 to false and any other number to true.
            if (v != null && types[i] == ValueType.IDENTIFIER) {
                v = ids.createIntIdentifier(RecordUtils.toInt(v));
            } else if (v != null && types[i] == ValueType.BOOLEAN && !(v instanceof Boolean)) {
                v = Boolean.valueOf(RecordUtils.toInt(v) != 0);
            }
            result[i] = v;
        }
        return result;
    }

    /**
     * A shared lookup used by the other mappers, where an absent column yields null instead of an
     * exception.
     */
    static Object value(ColumnMap columns, Object[] row, String column) {
        ColumnDef def = columns.get(column);
        return def == null ? null : row[def.getIndex()];
    }
}
