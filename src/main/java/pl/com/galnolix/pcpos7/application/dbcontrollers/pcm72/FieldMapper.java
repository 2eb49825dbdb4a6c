/*
 * Serves as QueryOptions that renames and converts result columns according to a fixed list of
 * specs. describeColumns and mapRow both filter the specs through present against the ColumnMap
 * they receive, so position i means the same field in both, provided both get the same columns.
 * describeColumns announces the value types, and mapRow performs the matching conversion for each
 * value of a row.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.List;
import unnamed.AmountFactory;
import unnamed.ColumnMap;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps named columns to record fields. Each spec is "Field=Column:K" with K: I identifier,
 * N integer, D decimal, P decimal from text, S text, T date, X deleted flag (Aktywny other
 * than 1). Columns the query does not return are left out of the record.
 */
class FieldMapper implements QueryOptions {

    private final IdentifierFactory ids;
    // each spec split once into field, column and kind
    private final String[][] spec;

    FieldMapper(IdentifierFactory ids, String... spec) {
        // A null factory is replaced by a new one from IdentifierFactories, so ids is never null.
        this.ids = ids == null ? IdentifierFactories.create() : ids;
        this.spec = new String[spec.length][];
        for (int i = 0; i < spec.length; i++) {
            // Splitting on '=' or ':' turns "numer=Numer:N" into {"numer", "Numer", "N"}; each
            // spec needs both separators so that parts 0 to 2 exist.
            this.spec[i] = spec[i].split("[=:]");
        }
    }

    /**
     * Keeps the spec order and drops the specs whose column is not in the result set; with no
     * matching column the list is empty.
     */
    private List<String[]> present(ColumnMap columns) {
        List<String[]> out = new ArrayList<String[]>();
        for (String[] p : spec) {
            if (columns.has(p[1])) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Only the first letter of the kind is read; S, and any letter not listed, maps to STRING.
     */
    private static ValueType type(String kind) {
        switch (kind.charAt(0)) {
            case 'I':
                return ValueType.IDENTIFIER;
            case 'N':
                return ValueType.INTEGER;
            case 'D':
            case 'P':
                return ValueType.BIGDECIMAL;
            case 'T':
                return ValueType.DATE;
            case 'X':
                return ValueType.BOOLEAN;
            default:
                return ValueType.STRING;
        }
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = RecordUtils.newColumnMap();
        List<String[]> fields = present(columns);
        for (int i = 0; i < fields.size(); i++) {
            // Index i is the field's place among the present fields, not its index in the query,
            // and it matches the array that mapRow builds.
            out.put(fields.get(i)[0], DbConnectionFactory.column(i, type(fields.get(i)[2])));
        }
        return out;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        List<String[]> fields = present(columns);
        Object[] out = new Object[fields.size()];
        for (int i = 0; i < out.length; i++) {
            // The raw value is read at the source column's own index in the query row.
            Object v = row[columns.get(fields.get(i)[1]).getIndex()];
            switch (fields.get(i)[2].charAt(0)) {
                case 'I':
                    // A null id becomes the factory's null identifier rather than a Java null.
                    out[i] = v == null ? ids.createNullIdentifier() : ids.createIntIdentifier(RecordUtils.toInt(v));
                    break;
                case 'N':
                    out[i] = v == null ? null : Integer.valueOf(RecordUtils.toInt(v));
                    break;
                case 'D':
                    out[i] = v == null ? null : AmountFactory.of(v).toBigDecimal();
                    break;
                case 'P':
                    // A decimal comma is accepted, so " 12,50 " becomes 12.50; null or blank text
                    // gives zero, not null.
                    out[i] = v == null || v.toString().trim().isEmpty() ? java.math.BigDecimal.ZERO
                            : new java.math.BigDecimal(v.toString().trim().replace(',', '.'));
                    break;
                case 'X':
                    // The deleted flag is true when the value is null or any number other than 1:
                    // 0 gives true and 1 gives false.
                    out[i] = Boolean.valueOf(v == null || RecordUtils.toInt(v) != 1);
                    break;
                default:
                    // Strings, nulls and T values pass through unchanged; any other value, for S
                    // or an unknown kind, is converted to its toString text.
                    out[i] = v instanceof String || v == null || fields.get(i)[2].charAt(0) == 'T' ? v : v.toString();
            }
        }
        return out;
    }
}
