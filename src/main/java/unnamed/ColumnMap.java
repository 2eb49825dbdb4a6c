/*
 * Holds two maps keyed by the lower-cased name: one to the ColumnDef, one to the name as first
 * spelled. Lookups, put and has all go through key, so "ID" and "id" are one column, and both maps
 * keep the order in which names first arrived.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Layout of a row: column name -> ColumnDef. Names are matched ignoring case, because drivers
 * report column labels in their own case; insertion order is kept.
 */
public class ColumnMap {
    private final LinkedHashMap<String, ColumnDef> columns = new LinkedHashMap<String, ColumnDef>();
    private final LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();

    /**
     * Locale.ROOT keeps the key the same under every default locale; under a Turkish locale "ID"
     * would otherwise lower-case to a key with a dotless i.
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** The column of that name, or null when there is none. */
    public ColumnDef get(String name) {
        return columns.get(key(name));
    }

    public void put(String name, ColumnDef column) {
        String k = key(name);
        // A later put with another spelling replaces the ColumnDef but keeps the first name:
        // put("ID", a) then put("id", b) leaves get("Id") as b and names() as [ID].
        if (!names.containsKey(k)) {
            names.put(k, name);
        }
        columns.put(k, column);
    }

    public boolean has(String name) {
        return columns.containsKey(key(name));
    }

    /** Column names in insertion order, as first put. */
    public List<String> names() {
        // A new list on each call, so changes to it do not reach the map.
        return new ArrayList<String>(names.values());
    }

    public int size() {
        return columns.size();
    }

    /** The number of value slots: the highest column index + 1 (0 when empty). */
    public int width() {
        int width = 0;
        for (ColumnDef column : columns.values()) {
            // Indexes 0 and 4 give 5, leaving slots 1 to 3 with no column; two columns on the same
            // index count once.
            width = Math.max(width, column.getIndex() + 1);
        }
        return width;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (String k : columns.keySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            // Each column prints as its first spelling, '=', then index:type, separated by commas.
            sb.append(names.get(k)).append('=').append(columns.get(k));
        }
        return sb.append('}').toString();
    }
}
