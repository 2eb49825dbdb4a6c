package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Base of the row mappers of this package: the record gets every column under its own label.
 * Columns named as ids become identifiers, an alias adds a field under another name, and each pair
 * (name, first column, second column) adds a field holding the composite identifier of the two
 * columns (e.g. PosId and ReceiptId).
 */
class PassThroughMapper implements QueryOptions {
    private final IdentifierFactory ids;
    private final String[] idColumns;
    private final List<String[]> pairs = new ArrayList<String[]>();
    private final List<String[]> aliases = new ArrayList<String[]>();

    PassThroughMapper(IdentifierFactory ids, String... idColumns) {
        this.ids = ids == null ? IdentifierFactories.create() : ids;
        this.idColumns = idColumns;
    }

    /** Adds the field name = composite identifier of the columns first and second. */
    PassThroughMapper pair(String name, String first, String second) {
        pairs.add(new String[] {name, first, second});
        return this;
    }

    /** Adds the field name holding the value of the column (as it is). */
    PassThroughMapper alias(String name, String column) {
        aliases.add(new String[] {name, column});
        return this;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = RecordUtils.newColumnMap();
        List<String> names = columns.names();
        for (String name : names) {
            ColumnDef d = columns.get(name);
            out.put(name, new ColumnDef(d.getIndex(), isId(name) ? ValueType.IDENTIFIER : d.getType()));
        }
        for (String[] a : aliases) {
            ColumnDef d = columns.get(a[1]);
            if (d != null) {
                out.put(a[0], new ColumnDef(d.getIndex(), d.getType()));
            }
        }
        int next = names.size();
        for (String[] p : pairs) {
            out.put(p[0], new ColumnDef(next++, ValueType.IDENTIFIER));
        }
        return out;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] out = new Object[row.length + pairs.size()];
        System.arraycopy(row, 0, out, 0, row.length);
        for (String name : idColumns) {
            ColumnDef d = columns.get(name);
            if (d != null && row[d.getIndex()] != null) {
                out[d.getIndex()] = ids.createIntIdentifier(RecordUtils.toInt(row[d.getIndex()]));
            }
        }
        int next = row.length;
        for (String[] p : pairs) {
            ColumnDef a = columns.get(p[1]);
            ColumnDef b = columns.get(p[2]);
            if (a != null && b != null && row[a.getIndex()] != null && row[b.getIndex()] != null) {
                out[next] = ids.createIntArrayIdentifier(RecordUtils.toInt(row[a.getIndex()]), RecordUtils.toInt(row[b.getIndex()]));
            }
            next++;
        }
        return out;
    }

    private boolean isId(String name) {
        for (String c : idColumns) {
            if (c.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
