/*
 * Implements QueryOptions in two halves that must agree: describeColumns declares the output
 * layout and mapRow fills each row in that same layout. Source columns keep their indexes, pair
 * fields take the slots after them in order, and IsDeleted takes the last slot. Subclasses set all
 * of this in their constructors before any query uses the mapper.
 */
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
 * columns (e.g. PosId and ReceiptId). With deletedFlag, IsActive is also read inverted as IsDeleted.
 */
class PassThroughMapper implements QueryOptions {
    private final IdentifierFactory ids;
    /**
     * isId compares these ignoring case, while mapRow looks them up with columns.get using the
     * spelling given.
     */
    private final String[] idColumns;
    private final List<String[]> pairs = new ArrayList<String[]>();
    private final List<String[]> aliases = new ArrayList<String[]>();
    private boolean deleted;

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

    /** Adds the field IsDeleted: true unless the IsActive column holds 1. */
    PassThroughMapper deletedFlag() {
        deleted = true;
        return this;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = RecordUtils.newColumnMap();
        List<String> names = columns.names();
        for (String name : names) {
            ColumnDef d = columns.get(name);
            // Id columns keep their index but are typed IDENTIFIER, so mapRow can write the
            // identifier into the same slot.
            out.put(name, new ColumnDef(d.getIndex(), isId(name) ? ValueType.IDENTIFIER : d.getType()));
        }
        for (String[] a : aliases) {
            // An alias of a column missing from the query is skipped. An alias points at the
            // source column's index, so it needs no slot of its own.
            ColumnDef d = columns.get(a[1]);
            if (d != null) {
                out.put(a[0], new ColumnDef(d.getIndex(), isId(a[1]) ? ValueType.IDENTIFIER : d.getType()));
            }
        }
        // Extra fields start after the last source column. For example, six columns, two pairs and
        // the flag give pair slots 6 and 7 and IsDeleted at 8. This assumes width equals the row
        // length mapRow receives.
        int next = columns.width();
        for (String[] p : pairs) {
            out.put(p[0], new ColumnDef(next++, ValueType.IDENTIFIER));
        }
        if (deleted) {
            out.put("IsDeleted", new ColumnDef(next, ValueType.BOOLEAN));
        }
        return out;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        // Sized like describeColumns: the source length, plus one slot per pair, plus one for
        // IsDeleted.
        Object[] out = new Object[row.length + pairs.size() + (deleted ? 1 : 0)];
        System.arraycopy(row, 0, out, 0, row.length);
        for (String name : idColumns) {
            ColumnDef d = columns.get(name);
            // Absent columns and null values are left as read, so a null id stays null.
            if (d != null && row[d.getIndex()] != null) {
                out[d.getIndex()] = ids.createIntIdentifier(RecordUtils.toInt(row[d.getIndex()]));
            }
        }
        int next = row.length;
        for (String[] p : pairs) {
            ColumnDef a = columns.get(p[1]);
            ColumnDef b = columns.get(p[2]);
            // A pair slot stays null when either column is missing or null. next still advances so
            // later pairs keep their slots.
            if (a != null && b != null && row[a.getIndex()] != null && row[b.getIndex()] != null) {
                out[next] = ids.createIntArrayIdentifier(RecordUtils.toInt(row[a.getIndex()]), RecordUtils.toInt(row[b.getIndex()]));
            }
            next++;
        }
        if (deleted) {
            ColumnDef active = columns.get("IsActive");
            // A missing column, a null or any value other than 1 counts as deleted: IsActive 0 or
            // 2 gives true, and 1 gives false.
            out[next] = Boolean.valueOf(active == null || row[active.getIndex()] == null || RecordUtils.toInt(row[active.getIndex()]) != 1);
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
