/*
 * Subclasses keep a row's columns in one map. They load the columns from a DataRecord, set them
 * with change tracking, and generate INSERT and UPDATE text with :dName placeholders, whose values
 * come from buildParams. Loading and saving clear the change set, and setValue adds to it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Base of the table-row records: the row's column values by name, which columns changed since load
// or save, and the SQL (`:dColumn` parameters) that saves the row.
public abstract class TableRecord {

    /**
     * Raw map from column name to value; HashMap order is unspecified, so column order in the
     * generated SQL can vary, which does no harm because values bind by name.
     */
    protected HashMap fieldValues = new HashMap();
    private final Set<String> changed = new HashSet<String>();

    // Alias of getInteger kept for its callers.
    protected Integer getInt(String name) {
        return getInteger(name);
    }

    protected Integer getInteger(String name) {
        return (Integer) fieldValues.get(name);
    }

    protected String getString(String name) {
        return (String) fieldValues.get(name);
    }

    /**
     * Unlike the load methods, every set marks the column changed, even when the new value equals
     * the old one.
     */
    protected void setValue(String name, Object value) {
        fieldValues.put(name, value);
        changed.add(name);
    }

    protected void setInteger(String name, Integer value) {
        setValue(name, value);
    }

    protected void setString(String name, String value) {
        setValue(name, value);
    }

    protected void removeValue(String name) {
        fieldValues.remove(name);
        changed.remove(name);
    }

    // A column the record lacks loads as null (the no-argument constructors load an empty record).
    protected void loadInteger(String name, DataRecord rec) {
        fieldValues.put(name, rec.hasField(name) ? rec.getInteger(name) : null);
    }

    protected void loadString(String name, DataRecord rec) {
        fieldValues.put(name, rec.hasField(name) ? rec.getString(name) : null);
    }

    // An optional column is taken only when the record has it.
    protected void loadString(String name, DataRecord rec, boolean optional) {
        // With optional true and the field absent, the current value is left untouched rather than
        // set to null, so a value set earlier stays.
        if (!optional || rec.hasField(name)) {
            loadString(name, rec);
        }
    }

    protected void loadDecimal(String name, DataRecord rec) {
        fieldValues.put(name, rec.hasField(name) ? rec.getDecimal(name) : null);
    }

    protected void loadDate(String name, DataRecord rec) {
        fieldValues.put(name, rec.hasField(name) ? rec.getDate(name) : null);
    }

    // The loaded values count as unchanged.
    protected void afterLoad() {
        changed.clear();
    }

    // The saved values count as unchanged.
    protected void markSaved() {
        changed.clear();
    }

    protected void copyValuesTo(Map target) {
        target.putAll(fieldValues);
    }

    // True when the single key column has no value, so the database generates it on insert.
    protected boolean hasGeneratedKey(String table, String[] keyColumns) {
        // Only a single-column key can count as generated: keys {"Id"} with Id null give true,
        // while a two-column key always gives false.
        return keyColumns.length == 1 && fieldValues.get(keyColumns[0]) == null;
    }

    // Parameters dName for the columns: all of them, or only those with a value.
    protected ArrayList buildParams(boolean all) {
        ArrayList params = DbConnectionFactory.newParams();
        for (Object key : fieldValues.keySet()) {
            Object value = fieldValues.get(key);
            if (all || value != null) {
                // The "d" prefix matches the :dName placeholders in the built SQL; with all false,
                // nulls are left out, just as buildInsertSql leaves out null columns.
                params.add(DbConnectionFactory.param("d" + key, value));
            }
        }
        return params;
    }

    // INSERT of the columns that have a value; the skipped ones get the current time instead.
    protected String buildInsertSql(String table, String[] skipColumns, String[] keyColumns) {
        StringBuilder cols = new StringBuilder();
        StringBuilder vals = new StringBuilder();
        for (Object key : fieldValues.keySet()) {
            String name = (String) key;
            // Null columns are dropped unless they are timestamp columns, and a timestamp column
            // in the map always gets GETDATE(); e.g. {Id=null, Name="A", Modified=x} with skip
            // {Modified} gives INSERT INTO T (Name, Modified) VALUES (:dName, GETDATE()).
            if (fieldValues.get(name) == null && !contains(skipColumns, name)) {
                continue;
            }
            if (cols.length() > 0) {
                cols.append(", ");
                vals.append(", ");
            }
            cols.append(name);
            vals.append(contains(skipColumns, name) ? "GETDATE()" : ":d" + name);
        }
        return "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ")";
    }

    // UPDATE of the non-key columns (only the changed ones when changedOnly; the skipped ones get the
    // current time) for the row of the key columns.
    protected String buildUpdateSql(boolean changedOnly, String table, String[] keyColumns, String[] skipColumns) {
        StringBuilder set = new StringBuilder();
        for (Object key : fieldValues.keySet()) {
            String name = (String) key;
            boolean stamped = contains(skipColumns, name);
            // Key columns never go into SET; with changedOnly, unchanged columns are skipped, but
            // timestamp columns are always refreshed.
            if (contains(keyColumns, name) || (changedOnly && !changed.contains(name) && !stamped)) {
                continue;
            }
            if (set.length() > 0) {
                set.append(", ");
            }
            set.append(name).append(stamped ? " = GETDATE()" : " = :d" + name);
        }
        if (set.length() == 0) {
            // When nothing is left to set, the first key is assigned to itself so the statement
            // stays valid; this needs at least one key column.
            set.append(keyColumns[0]).append(" = :d").append(keyColumns[0]);
        }
        StringBuilder where = new StringBuilder();
        for (String k : keyColumns) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(k).append(" = :d").append(k);
        }
        return "UPDATE " + table + " SET " + set + " WHERE " + where;
    }

    // SQL Server: lets an insert set the identity key column explicitly (when that key has a value).
    protected String buildIdentityInsertSql(String table, String[] keyColumns, boolean on) {
        // Empty when there are no keys or the first key is null, so the caller can always prepend
        // the result; the trailing space separates it from the statement that follows.
        if (keyColumns.length == 0 || fieldValues.get(keyColumns[0]) == null) {
            return "";
        }
        return "SET IDENTITY_INSERT " + table + (on ? " ON; " : " OFF; ");
    }

    private static boolean contains(String[] names, String name) {
        if (names == null) {
            return false;
        }
        for (String n : names) {
            // Matching ignores case, so "modified" in skipColumns matches column Modified; a null
            // array matches nothing.
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
