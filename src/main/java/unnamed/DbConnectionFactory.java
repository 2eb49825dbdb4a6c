/*
 * Runs SQL over a pooled session. prepare turns a parameter list into a bound PreparedStatement,
 * switching to named mode and rewriting `:Name` markers to `?` when any parameter has a name; read
 * and execute then run that statement on the session's connection. read converts every column
 * value to a small set of Java types (rawValue), lets a QueryOptions or GroupRowMapper reshape the
 * rows, and stores each result by the output layout's value types (putValue). In read and execute
 * the statement is closed before the session is given back, and an SQLException leaves as a
 * DbException carrying the session description and the SQL.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static SQL helper over a session (DbConnection3). Parameters are QueryParam2 objects: with a
 * position they fill the `?` of the statement, with a name its `:Name` markers (NamedQueryParams).
 * Rows come back as DataMap records named by the column labels, or as a RowMapper (QueryOptions)
 * lays them out. A true `close` argument gives the session back to its pool after the call.
 */
public class DbConnectionFactory {

    DbConnectionFactory() {
    }

    // ---------------------------------------------------------------------------------------------
    //  Parameters
    // ---------------------------------------------------------------------------------------------

    public static QueryParam2 param(int index, Object value) {
        // The SQL type comes from the value through sqlTypeOf, for example 5L gives INTEGER and
        // 2.5 gives NUMBER; a null value gets no type, so bind falls back to Types.NULL.
        return new QueryParam2(index, null, value, sqlTypeOf(value));
    }

    public static QueryParam2 param(String name, Object value) {
        // Index 0 marks a name-only parameter; a single named parameter in a list puts prepare
        // into named mode.
        return new QueryParam2(0, name, value, sqlTypeOf(value));
    }

    public static QueryParam2 intParam(int index, Integer value) {
        // The fixed INTEGER type matters for a null value, which bind then sends as a typed null
        // and not as Types.NULL.
        return new QueryParam2(index, null, value, SqlType.INTEGER);
    }

    public static QueryParam2 intParam(String name, Integer value) {
        return new QueryParam2(0, name, value, SqlType.INTEGER);
    }

    public static QueryParam2 stringParam(int index, String value) {
        return new QueryParam2(index, null, value, SqlType.STRING);
    }

    public static QueryParam2 stringParam(String name, String value) {
        return new QueryParam2(0, name, value, SqlType.STRING);
    }

    // value: DatePeriod or java.util.Date
    public static QueryParam2 dateParam(int index, Object value) {
        // At binding, jdbcValue turns a DatePeriod or a plain java.util.Date into a Timestamp.
        return new QueryParam2(index, null, value, SqlType.TIMESTAMP);
    }

    public static QueryParam2 dateParam(String name, Object value) {
        return new QueryParam2(0, name, value, SqlType.TIMESTAMP);
    }

    // value: BigDecimal, Amount or another number
    public static QueryParam2 decimalParam(int index, Object value) {
        // At binding, jdbcValue turns an Amount into its BigDecimal.
        return new QueryParam2(index, null, value, SqlType.NUMBER);
    }

    public static QueryParam2 decimalParam(String name, Object value) {
        return new QueryParam2(0, name, value, SqlType.NUMBER);
    }

    // a SqlType in place of the value stands for a null of that type
    public static QueryParam2 param(int index, SqlType type) {
        // Java picks this overload over param(int, Object) for a SqlType argument, so the value
        // bound is a typed null and not the enum's text.
        return nullParam(index, type);
    }

    public static QueryParam2 param(String name, SqlType type) {
        return nullParam(name, type);
    }

    public static QueryParam2 nullParam(int index, SqlType type) {
        return new QueryParam2(index, null, null, type);
    }

    public static QueryParam2 nullParam(String name, SqlType type) {
        return new QueryParam2(0, name, null, type);
    }

    public static ArrayList<QueryParam2> newParams() {
        return new ArrayList<QueryParam2>();
    }

    // `?` 1..n from the parts of the id (one for an int id, two for a pair).
    public static ArrayList<QueryParam2> idParams(ProductRef2 id, IdentifierFactory ids) {
        // A null id, or one whose isNull is true, gives a single typed null at position 1.
        // Otherwise every part gets its own position; for example, parts {7, 3} give ?1 = 7 and ?2
        // = 3.
        ArrayList<QueryParam2> params = newParams();
        int[] parts = idParts(id, ids);
        if (parts == null) {
            params.add(nullParam(1, SqlType.INTEGER));
        } else {
            for (int i = 0; i < parts.length; i++) {
                params.add(param(i + 1, Integer.valueOf(parts[i])));
            }
        }
        return params;
    }

    // :name from an int id.
    public static ArrayList<QueryParam2> idParams(String name, ProductRef2 id, IdentifierFactory ids) {
        ArrayList<QueryParam2> params = newParams();
        int[] parts = idParts(id, ids);
        // Only the first part of an array id is used, since a name holds one value.
        params.add(parts == null ? nullParam(name, SqlType.INTEGER) : param(name, Integer.valueOf(parts[0])));
        return params;
    }

    // `?` 1 = first id, `?` 2 = first part of the second (pair) id.
    public static ArrayList<QueryParam2> idPairParams(ProductRef2 first, ProductRef2 second, IdentifierFactory ids) {
        ArrayList<QueryParam2> params = newParams();
        int[] a = idParts(first, ids);
        int[] b = idParts(second, ids);
        // A null id still adds its position as a typed null, so the statement always gets both
        // values.
        params.add(a == null ? nullParam(1, SqlType.INTEGER) : param(1, Integer.valueOf(a[0])));
        params.add(b == null ? nullParam(2, SqlType.INTEGER) : param(2, Integer.valueOf(b[0])));
        return params;
    }

    public static ArrayList<QueryParam2> dateParams(Object date) {
        ArrayList<QueryParam2> params = newParams();
        params.add(dateParam(1, date));
        return params;
    }

    public static ArrayList<QueryParam2> stringParams(String value) {
        ArrayList<QueryParam2> params = newParams();
        params.add(stringParam(1, value));
        return params;
    }

    public static ArrayList<QueryParam2> singleParams(Object value) {
        ArrayList<QueryParam2> params = newParams();
        params.add(param(1, value));
        return params;
    }

    public static ArrayList<QueryParam2> singleParams(String name, Object value) {
        ArrayList<QueryParam2> params = newParams();
        params.add(param(name, value));
        return params;
    }

    // `?` 1..n bound to the values in order.
    public static ArrayList<QueryParam2> params(Object... values) {
        ArrayList<QueryParam2> params = newParams();
        for (Object v : values) {
            // The position follows the list size; for example params("A", 3) binds ?1 = "A" as
            // STRING and ?2 = 3 as INTEGER, and a null value binds as Types.NULL.
            params.add(param(params.size() + 1, v));
        }
        return params;
    }

    // ---------------------------------------------------------------------------------------------
    //  Statements
    // ---------------------------------------------------------------------------------------------

    /** All rows of the query, read at once. */
    public static RecordCursor query(DbConnection3 conn, String sql, List<?> params, QueryOptions mapper,
            boolean close) throws DbException {
        // Every row is read into memory and the session, when close is set, is already given back
        // before the cursor is made.
        return RecordUtils.toCursor(read(conn, sql, params, mapper, close, false));
    }

    /** The first row, or null when the query returns none. */
    public static DataRecord querySingle(DbConnection3 conn, String sql, List<?> params, QueryOptions mapper,
            boolean close) throws DbException {
        // firstOnly lets read stop after the first record instead of fetching the whole result.
        List<DataRecord> rows = read(conn, sql, params, mapper, close, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first row; DbException with errIfMissing (or a default text) when there is none. */
    public static DataRecord querySingle(DbConnection3 conn, String sql, List<?> params, QueryOptions mapper,
            String errIfMissing, boolean close) throws DbException {
        DataRecord rec = querySingle(conn, sql, params, mapper, close);
        if (rec == null) {
            // With close set, the session has already been given back by the inner call when this
            // is thrown.
            throw new DbException(errIfMissing == null || errIfMissing.isEmpty()
                    ? conn.getDescription() + " Brak danych w bazie" : errIfMissing);
        }
        return rec;
    }

    /**
     * Runs an INSERT/UPDATE/DELETE. An INSERT returns the key the database generated (JDBC
     * generated keys, else the result of keyQuery when that is a SELECT such as
     * getGeneratedKeyQuery()); any other statement, or an INSERT without a key, returns the
     * number of rows changed.
     */
    public static int execute(DbConnection3 conn, String sql, List<?> params, String keyQuery,
            boolean close) throws DbException {
        // The INSERT check looks at the first word only, in any case and after leading blanks;
        // generated keys are requested only for an INSERT.
        boolean insert = startsWithWord(sql, "insert");
        PreparedStatement ps = null;
        try {
            Connection c = conn.getConnection();
            ps = prepare(c, sql, params, insert);
            ps.execute();
            // getUpdateCount is -1 when the statement produced a result set, so the count is
            // clamped to 0.
            int count = Math.max(0, ps.getUpdateCount());
            if (insert) {
                Integer key = firstInt(ps.getGeneratedKeys());
                // The fallback query runs on the same JDBC connection, so an identity value scoped
                // to the session still sees this INSERT; keyQuery must begin with the word select,
                // otherwise it is skipped.
                if (key == null && startsWithWord(keyQuery, "select")) {
                    Statement st = c.createStatement();
                    try {
                        key = firstInt(st.executeQuery(keyQuery));
                    } finally {
                        st.close();
                    }
                }
                if (key != null) {
                    return key.intValue();
                }
            }
            return count;
        } catch (SQLException e) {
            throw error(conn, sql, e);
        } finally {
            // The statement is closed before the session is released, so the connection goes back
            // to the pool with no open statement.
            closeQuietly(ps);
            if (close) {
                conn.close();
            }
        }
    }

    public static int execute(DbConnection3 conn, String sql, String keyQuery, boolean close) throws DbException {
        return execute(conn, sql, newParams(), keyQuery, close);
    }

    /** The query cut to its first rows, in the SQL of the session's database. */
    public static String limitQuery(DbConnection3 conn, int rows, String sql) {
        DbType type = conn.getDbType();
        // PostgreSQL and MySQL get LIMIT appended to the text as given; any other or unknown type
        // gets TOP.
        if (type == DbType.POSTGRESQL || type == DbType.MYSQL) {
            return sql + " LIMIT " + rows;
        }
        String s = sql.trim();
        if (!startsWithWord(s, "select")) {
            return sql;
        }
        // TOP goes right after the first six characters of the trimmed text, which keeps the case
        // of SELECT; for example "select a from t" with 5 gives "select TOP 5 a from t".
        return s.substring(0, 6) + " TOP " + rows + s.substring(6);
    }

    /** True when the table (or view) exists, by name in any case; false also when the check fails. */
    public static boolean tableExists(String table, DbConnection3 conn, boolean close) {
        try {
            // No catalog, schema, name or type filter is given, so every table and view the driver
            // reports is scanned and compared by name in any case.
            return hasName(conn.getConnection().getMetaData().getTables(null, null, null, null), table);
        } catch (SQLException e) {
            return false;
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /** True when the stored procedure exists, by name in any case; false also when the check fails. */
    public static boolean exists(String procedure, DbConnection3 conn, boolean close) {
        try {
            // Every procedure the driver reports is scanned, with the same name match as
            // tableExists.
            return hasName(conn.getConnection().getMetaData().getProcedures(null, null, null), procedure);
        } catch (SQLException e) {
            return false;
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    // Whether a metadata listing (name in column 3) holds the name; closes the listing.
    private static boolean hasName(ResultSet rs, String name) throws SQLException {
        try {
            while (rs.next()) {
                String found = rs.getString(3);
                // SQL Server reports procedures as "name;1"
                int semi = found == null ? -1 : found.indexOf(';');
                // Only the part before the semicolon is compared, so "Save;1" matches "save".
                if (found != null && (semi < 0 ? found : found.substring(0, semi)).equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        } finally {
            rs.close();
        }
    }

    /** A pool whose sessions share the given JDBC connection; ConnectionException2 when it is null or closed. */
    public static DbConnection create(Connection connection, int maxCursors, String label, int timeout,
            IdentifierFactory ids) throws ConnectionException2 {
        try {
            // Checking isClosed can itself throw; that SQLException is wrapped in a
            // ConnectionException2 as well.
            if (connection == null || connection.isClosed()) {
                throw new ConnectionException2("Brak połączenia z bazą danych: " + label);
            }
        } catch (SQLException e) {
            throw new ConnectionException2(e.getMessage(), e);
        }
        return DbConnection.wrap(connection, maxCursors, label, timeout, ids);
    }

    // ---------------------------------------------------------------------------------------------
    //  Layouts and row mappers
    // ---------------------------------------------------------------------------------------------

    public static ColumnDef column(int index, ValueType type) {
        // index is the 0-based position in a row array as read builds it, not the 1-based JDBC
        // column number.
        return new ColumnDef(index, type);
    }

    /** Mapper giving one field, named field, with the value of the column named column. */
    public static QueryOptions columnMapping(String field, String column) {
        return new ColumnMapper(field, column, null);
    }

    /** As columnMapping, with the value as an identifier. */
    public static QueryOptions idMapper(String field, String column) {
        return new ColumnMapper(field, column, ValueType.IDENTIFIER);
    }

    /** One identifier field made of two int columns. */
    public static QueryOptions idMapper(final String field, final String column1, final String column2,
            final IdentifierFactory ids) {
        // The one output field is column 0 of the array that mapRow returns.
        return new QueryOptions() {
            @Override
            public ColumnMap describeColumns(ColumnMap columns) {
                ColumnMap to = RecordUtils.newColumnMap();
                to.put(field, column(0, ValueType.IDENTIFIER));
                return to;
            }

            @Override
            public Object[] mapRow(ColumnMap columns, Object[] row) {
                Object a = valueOf(columns, row, column1);
                Object b = valueOf(columns, row, column2);
                // A missing column also reads as null, so a row without either part gives a null
                // identifier and no error.
                if (a == null || b == null) {
                    return new Object[] {null};
                }
                return new Object[] {ids.createIntArrayIdentifier(RecordUtils.toInt(a), RecordUtils.toInt(b))};
            }
        };
    }

    /** As columnMapping, with the value as a BigDecimal. */
    public static QueryOptions decimalMapper(String field, String column) {
        return new ColumnMapper(field, column, ValueType.BIGDECIMAL);
    }

    /** Mapper of a record without fields: only tells that a row exists. */
    public static QueryOptions existsMapper() {
        // Each row still adds an empty record, so querySingle with this mapper returns non-null
        // exactly when a row exists.
        return new QueryOptions() {
            @Override
            public ColumnMap describeColumns(ColumnMap columns) {
                return RecordUtils.newColumnMap();
            }

            @Override
            public Object[] mapRow(ColumnMap columns, Object[] row) {
                return new Object[0];
            }
        };
    }

    /** Mapper that keeps all columns as they come (the same as no mapper). */
    public static QueryOptions defaultMapper() {
        return new QueryOptions() {
            @Override
            public ColumnMap describeColumns(ColumnMap columns) {
                return columns;
            }

            @Override
            public Object[] mapRow(ColumnMap columns, Object[] row) {
                return row;
            }
        };
    }

    /**
     * Maps one named column to field 0 of a one-field record; a forced type wins, then the source
     * column's type, then STRING when the column is missing.
     */
    private static class ColumnMapper implements QueryOptions {
        private final String field;
        private final String column;
        private final ValueType type;

        ColumnMapper(String field, String column, ValueType type) {
            this.field = field;
            this.column = column;
            this.type = type;
        }

        @Override
        public ColumnMap describeColumns(ColumnMap columns) {
            ColumnDef def = columns.get(column);
            ColumnMap to = RecordUtils.newColumnMap();
            to.put(field, column(0, type != null ? type : def != null ? def.getType() : ValueType.STRING));
            return to;
        }

        @Override
        public Object[] mapRow(ColumnMap columns, Object[] row) {
            return new Object[] {valueOf(columns, row, column)};
        }
    }

    /**
     * Columns are looked up by their label; an unknown label reads as null instead of throwing.
     */
    private static Object valueOf(ColumnMap columns, Object[] row, String column) {
        ColumnDef def = columns.get(column);
        return def == null ? null : row[def.getIndex()];
    }

    // ---------------------------------------------------------------------------------------------
    //  JDBC work
    // ---------------------------------------------------------------------------------------------

    // A mapper that is a GroupRowMapper gets runs of consecutive rows (split where isNewGroup
    // says) and makes one record of each run.
    private static List<DataRecord> read(DbConnection3 conn, String sql, List<?> params,
            QueryOptions mapper, boolean close, boolean firstOnly) throws DbException {
        // A plain mapper reshapes one row at a time, while a GroupRowMapper also gets the whole
        // run of rows to merge.
        GroupRowMapper group = mapper instanceof GroupRowMapper ? (GroupRowMapper) mapper : null;
        List<DataRecord> rows = new ArrayList<DataRecord>();
        PreparedStatement ps = null;
        try {
            ps = prepare(conn.getConnection(), sql, params, false);
            // The row cap is set only without a group mapper, because a group needs the rows after
            // the first to learn where the first run ends.
            if (firstOnly && group == null) {
                ps.setMaxRows(1);
            }
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            // Source layout: column label to its 0-based index and value kind, built from the JDBC
            // metadata.
            ColumnMap from = RecordUtils.newColumnMap();
            for (int i = 1; i <= n; i++) {
                // a repeated name keeps its first column, as JDBC's findColumn does
                if (!from.has(md.getColumnLabel(i))) {
                    from.put(md.getColumnLabel(i), column(i - 1, valueTypeOf(md.getColumnType(i))));
                }
            }
            // The output layout comes from the group mapper, the plain mapper or, with no mapper,
            // the source layout itself.
            ColumnMap to = group != null ? group.describeColumns(from) : mapper == null ? from : mapper.describeColumns(from);
            ArrayList<Object[]> run = new ArrayList<Object[]>();
            // With firstOnly the loop stops once one record exists. For example, with groups A, A,
            // B the row B closes run AA into a record, starts a new run, and the loop then ends.
            while (rs.next() && !(firstOnly && !rows.isEmpty())) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    // Values are normalised before any mapper sees them, so mappers only meet the
                    // types rawValue yields.
                    row[i] = rawValue(rs.getObject(i + 1));
                }
                if (group == null) {
                    addRecord(rows, to, mapper == null ? row : mapper.mapRow(from, row));
                    continue;
                }
                // isNewGroup compares the current row with the last row of the run; when it says
                // yes, the finished run becomes one record and the current row starts the next
                // run.
                if (!run.isEmpty() && group.isNewGroup(from, run.get(run.size() - 1), row)) {
                    addRecord(rows, to, group.mapRows(from, run));
                    run = new ArrayList<Object[]>();
                }
                run.add(row);
            }
            // The last run is mapped after the loop; with firstOnly and a record already made, as
            // in the A, A, B example, the pending run B is dropped.
            if (!run.isEmpty() && !(firstOnly && !rows.isEmpty())) {
                addRecord(rows, to, group.mapRows(from, run));
            }
            rs.close();
            return rows;
        } catch (SQLException e) {
            throw error(conn, sql, e);
        } catch (RuntimeException e) {
            // a row mapper that cannot read a row
            throw new DbException(conn.getDescription() + " B\u0142\u0105d odczytu wiersza: " + e + " [" + sql + "]", e);
        } finally {
            closeQuietly(ps);
            if (close) {
                conn.close();
            }
        }
    }

    // Adds the mapped values as a record laid out by `to`; null (a skipped row) adds nothing.
    private static void addRecord(List<DataRecord> rows, ColumnMap to, Object[] out) {
        // Fields are filled in the order of the layout's names; an index past the mapped array
        // yields null for that field.
        if (out == null) {
            return;
        }
        DataMap rec = new DataMap();
        for (String name : to.names()) {
            ColumnDef def = to.get(name);
            putValue(rec, name, def.getIndex() < out.length ? out[def.getIndex()] : null, def.getType());
        }
        rows.add(rec);
    }

    private static PreparedStatement prepare(Connection c, String sql, List<?> list, boolean keys)
            throws SQLException {
        // Null entries are skipped, and any other entry that is not a QueryParam2 fails with an
        // SQLException before a statement is prepared.
        ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof QueryParam2) {
                    params.add((QueryParam2) o);
                } else if (o != null) {
                    throw new SQLException("Nieprawid\u0142owy parametr zapytania: " + o);
                }
            }
        }
        List<String> names = null;
        String jdbcSql = sql;
        // One named parameter switches the whole statement to named mode, in which positional
        // entries are not bound at all.
        for (QueryParam2 p : params) {
            if (p.getName() != null) {
                names = new ArrayList<String>();
                jdbcSql = toJdbcSql(sql, names);
                break;
            }
        }
        // Generated keys are requested only when execute is running an INSERT.
        PreparedStatement ps = keys ? c.prepareStatement(jdbcSql, Statement.RETURN_GENERATED_KEYS)
                : c.prepareStatement(jdbcSql);
        try {
            if (names != null) {
                HashMap<String, QueryParam2> byName = new HashMap<String, QueryParam2>();
                for (QueryParam2 p : params) {
                    if (p.getName() != null) {
                        // Names match in any case through Locale.ROOT lowering; if two parameters
                        // share a name, the later one wins.
                        byName.put(p.getName().toLowerCase(Locale.ROOT), p);
                    }
                }
                for (int i = 0; i < names.size(); i++) {
                    // A marker used twice gets the same value at both positions; for example "a =
                    // :Id or b = :id" binds both `?` from the one parameter.
                    QueryParam2 p = byName.get(names.get(i).toLowerCase(Locale.ROOT));
                    if (p == null) {
                        throw new SQLException("Brak warto\u015bci parametru :" + names.get(i));
                    }
                    bind(ps, i + 1, p);
                }
            } else {
                int count;
                try {
                    // Drivers that cannot report the parameter count get no limit, so every index
                    // from 1 up is bound.
                    count = ps.getParameterMetaData().getParameterCount();
                } catch (SQLException e) {
                    count = Integer.MAX_VALUE;
                }
                // a list may carry more positions than this statement has
                for (QueryParam2 p : params) {
                    // Indexes below 1 or past the count are skipped; for example a list with ?1 to
                    // ?3 on a statement with two markers binds ?1 and ?2 only.
                    if (p.getIndex() >= 1 && p.getIndex() <= count) {
                        bind(ps, p.getIndex(), p);
                    }
                }
            }
        } catch (SQLException e) {
            // Closing here keeps a half-bound statement from leaking, because the caller never
            // receives it.
            ps.close();
            throw e;
        }
        return ps;
    }

    // `:Name` markers become `?` (names collected in order); strings, quoted names and comments
    // are copied as they are.
    static String toJdbcSql(String sql, List<String> names) {
        // A single left-to-right scan with no nesting; an unterminated quote or comment copies the
        // rest of the text as it is. For example "select * from t where id = :Id and n = 'a:b'"
        // becomes "... id = ? and n = 'a:b'" with names [Id].
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char ch = sql.charAt(i);
            // A doubled quote inside a string, as in 'it''s', comes out right, because the two
            // halves are copied as adjacent quoted sections.
            if (ch == '\'' || ch == '"' || ch == '[') {
                char end = ch == '[' ? ']' : ch;
                int j = sql.indexOf(end, i + 1);
                j = j < 0 ? n : j + 1;
                out.append(sql, i, j);
                i = j;
            } else if (ch == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                // A line comment runs up to the newline, and the newline itself is then copied by
                // the plain branch.
                int j = sql.indexOf('\n', i);
                j = j < 0 ? n : j;
                out.append(sql, i, j);
                i = j;
            } else if (ch == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int j = sql.indexOf("*/", i + 2);
                j = j < 0 ? n : j + 2;
                out.append(sql, i, j);
                i = j;
            } else if (ch == ':' && i + 1 < n && sql.charAt(i + 1) == ':') {
                out.append("::");
                i += 2;
            } else if (ch == ':' && i + 1 < n && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
                int j = i + 1;
                while (j < n && Character.isJavaIdentifierPart(sql.charAt(j))) {
                    j++;
                }
                names.add(sql.substring(i + 1, j));
                out.append('?');
                i = j;
            } else {
                out.append(ch);
                i++;
            }
        }
        return out.toString();
    }

    private static void bind(PreparedStatement ps, int index, QueryParam2 p) throws SQLException {
        // The SQL type is used only when the value is null after conversion; a ProductRef2 whose
        // isNull is true also ends up here as a null.
        Object v = jdbcValue(p.getValue());
        if (v == null) {
            ps.setNull(index, p.getType() != null ? p.getType().getJdbcType() : Types.NULL);
        } else {
            ps.setObject(index, v);
        }
    }

    private static Object jdbcValue(Object v) {
        if (v instanceof DatePeriod) {
            return ((DatePeriod) v).toTimestamp();
        } else if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)
                && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        } else if (v instanceof Amount) {
            return ((Amount) v).toBigDecimal();
        } else if (v instanceof ProductRef2) {
            ProductRef2 ref = (ProductRef2) v;
            if (ref.isNull()) {
                return null;
            }
            try {
                // An identifier that converts to an int is sent as Integer; any other is sent as
                // its text.
                return Integer.valueOf(RecordUtils.toInt(ref));
            } catch (Exception e) {
                return ref.toString();
            }
        } else if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static SqlType sqlTypeOf(Object v) {
        // Whole-number types, BigInteger among them, count as INTEGER, while BigDecimal, Double
        // and Float count as NUMBER; for example Long 5 gives INTEGER and 2.5 gives NUMBER.
        if (v instanceof Number && !(v instanceof BigDecimal) && !(v instanceof Double) && !(v instanceof Float)) {
            return SqlType.INTEGER;
        } else if (v instanceof Number || v instanceof Amount) {
            return SqlType.NUMBER;
        } else if (v instanceof java.util.Date || v instanceof DatePeriod) {
            return SqlType.TIMESTAMP;
        } else if (v instanceof ProductRef2) {
            return SqlType.INTEGER;
        }
        // Any other non-null value, a Boolean for example, is typed STRING; null gets no type.
        return v == null ? null : SqlType.STRING;
    }

    private static int[] idParts(ProductRef2 id, IdentifierFactory ids) {
        // Tries a single int first and then an int array; when both fail, the
        // IllegalArgumentException carries the id and the second failure.
        if (id == null || id.isNull()) {
            return null;
        }
        try {
            return new int[] {ids.getIntValue(id)};
        } catch (Exception e) {
            try {
                return ids.getIntArrayValue(id);
            } catch (Exception e2) {
                throw new IllegalArgumentException("Nieprawid\u0142owy identyfikator: " + id, e2);
            }
        }
    }

    private static ValueType valueTypeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return ValueType.BOOLEAN;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                // BIGINT is declared INTEGER, but rawValue keeps a value beyond int range as Long,
                // and putValue stores that Long unchanged.
                return ValueType.INTEGER;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return ValueType.BIGDECIMAL;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return ValueType.DATE;
            default:
                return ValueType.STRING;
        }
    }

    // A column value as row mappers read it: whole numbers as Integer, fractions as BigDecimal,
    // dates and times as java.sql.Date (keeping the time of day), CLOBs as String.
    private static Object rawValue(Object v) throws SQLException {
        // Example: 42L becomes Integer 42, while 5000000000L stays a Long.
        if (v instanceof Integer || v == null) {
            return v;
        } else if (v instanceof Short || v instanceof Byte) {
            return Integer.valueOf(((Number) v).intValue());
        } else if (v instanceof Long) {
            long l = ((Long) v).longValue();
            return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) l) : v;
        } else if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        } else if (v instanceof Double || v instanceof Float) {
            // Going through the decimal text keeps 0.1 as 0.1 instead of the long binary expansion
            // that new BigDecimal(double) gives.
            return new BigDecimal(v.toString());
        } else if (v instanceof java.util.Date) {
            // Every date or time value becomes a java.sql.Date that keeps the full millisecond
            // value, time of day included.
            return v instanceof java.sql.Date ? v : new java.sql.Date(((java.util.Date) v).getTime());
        } else if (v instanceof java.time.LocalDateTime) {
            return new java.sql.Date(Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
        } else if (v instanceof java.time.OffsetDateTime) {
            return new java.sql.Date(((java.time.OffsetDateTime) v).toInstant().toEpochMilli());
        } else if (v instanceof Clob) {
            Clob clob = (Clob) v;
            // The whole CLOB is read as one string, so its length must fit in an int.
            return clob.getSubString(1, (int) clob.length());
        }
        return v;
    }

    // Stores the value in the record as the layout's value kind says.
    private static void putValue(DataMap rec, String name, Object v, ValueType type) {
        // Numbers that arrive as BigDecimal, Boolean or String are converted to Integer through
        // RecordUtils.toInt; an Integer or Long falls through to the last branch and is stored
        // unchanged.
        if (type == ValueType.INTEGER && (v instanceof BigDecimal || v instanceof Boolean || v instanceof String)) {
            rec.put(name, Integer.valueOf(RecordUtils.toInt(v)));
        } else if (type == ValueType.INTEGER && v == null) {
            rec.put(name, (Integer) null);
        } else if (type == ValueType.BIGDECIMAL && (v instanceof Number || v == null)) {
            rec.put(name, v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
        } else if (type == ValueType.BOOLEAN && (v instanceof Number || v == null)) {
            // Any non-zero number counts as true; for example 2 gives true and 0 gives false.
            rec.put(name, v == null ? null : Boolean.valueOf(((Number) v).intValue() != 0));
        } else if (type == ValueType.DATE && (v instanceof java.util.Date || v == null)) {
            // Dates are stored as Timestamps built from their milliseconds, so the java.sql.Date
            // values from rawValue leave the record as Timestamps.
            rec.put(name, v == null ? null : new Timestamp(((java.util.Date) v).getTime()));
        } else if (type == ValueType.IDENTIFIER && (v instanceof Number || v == null)) {
            rec.put(name, RecordUtils.toRef(v));
        } else if (type == ValueType.STRING && !(v instanceof String)) {
            // Bytes are decoded with the platform default charset, and other values use toString.
            rec.put(name, v == null ? null : v instanceof byte[] ? new String((byte[]) v) : v.toString());
        } else {
            // Anything the value kind does not cover is stored as read, for example a Boolean from
            // a BIT column under BOOLEAN.
            rec.put(name, v);
        }
    }

    private static Integer firstInt(ResultSet rs) throws SQLException {
        try {
            // Only the first column of the first row is read; no row or a non-number gives null,
            // and the result set is always closed.
            if (rs != null && rs.next()) {
                Object v = rs.getObject(1);
                return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : null;
            }
            return null;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    private static boolean startsWithWord(String sql, String word) {
        if (sql == null) {
            return false;
        }
        String s = sql.trim();
        // The word must fill the text or be followed by a character that is not a letter or digit;
        // for example "INSERT INTO t" matches "insert", but "inserted" does not.
        return s.length() >= word.length() && s.regionMatches(true, 0, word, 0, word.length())
                && (s.length() == word.length() || !Character.isLetterOrDigit(s.charAt(word.length())));
    }

    private static DbException error(DbConnection3 conn, String sql, SQLException e) {
        // The message joins the session description, the driver's message and the SQL text, and
        // the SQLException stays attached as the cause.
        return new DbException(conn.getDescription() + " B\u0142\u0105d SQL: " + e.getMessage() + " [" + sql + "]", e);
    }

    private static void closeQuietly(Statement st) {
        if (st != null) {
            try {
                st.close();
            } catch (SQLException e) {
                // nothing left to release
            }
        }
    }
}
