/*
 * Keeps one table row as a case-insensitive map of column values, plus the set of columns changed
 * since the last load or write, and builds parameterized SQL from them. The key columns form every
 * WHERE clause. Loading through fill, selectRow, next or readAll replaces all values and clears
 * the change marks, so a later update writes only what was set afterwards.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.DocumentField;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;

/**
 * Base of the pos72db row entities: the column values of one row by column name, and insert,
 * update, select and delete of that row by its key columns. Insert writes the columns that were set
 * or loaded; update writes the columns set since the last load or write.
 */
abstract class RowEntity {
    private final String table;
    private final String identity;
    private final String[] keys;
    // column names match in any case, as the database reports them
    private final TreeMap<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Columns set since the last load or write; insertRow, a non-empty updateRow and fill clear
     * it, and updateRow writes only these.
     */
    private final TreeSet<String> changed = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Set to true by fill and to false only when selectRow finds nothing; a selectRows that
     * returns no rows leaves it unchanged.
     */
    private boolean found;
    /**
     * Rows of the last selectRows and the index of the row currently loaded; the index is -1
     * before the first next().
     */
    private List<DataRecord> rows;
    private int position;

    RowEntity(String table, String identity, String... keys) {
        this.table = table;
        this.identity = identity;
        this.keys = keys;
    }

    void set(String column, Object value) {
        // The column is marked changed even when the value is null or equals the stored one, so
        // the next update writes it.
        values.put(column, value);
        changed.add(column);
    }

    /** Leaves the columns out of the next update. */
    void keep(String... columns) {
        for (String c : columns) {
            changed.remove(c);
        }
    }

    /** Forgets which columns were set, so the next update writes only those set after this. */
    void clearChanges() {
        changed.clear();
    }

    Object get(String column) {
        return values.get(column);
    }

    boolean isSet(String column) {
        return values.containsKey(column);
    }

    Integer getInt(String column) {
        Object v = values.get(column);
        // Booleans become 1 or 0, numbers are truncated to int (2.9 gives 2), and anything else is
        // parsed from its trimmed text, which throws NumberFormatException when it is not numeric.
        if (v instanceof Boolean) {
            return Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
        }
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : v == null ? null : Integer.valueOf(v.toString().trim());
    }

    String getStr(String column) {
        Object v = values.get(column);
        return v == null ? null : v.toString();
    }

    BigDecimal getDecimal(String column) {
        Object v = values.get(column);
        if (v instanceof Amount) {
            return ((Amount) v).toBigDecimal();
        }
        // Values other than Amount and BigDecimal are parsed from their text, so a non-numeric
        // string throws NumberFormatException.
        return v instanceof BigDecimal ? (BigDecimal) v : v == null ? null : new BigDecimal(v.toString());
    }

    Amount getAmount(String column) {
        Object v = values.get(column);
        if (v instanceof Amount) {
            return (Amount) v;
        }
        BigDecimal d = getDecimal(column);
        return d == null ? null : AmountFactory.of(d);
    }

    DatePeriod getPeriod(String column) {
        Object v = values.get(column);
        if (v instanceof DatePeriod) {
            return (DatePeriod) v;
        }
        // Only DatePeriod and Date values convert; any other type, a string included, gives null.
        return v instanceof Date ? DateUtils.fromDate((Date) v) : null;
    }

    Date getDateValue(String column) {
        Object v = values.get(column);
        // Any value other than a DatePeriod, a Date or null fails the cast with
        // ClassCastException.
        return v instanceof DatePeriod ? ((DatePeriod) v).toDate() : (Date) v;
    }

    /**
     * Reads the rows whose columns named equal this entity's values into a list, ordered by
     * orderBy; next() then steps through them.
     */
    void selectRows(DbConnection3 conn, boolean close, String orderBy, String... columns) throws DbException {
        // Each named column adds an AND condition on its current value, and with no columns there
        // is no WHERE, so every row of the table is read. A null value gives col = NULL, which SQL
        // never matches.
        StringBuilder where = new StringBuilder();
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        for (String c : columns) {
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(c).append("=:k").append(c);
            params.add(NamedQueryParams.param("k" + c, values.get(c)));
        }
        rows = new ArrayList<DataRecord>();
        RecordCursor c = NamedQueryParams.query(conn, "SELECT * FROM " + table + where + " ORDER BY " + orderBy, params, null, close);
        try {
            while (c.next()) {
                rows.add(c.getRecord());
            }
        } finally {
            c.close();
        }
        // The index starts at -1 so that the first next() loads row 0; the entity keeps its own
        // values until then.
        position = -1;
    }

    /** Moves to the next row read by a select; false after the last. */
    public boolean next() {
        if (rows == null || position + 1 >= rows.size()) {
            return false;
        }
        position++;
        fill(rows.get(position));
        return true;
    }

    /** True after a select or load that found the row. */
    public boolean isFound() {
        return found;
    }

    /** The values as a record, column names as field names. */
    public DataMap toRecord() {
        DataMap r = new DataMap();
        // Keys come out in case-insensitive alphabetical order and keep the spelling under which
        // each column was first stored, since a TreeMap put leaves an equal key unchanged.
        for (Map.Entry<String, Object> e : values.entrySet()) {
            r.put(e.getKey(), e.getValue());
        }
        return r;
    }

    /** The value of the field of that name (any case), or null. */
    static Object valueOf(DataRecord record, String name) {
        // A linear scan returns the first field whose name matches ignoring case; a field that
        // holds null cannot be told apart from a missing one.
        for (Iterator<DocumentField> it = record.fieldIterator(); it.hasNext();) {
            DocumentField f = it.next();
            if (f.getName().equalsIgnoreCase(name)) {
                return f.getValue();
            }
        }
        return null;
    }

    /** Sets the fields of the record named in columns (those it has). */
    void fillColumns(DataRecord record, String... columns) {
        for (String c : columns) {
            // Only fields the record has are set, and they are marked changed, so the next update
            // writes them.
            if (record.hasField(c)) {
                set(c, valueOf(record, c));
            }
        }
    }

    /** Takes over all fields of the record as column values and clears the change marks. */
    void fill(DataRecord record) {
        values.clear();
        for (Iterator<DocumentField> it = record.fieldIterator(); it.hasNext();) {
            DocumentField f = it.next();
            values.put(f.getName(), f.getValue());
        }
        changed.clear();
        found = true;
    }

    /**
     * Appends key = :kKey conditions to the caller's empty builder and returns the matching
     * parameters; for keys PosId and ReceiptId it builds WHERE PosId=:kPosId AND
     * ReceiptId=:kReceiptId.
     */
    private ArrayList<QueryParam2> keyParams(StringBuilder where) {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        for (String k : keys) {
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(k).append("=:k").append(k);
            params.add(NamedQueryParams.param("k" + k, values.get(k)));
        }
        return params;
    }

    /**
     * Inserts the set columns but those named in skip; returns the generated identity (also
     * stored) or the row count.
     */
    int insertRow(DbConnection3 conn, boolean close, String... skip) throws DbException {
        // LastUpdate is filled only when the table has it and no value was set, and it is stored
        // without a change mark.
        if (hasLastUpdate() && values.get("LastUpdate") == null) {
            values.put("LastUpdate", DateUtils.now());
        }
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // The condition reads as (identity column and null) or (named in skip). A null
            // identity is left for the database to generate, while a set identity is inserted as
            // given. With identity Id null and only A and B set, the statement is INSERT INTO T
            // (A,B) VALUES (:vA,:vB).
            if (e.getKey().equalsIgnoreCase(identity) && e.getValue() == null || contains(skip, e.getKey())) {
                continue;
            }
            cols.append(cols.length() == 0 ? "" : ",").append(e.getKey());
            marks.append(marks.length() == 0 ? ":" : ",:").append("v").append(e.getKey());
            params.add(NamedQueryParams.param("v" + e.getKey(), e.getValue()));
        }
        String sql = "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")";
        int id = NamedQueryParams.execute(conn, sql, params, identity == null ? "" : conn.getGeneratedKeyQuery(), close);
        // The generated id is stored only when the identity was not set, so an identity value that
        // was given is kept.
        if (identity != null && values.get(identity) == null) {
            values.put(identity, Integer.valueOf(id));
        }
        changed.clear();
        return id;
    }

    /** Updates the columns set since the last load or write; returns the number of rows changed. */
    int updateRow(DbConnection3 conn, boolean close) throws DbException {
        StringBuilder set = new StringBuilder();
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        // Key columns are skipped even when changed, so a changed key value makes the WHERE clause
        // target another row instead of rewriting the key.
        for (String c : changed) {
            if (isKey(c)) {
                continue;
            }
            set.append(set.length() == 0 ? "" : ",").append(c).append("=:v").append(c);
            params.add(NamedQueryParams.param("v" + c, values.get(c)));
        }
        if (hasLastUpdate() && !changed.contains("LastUpdate")) {
            set.append(set.length() == 0 ? "" : ",").append("LastUpdate=:vLastUpdate");
            params.add(NamedQueryParams.param("vLastUpdate", DateUtils.now()));
        }
        // When there is nothing to write, no statement runs, the connection is still closed if
        // asked, 0 is returned, and the change marks stay.
        if (set.length() == 0) {
            if (close) {
                conn.close();
            }
            return 0;
        }
        StringBuilder where = new StringBuilder();
        params.addAll(keyParams(where));
        int n = NamedQueryParams.execute(conn, "UPDATE " + table + " SET " + set + where, params, "", close);
        changed.clear();
        return n;
    }

    /** Reads the row of the key values into this entity; false (values kept) when there is none. */
    boolean selectRow(DbConnection3 conn, boolean close) throws DbException {
        StringBuilder where = new StringBuilder();
        ArrayList<QueryParam2> params = keyParams(where);
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT * FROM " + table + where, params, null, close);
        // On a miss, the previous values and change marks are kept and found becomes false.
        if (r == null) {
            found = false;
            return false;
        }
        fill(r);
        return true;
    }

    boolean existsRow(DbConnection3 conn, boolean close) throws DbException {
        StringBuilder where = new StringBuilder();
        ArrayList<QueryParam2> params = keyParams(where);
        return NamedQueryParams.querySingle(conn, "SELECT 1 AS X FROM " + table + where, params, null, close) != null;
    }

    int deleteRow(DbConnection3 conn, boolean close) throws DbException {
        StringBuilder where = new StringBuilder();
        ArrayList<QueryParam2> params = keyParams(where);
        return NamedQueryParams.execute(conn, "DELETE FROM " + table + where, params, "", close);
    }

    /** Updates the row when it exists, else inserts it (without the columns named in skip). */
    void saveRow(DbConnection3 conn, boolean close, String... skip) throws DbException {
        try {
            // With an identity column, a null identity means a new row and the lookup is skipped;
            // otherwise existence by the key columns decides. Both inner calls pass close false,
            // so the finally block closes the connection exactly once.
            boolean update = identity != null ? values.get(identity) != null && existsRow(conn, false)
                    : existsRow(conn, false);
            if (update) {
                updateRow(conn, false);
            } else {
                insertRow(conn, false, skip);
            }
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /** With checkExisting as saveRow (update when stored, else insert); otherwise insertRow. */
    void saveOrInsert(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        if (checkExisting) {
            saveRow(conn, close);
        } else {
            insertRow(conn, close);
        }
    }

    private boolean isKey(String c) {
        return contains(keys, c);
    }

    private static boolean contains(String[] names, String c) {
        for (String k : names) {
            if (k.equalsIgnoreCase(c)) {
                return true;
            }
        }
        return false;
    }

    // Tables with a LastUpdate column get it set on every insert and update.
    boolean hasLastUpdate() {
        // Returns false here, so insertRow and updateRow leave LastUpdate alone unless a subclass
        // overrides this method.
        return false;
    }

    /** The rows of the query, each read into a new entity of the factory. */
    static <T extends RowEntity> ArrayList<T> readAll(DbConnection3 conn, String sql, List<QueryParam2> params,
            java.util.function.Supplier<T> factory, boolean close) throws DbException {
        ArrayList<T> list = new ArrayList<T>();
        RecordCursor c = NamedQueryParams.query(conn, sql, params, null, close);
        try {
            while (c.next()) {
                // Each row gets a fresh entity from the factory, so the list holds independent
                // instances, each with found true and no change marks.
                T e = factory.get();
                e.fill(c.getRecord());
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
