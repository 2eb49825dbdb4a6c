/*
 * Turns master query rows into wider rows. Before use, setKeys and then one add per detail must
 * run: add reads a cursor to its end, groups its rows by a key string built from the key fields,
 * and stores the groups. describeColumns announces the master columns, with id columns retyped as
 * IDENTIFIER, then one TABLE column per detail and optionally IsDeleted. mapRow fills the same
 * positions and looks up each detail group by the master row's key.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordCursor;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Row mapper of master rows that attaches detail lists: each detail (a cursor read at once) is
 * added to the master row as a list field of the detail rows whose key fields equal the master's.
 * The id columns of the master row become identifiers; with deletedFlag, IsActive is also read
 * inverted as IsDeleted.
 */
public class DetailSetMapper implements QueryOptions {
    private final IdentifierFactory ids;
    private final String[] idColumns;
    /**
     * Empty by default, which makes every key the empty string, so every master row would receive
     * all rows of each detail.
     */
    private String[] keyFields = new String[0];
    private final List<String> names = new ArrayList<String>();
    /**
     * Runs parallel to names: entry i holds the groups of names.get(i), keyed by the joined key
     * string.
     */
    private final List<HashMap<String, DataList>> details = new ArrayList<HashMap<String, DataList>>();
    private boolean deleted;

    protected DetailSetMapper(IdentifierFactory ids, String... idColumns) {
        this.ids = ids;
        this.idColumns = idColumns;
    }

    /** The fields that tie detail rows to a customer. */
    protected void setKeys(String[] keyFields) {
        this.keyFields = keyFields;
    }

    /** Adds the field IsDeleted: true unless the IsActive column holds 1. */
    protected void deletedFlag() {
        deleted = true;
    }

    /** Reads the detail rows of the cursor (and closes it) as the list field name. */
    protected void add(String name, RecordCursor cursor) {
        HashMap<String, DataList> byKey = new HashMap<String, DataList>();
        try {
            while (cursor.next()) {
                DataRecord r = cursor.getRecord();
                // Detail rows with the same key string share one list; a null key value adds an
                // empty part, so with the key CustomerId, 7 gives "7|" and null gives "|".
                String k = key(r);
                DataList l = byKey.get(k);
                if (l == null) {
                    l = new DataList(ValueType.STRUCT);
                    byKey.put(k, l);
                }
                l.add(r);
            }
        } finally {
            cursor.close();
        }
        // Both lists are appended together so that their indexes stay aligned, and the order of
        // the add calls becomes the order of the TABLE columns.
        names.add(name);
        details.add(byKey);
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = RecordUtils.newColumnMap();
        for (String n : columns.names()) {
            ColumnDef d = columns.get(n);
            out.put(n, new ColumnDef(d.getIndex(), isId(n) ? ValueType.IDENTIFIER : d.getType()));
        }
        // Extra columns are numbered from the master width on: with 10 master columns and two
        // details, the details get 10 and 11 and IsDeleted gets 12.
        int next = columns.width();
        for (String n : names) {
            out.put(n, new ColumnDef(next++, ValueType.TABLE));
        }
        if (deleted) {
            out.put("IsDeleted", new ColumnDef(next, ValueType.BOOLEAN));
        }
        return out;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        // Same layout as describeColumns: the master values, then one list per detail, then
        // IsDeleted.
        Object[] out = new Object[row.length + names.size() + (deleted ? 1 : 0)];
        System.arraycopy(row, 0, out, 0, row.length);
        StringBuilder k = new StringBuilder();
        for (String f : keyFields) {
            ColumnDef d = columns.get(f);
            // Built the same way as key() for detail rows, through toInt and the '|' joining, so
            // that master and detail strings match when their numbers are equal.
            k.append(d == null || row[d.getIndex()] == null ? "" : String.valueOf(RecordUtils.toInt(row[d.getIndex()]))).append('|');
        }
        for (String c : idColumns) {
            ColumnDef id = columns.get(c);
            // A null id stays null, and a configured id column that the query does not select is
            // skipped.
            if (id != null && row[id.getIndex()] != null) {
                out[id.getIndex()] = ids.createIntIdentifier(RecordUtils.toInt(row[id.getIndex()]));
            }
        }
        for (int i = 0; i < names.size(); i++) {
            DataList l = details.get(i).get(k.toString());
            // A master row with no detail rows gets a new empty list, never null; a found group is
            // placed in the row itself, not a copy.
            out[row.length + i] = l == null ? new DataList(ValueType.STRUCT) : l;
        }
        if (deleted) {
            ColumnDef active = columns.get("IsActive");
            // True when IsActive is missing, null or anything but 1; for example, 0 or 2 give true
            // and 1 gives false.
            out[row.length + names.size()] = Boolean.valueOf(active == null || row[active.getIndex()] == null
                    || RecordUtils.toInt(row[active.getIndex()]) != 1);
        }
        return out;
    }

    private boolean isId(String name) {
        for (String c : idColumns) {
            // Matches the configured id columns without regard to case.
            if (c.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private String key(DataRecord r) {
        StringBuilder k = new StringBuilder();
        for (String f : keyFields) {
            Object v = RowEntity.valueOf(r, f);
            k.append(v == null ? "" : String.valueOf(RecordUtils.toInt(v))).append('|');
        }
        return k.toString();
    }
}
