/*
 * Static helpers that run the controller's SQL through DbConnectionFactory and turn the results
 * into DataRecord maps, cursors or plain values. Every statement passes through bind, which makes
 * positional parameters and swaps the DocumentQueries.DOC_ID marker for the id of the document
 * being written. Every statement also passes through exec or rows, which report DbException as
 * DatabaseException. Konfig and KasPar values, including document counters, use
 * update-then-insert. Document writers insert the header first, because its generated DokId feeds
 * every line, detail and DokKasa statement that follows. Methods with a close flag close the
 * connection in finally, so the caller must not use it afterwards.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataType;
import unnamed.DatabaseException;
import unnamed.DateException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DbType;
import unnamed.DocumentField;
import unnamed.IdentifierFactory;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordList;
import unnamed.ReadException;
import unnamed.RecordUtils;
import unnamed.SqlType;
import unnamed.ValueType;

/**
 * The SQL operations of PcmDbController over the pcm72 schema. Statements come from the query
 * builders (positional SqlParam lists, or ListItem field lists for document rows); a SqlParam or
 * ListItem whose value is DocumentQueries.DOC_ID is bound to the id of the document just
 * inserted. Settings live in Konfig (ParGrupa, ParNazwa, ParWartosc), per-register parameters in
 * KasPar (KasaId, ParNazwa, ParWartosc). DbException is reported as DatabaseException.
 */
class DbQueries {

    // Text kinds of the document event posted for printing (TekstDok.Znaczenie).
    static final int EVENT_KIND = 70;

    // ---------------------------------------------------------------------------------------------
    // Helpers

    // SqlParam (positional, index from 1) and QueryParam2 lists to the parameters of DbConnectionFactory.
    static List<Object> bind(List<?> params, Integer docId) {
        // A null list gives an empty parameter list, so statements without placeholders can be run
        // with params null.
        List<Object> out = new ArrayList<Object>();
        if (params == null) {
            return out;
        }
        for (Object o : params) {
            if (o instanceof SqlParam) {
                SqlParam p = (SqlParam) o;
                // DOC_ID is compared by identity, so only that exact marker object is replaced by
                // docId; an equal value is bound as it is. A null value is bound as a typed null
                // through sqlType, keeping the SqlParam's own index.
                Object v = p.getValue() == DocumentQueries.DOC_ID ? docId : p.getValue();
                out.add(v == null ? DbConnectionFactory.nullParam(p.getIndex(), sqlType(p.getType()))
                        : DbConnectionFactory.param(p.getIndex(), v));
            } else if (o instanceof ListItem) {
                Object v = ((ListItem) o).getValue();
                // ListItem values, like plain values below, take the next position after the
                // parameters already in out, so their position is their place in the list (the
                // first is 1), while a SqlParam keeps the index it carries.
                out.add(DbConnectionFactory.param(out.size() + 1, v == DocumentQueries.DOC_ID ? docId : v));
            } else if (o instanceof QueryParam2) {
                // QueryParam2 entries, the kind DbConnectionFactory.params returns, are already
                // bound with their positions and are passed on unchanged.
                out.add(o);
            } else {
                out.add(DbConnectionFactory.param(out.size() + 1, o));
            }
        }
        return out;
    }

    static List<Object> bind(List<?> params) {
        return bind(params, null);
    }

    /**
     * Maps the builder's type to the SQL type of a typed null: INTEGER and NUMBER map directly,
     * DATE_TIME becomes TIMESTAMP, and any other type, null included, falls back to STRING.
     */
    private static SqlType sqlType(ParamType type) {
        if (type == ParamType.INTEGER) {
            return SqlType.INTEGER;
        }
        if (type == ParamType.NUMBER) {
            return SqlType.NUMBER;
        }
        return type == ParamType.DATE_TIME ? SqlType.TIMESTAMP : SqlType.STRING;
    }

    static DatabaseException error(Exception e) {
        // The message of the wrapped exception is reused and the exception kept as the cause, so
        // callers see the database text unchanged.
        return new DatabaseException(e.getMessage(), e);
    }

    // The columns of each row as fields; an integer column named ...Id becomes an identifier.
    static QueryOptions recordMapper(final IdentifierFactory ids) {
        return new QueryOptions() {
            public ColumnMap describeColumns(ColumnMap columns) {
                ColumnMap out = RecordUtils.newColumnMap();
                for (String name : columns.names()) {
                    ColumnDef c = columns.get(name);
                    // Applies only when an IdentifierFactory is given. A column whose lower-cased
                    // name ends in "id" and whose type is INTEGER is declared IDENTIFIER. Example:
                    // KasaId INTEGER becomes IDENTIFIER, Nazwa keeps its type, and with ids null
                    // every column keeps its type.
                    boolean id = ids != null && name.toLowerCase().endsWith("id") && c.getType() == ValueType.INTEGER;
                    out.put(name, DbConnectionFactory.column(c.getIndex(), id ? ValueType.IDENTIFIER : c.getType()));
                }
                return out;
            }

            public Object[] mapRow(ColumnMap columns, Object[] row) {
                // The row is cloned so the array handed in is left as it was; each id column
                // holding a Number is replaced by ids.createIntIdentifier, e.g. 7 in UzId becomes
                // the identifier for 7.
                Object[] out = row.clone();
                for (String name : columns.names()) {
                    int i = columns.get(name).getIndex();
                    if (ids != null && name.toLowerCase().endsWith("id") && out[i] instanceof Number) {
                        out[i] = ids.createIntIdentifier(((Number) out[i]).intValue());
                    }
                }
                return out;
            }
        };
    }

    static int exec(DbConnection3 c, String sql, List<?> params, String keyQuery, Integer docId) throws DatabaseException {
        try {
            // Callers that pass a keyQuery use the result as the key generated by an insert
            // (writeRecord, insertFields). The others compare it with 0 as the count of changed
            // rows (setKonfig, writeParameter, adjustStock). docId only feeds bind's DOC_ID
            // replacement.
            return DbConnectionFactory.execute(c, sql, bind(params, docId), keyQuery, false);
        } catch (DbException e) {
            throw error(e);
        }
    }

    static int exec(DbConnection3 c, String sql, List<?> params) throws DatabaseException {
        return exec(c, sql, params, null, null);
    }

    static List<DataRecord> rows(DbConnection3 c, String sql, List<?> params, QueryOptions mapper) throws DatabaseException {
        try {
            // Every row is read into the list before returning, and the cursor is closed after the
            // last row. The list therefore outlives the query, and callers may close the
            // connection right after. Parameters are bound without a docId here.
            RecordCursor cur = DbConnectionFactory.query(c, sql, bind(params), mapper, false);
            List<DataRecord> out = new ArrayList<DataRecord>();
            while (cur.hasNext()) {
                out.add(cur.nextRecord());
            }
            cur.close();
            return out;
        } catch (DbException e) {
            throw error(e);
        }
    }

    static DataRecord row(DbConnection3 c, String sql, List<?> params, QueryOptions mapper) throws DatabaseException {
        List<DataRecord> r = rows(c, sql, params, mapper);
        // The whole result is still fetched and only the first row kept; an empty result gives
        // null rather than an exception.
        return r.isEmpty() ? null : r.get(0);
    }

    // The first column of the first row, or null.
    static Object scalar(DbConnection3 c, String sql, List<?> params) throws DatabaseException {
        DataRecord r = row(c, sql, params, null);
        if (r == null) {
            return null;
        }
        // The first field of the record's iterator is taken as the first column; callers treat the
        // null of a missing row or NULL value through toInt (0) or their own defaults.
        Iterator<DocumentField> it = r.fieldIterator();
        return it.hasNext() ? it.next().getValue() : null;
    }

    static int toInt(Object v) {
        // Null becomes 0, so a missing row, a NULL column and a stored 0 all read the same; other
        // values go through RecordUtils.toInt.
        return v == null ? 0 : RecordUtils.toInt(v);
    }

    private static void close(DbConnection3 c, boolean close) {
        // Called from finally blocks, so the connection is closed after both success and failure;
        // with close false the caller keeps it for further statements.
        if (close) {
            c.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Konfig and KasPar

    static String konfig(DbConnection3 c, String group, String name) throws DatabaseException {
        // Konfig is keyed by the pair ParGrupa and ParNazwa. Null means no row or a NULL value,
        // and the readers below build their defaults on that null.
        Object v = scalar(c, "SELECT ParWartosc FROM Konfig WHERE ParGrupa = ? AND ParNazwa = ?", DbConnectionFactory.params(group, name));
        return v == null ? null : v.toString();
    }

    static void setKonfig(DbConnection3 c, String group, String name, String value) throws DatabaseException {
        // The update-then-insert is decided by the UPDATE's changed-row count. Example: the first
        // write of a pair updates 0 rows and inserts one, and a later write updates 1 row and
        // stops there.
        if (exec(c, "UPDATE Konfig SET ParWartosc = ? WHERE ParGrupa = ? AND ParNazwa = ?", DbConnectionFactory.params(value, group, name)) == 0) {
            exec(c, "INSERT INTO Konfig (ParGrupa, ParNazwa, ParWartosc) VALUES (?, ?, ?)", DbConnectionFactory.params(group, name, value));
        }
    }

    static String readConfig(DbConnection3 c, String section, String param, String defaultValue) throws DatabaseException {
        String v = konfig(c, section, param);
        // Only a missing row or a NULL value gives defaultValue; an empty string stored in Konfig
        // is returned as it is.
        return v == null ? defaultValue : v;
    }

    // Stores value (defaultValue when value is null) as section/param.
    static void writeConfig(DbConnection3 c, String section, String param, String defaultValue, String value)
            throws DatabaseException {
        setKonfig(c, section, param, value != null ? value : defaultValue);
    }

    // Switches section/param on ("1") or off ("0").
    static void setConfigFlag(DbConnection3 c, String section, String param, String defaultValue, boolean on)
            throws DatabaseException {
        // checkConfigValue with value "1" is the reader that matches this encoding.
        setKonfig(c, section, param, on ? "1" : "0");
    }

    static Boolean checkConfigValue(DbConnection3 c, String section, String param, String value) throws DatabaseException {
        String v = konfig(c, section, param);
        // Case is ignored, so a stored "TRUE" matches "true"; a missing row gives FALSE, never
        // null.
        return Boolean.valueOf(v != null && v.equalsIgnoreCase(value));
    }

    // A value of the application group PcPos7.
    static String readString(DbConnection3 c, String key, String defaultValue) throws DatabaseException {
        return readConfig(c, "PcPos7", key, defaultValue);
    }

    static void writeString(DbConnection3 c, String section, String key, String text) throws DatabaseException {
        setKonfig(c, section, key, text);
    }

    static void writeSetting(DbConnection3 c, String group, String name, String value) throws DatabaseException {
        setKonfig(c, group, name, value);
    }

    // The rows of one Konfig group as records Section, Param, Value.
    static RecordList readValues(DbConnection3 c, String section) throws DatabaseException {
        DataList list = new DataList(ValueType.STRUCT);
        // A NULL ParWartosc becomes an empty Value, so readers of the list never meet null there;
        // Section and Param are copied as stored.
        for (DataRecord r : rows(c, "SELECT ParGrupa, ParNazwa, ParWartosc FROM Konfig WHERE ParGrupa = ?", DbConnectionFactory.params(section), null)) {
            DataMap m = new DataMap();
            m.put("Section", r.getString("ParGrupa"));
            m.put("Param", r.getString("ParNazwa"));
            m.put("Value", r.hasValue("ParWartosc") ? r.getString("ParWartosc") : "");
            list.add(m);
        }
        return list;
    }

    static void deleteRegistryEntries(DbConnection3 c, String group, String name) throws DatabaseException {
        // Removes every row of the pair; finding none is not an error, which closeShift relies on
        // when it ends a session.
        exec(c, "DELETE FROM Konfig WHERE ParGrupa = ? AND ParNazwa = ?", DbConnectionFactory.params(group, name));
    }

    static void insertRegistryEntry(DbConnection3 c, String group, String name, String value) throws DatabaseException {
        // Unlike setKonfig it does not try an update first, so it always adds a row.
        exec(c, "INSERT INTO Konfig (ParGrupa, ParNazwa, ParWartosc) VALUES (?, ?, ?)", DbConnectionFactory.params(group, name, value));
    }

    // Moves the Konfig rows of group from session oldId to newId (registers the new session when none).
    static void replaceSessionId(DbConnection3 c, String group, String newId, String oldId) throws DatabaseException {
        // The session id is stored in ParNazwa, so renaming the row moves the session's entry.
        // When oldId has no row, a row for newId with an empty value is inserted instead;
        // isSessionActive looks it up by the same group and name.
        if (exec(c, "UPDATE Konfig SET ParNazwa = ? WHERE ParGrupa = ? AND ParNazwa = ?", DbConnectionFactory.params(newId, group, oldId)) == 0) {
            exec(c, "INSERT INTO Konfig (ParGrupa, ParNazwa, ParWartosc) VALUES (?, ?, ?)", DbConnectionFactory.params(group, newId, ""));
        }
    }

    // A parameter of the register (KasPar); "" when missing.
    static String readParameter(DbConnection3 c, String name, boolean close, String register) throws DatabaseException {
        try {
            // register is the KasaId as text. Integer.valueOf throws NumberFormatException for
            // non-numeric text before any query runs, and the finally still closes the connection
            // when close is set.
            Object v = scalar(c, "SELECT ParWartosc FROM KasPar WHERE KasaId = ? AND ParNazwa = ?",
                    DbConnectionFactory.params(Integer.valueOf(register), name));
            // A missing parameter reads as "" rather than null, unlike konfig.
            return v == null ? "" : v.toString();
        } finally {
            close(c, close);
        }
    }

    static void writeParameter(DbConnection3 c, String name, String value, String register) throws DatabaseException {
        // Same update-then-insert as setKonfig, keyed by KasaId and ParNazwa; register is parsed
        // before either statement, so bad text changes nothing.
        Integer kasa = Integer.valueOf(register);
        if (exec(c, "UPDATE KasPar SET ParWartosc = ? WHERE KasaId = ? AND ParNazwa = ?", DbConnectionFactory.params(value, kasa, name)) == 0) {
            exec(c, "INSERT INTO KasPar (KasaId, ParNazwa, ParWartosc) VALUES (?, ?, ?)", DbConnectionFactory.params(kasa, name, value));
        }
    }

    static String readAppValue(DbConnection3 c, String key, boolean close, String register) throws DatabaseException {
        return readParameter(c, key, close, register);
    }

    static void writeAppValue(DbConnection3 c, String key, String value, String register) throws DatabaseException {
        writeParameter(c, key, value, register);
    }

    // A request for the register: its parameter key gets status (the requesting station is configId).
    static void writeAppRequest(DbConnection3 c, String configId, String key, String status, String register)
            throws DatabaseException, ProductLookupException {
        // The register must have a row in Kasa; otherwise ProductLookupException is raised and no
        // KasPar row is written.
        if (scalar(c, "SELECT KasaId FROM Kasa WHERE KasaId = ?", DbConnectionFactory.params(Integer.valueOf(register))) == null) {
            throw new ProductLookupException("Brak kasy w bazie: " + register);
        }
        writeParameter(c, key, status, register);
    }

    // ---------------------------------------------------------------------------------------------
    // Server time

    static DatePeriod currentTime(DbConnection3 c) throws DatabaseException {
        // The time comes from the database server rather than the local machine: Sybase uses
        // getdate(), the other types the standard CURRENT_TIMESTAMP. Only when no value comes back
        // is the local DateUtils.now() used.
        String sql = c.getDbType() == DbType.SYBASE ? "SELECT getdate()" : "SELECT CURRENT_TIMESTAMP";
        Object v = scalar(c, sql, null);
        return v == null ? DateUtils.now() : DateUtils.fromDate(v);
    }

    static DatePeriod currentDate(DbConnection3 c) throws DatabaseException {
        try {
            // dateOnly drops the time of day, so a server time of 14:35 gives midnight of the same
            // day; its DateException is reported as DatabaseException.
            return currentTime(c).dateOnly();
        } catch (DateException e) {
            throw error(e);
        }
    }

    static DatePeriod serverTime(DbConnection3 c) throws DatabaseException {
        return currentTime(c);
    }

    static DatePeriod readServerTime(DbConnection3 c) throws DatabaseException {
        return currentTime(c);
    }

    static DatePeriod getServerDate(DbConnection3 c) throws DatabaseException {
        return currentTime(c);
    }

    static DatePeriod readServerDate(DbConnection3 c) throws DatabaseException {
        return currentDate(c);
    }

    static DatePeriod readSessionDate(DbConnection3 c) throws DatabaseException {
        return currentDate(c);
    }

    // Parts of a time of day given in seconds (Dok.Param3).
    static int hourOf(Integer seconds) {
        // The time of day is counted in seconds from midnight: 45296 gives hour 12, minute 34
        // (45296 % 3600 = 2096, then 2096 / 60 = 34) and second 56. Null counts as 0, giving
        // 0:00:00.
        return toInt(seconds) / 3600;
    }

    static int minuteOf(Integer seconds) {
        // % and / have the same precedence and bind left to right, so this is (s % 3600) / 60, the
        // minutes within the hour.
        return toInt(seconds) % 3600 / 60;
    }

    static int secondOf(Integer seconds) {
        return toInt(seconds) % 60;
    }

    // A shift's worked seconds are kept in an amount column.
    static Amount encodeAmount(BigDecimal value) {
        return AmountFactory.of(value);
    }

    static BigDecimal decodeAmount(BigDecimal value) {
        // A null column reads as zero rather than null, so durations can be added without null
        // checks.
        return value == null ? BigDecimal.ZERO : value;
    }

    // ---------------------------------------------------------------------------------------------
    // Existence checks and plain reads

    static Boolean recordExists(DbConnection3 c, String sql, Integer id, String what) throws DatabaseException {
        // The statement must have exactly one placeholder, bound to id; the result is TRUE when at
        // least one row comes back, whatever its content.
        return Boolean.valueOf(row(c, sql, DbConnectionFactory.params(id), null) != null);
    }

    static Boolean checkFlag(DbConnection3 c, String sql, Integer id, String what) throws DatabaseException {
        return recordExists(c, sql, id, what);
    }

    static Boolean exists(DbConnection3 c, String sql, Integer id, String what) throws DatabaseException {
        return recordExists(c, sql, id, what);
    }

    static Boolean codeExists(DbConnection3 c, String sql, String code, String what) throws DatabaseException {
        return Boolean.valueOf(row(c, sql, DbConnectionFactory.params(code), null) != null);
    }

    static Boolean exists(DbConnection3 c, String sql, String code, String what) throws DatabaseException {
        return codeExists(c, sql, code, what);
    }

    static boolean exists(DbConnection3 c, String sql, List<?> params) throws DatabaseException {
        return row(c, sql, params, null) != null;
    }

    static boolean checkDocument(DbConnection3 c, Integer docId) throws DatabaseException {
        // Only the presence of the Dok row is checked, not its state.
        return row(c, "SELECT DokId FROM Dok WHERE DokId = ?", DbConnectionFactory.params(docId), null) != null;
    }

    static int queryInt(DbConnection3 c, String sql) throws DatabaseException {
        // For a count or maximum without placeholders; no row or a NULL value reads as 0.
        return toInt(scalar(c, sql, null));
    }

    // Rows of select + where (+ extra condition); an ORDER BY part is left out of the count.
    static int countRows(DbConnection3 c, String select, String where, String extra) throws DatabaseException {
        // The first column of the first row is the result, so select should yield the count. An
        // ORDER BY in extra is dropped because ordering cannot change a count. Example: " ORDER BY
        // Nazwa" is left out, " AND Aktywny = 1" is kept. extra must not be null, since it is
        // trimmed.
        boolean order = extra.trim().toUpperCase().startsWith("ORDER");
        return toInt(scalar(c, select + where + (order ? "" : extra), null));
    }

    static int countRows(DbConnection3 c, String select, String where, String extra, int register) throws DatabaseException {
        return countRows(c, select, where, extra);
    }

    // The text rows of from + where + order/extra + group, one line each.
    static String selectText(DbConnection3 c, String from, String where, String order, boolean fullTax, String group)
            throws DatabaseException {
        StringBuilder text = new StringBuilder();
        // The parts are joined as from, where, group, order, so GROUP BY comes before ORDER BY.
        // Only the first column of each row is used, rows whose first value is null are skipped,
        // and the values are joined by newlines with no trailing one.
        for (DataRecord r : rows(c, from + where + group + order, null, null)) {
            Iterator<DocumentField> it = r.fieldIterator();
            Object v = it.hasNext() ? it.next().getValue() : null;
            if (v != null) {
                text.append(text.length() == 0 ? "" : "\n").append(v);
            }
        }
        return text.toString();
    }

    static String selectText(DbConnection3 c, String from, String where, String extra, boolean fullTax, String group,
            int register) throws DatabaseException {
        // extra is appended to where and no ORDER BY is passed, so extra must be a condition to
        // stay before the GROUP BY in the joined text.
        return selectText(c, from, where + extra, "", fullTax, group);
    }

    static Timestamp readTimestamp(DbConnection3 c, String sql) throws DatabaseException {
        Object v = scalar(c, sql, null);
        // Any date value the driver returns goes through DateUtils.fromDate to become a Timestamp;
        // no row or a NULL value gives null, not the current time.
        return v == null ? null : new Timestamp(DateUtils.fromDate(v).getTime());
    }

    static BigDecimal readPrice(DbConnection3 c, String sql) throws DatabaseException {
        Object v = scalar(c, sql, null);
        // A missing price reads as zero rather than null; any other value passes through
        // AmountFactory before it becomes a BigDecimal.
        return v == null ? BigDecimal.ZERO : AmountFactory.of(v).toBigDecimal();
    }

    static DataRecord readRecord(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        // Gives null for an empty result; readSingle is the variant that raises DatabaseException
        // instead.
        return row(c, sql, null, recordMapper(ids));
    }

    static DataRecord readRecord(DbConnection3 c, String sql, QueryOptions mapper, String missing) throws DatabaseException {
        return readSingle(c, sql, mapper, missing, false);
    }

    static DataRecord readRecord(DbConnection3 c, String sql, QueryOptions mapper, String missing, boolean close)
            throws DatabaseException {
        return readSingle(c, sql, mapper, missing, close);
    }

    // The first row; DatabaseException(missing) when there is none.
    static DataRecord readSingle(DbConnection3 c, String sql, QueryOptions mapper, String missing, boolean close)
            throws DatabaseException {
        try {
            // missing is the message of the DatabaseException for an empty result, and the
            // connection is closed when close is set even on that path.
            DataRecord r = row(c, sql, null, mapper);
            if (r == null) {
                throw new DatabaseException(missing);
            }
            return r;
        } finally {
            close(c, close);
        }
    }

    static DataRecord readRecordOrFail(DbConnection3 c, String sql, QueryOptions mapper, String missing, boolean close)
            throws DatabaseException {
        return readSingle(c, sql, mapper, missing, close);
    }

    static DataRecord readSingleRecord(DbConnection3 c, String sql, QueryOptions mapper, String missing, boolean close)
            throws DatabaseException {
        return readSingle(c, sql, mapper, missing, close);
    }

    static DataRecord querySingle(DbConnection3 c, String sql, QueryOptions mapper, String missing) throws DatabaseException {
        return readSingle(c, sql, mapper, missing, false);
    }

    static DataRecord[] readRecords(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        return rows(c, sql, null, recordMapper(ids)).toArray(new DataRecord[0]);
    }

    static RecordCursor readRecords(DbConnection3 c, String sql, IdentifierFactory ids, boolean close) throws DatabaseException {
        try {
            // The rows are fully read before the finally closes the connection, so the returned
            // cursor runs over the list already read and stays usable after the close.
            return RecordUtils.toCursor(rows(c, sql, null, recordMapper(ids)));
        } finally {
            close(c, close);
        }
    }

    static RecordCursor readRecords(DbConnection3 c, String sql, QueryOptions mapper) throws DatabaseException {
        return RecordUtils.toCursor(rows(c, sql, null, mapper));
    }

    static RecordCursor queryCursor(DbConnection3 c, String sql, QueryOptions mapper) throws DatabaseException {
        return readRecords(c, sql, mapper);
    }

    static RecordCursor readCursor(DbConnection3 c, String sql, QueryOptions mapper) throws DatabaseException {
        return readRecords(c, sql, mapper);
    }

    static RecordCursor selectCursor(DbConnection3 c, String sql, QueryOptions mapper) throws DatabaseException {
        return readRecords(c, sql, mapper);
    }

    static RecordCursor listAdapted(DbConnection3 c, String sql, QueryOptions mapper) throws DatabaseException {
        return readRecords(c, sql, mapper);
    }

    static RecordCursor listRecords(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        return readRecords(c, sql, ids, false);
    }

    static RecordCursor queryCustomers(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        return readRecords(c, sql, ids, false);
    }

    static RecordCursor queryUsers(DbConnection3 c, String sql, IdentifierFactory ids, boolean close) throws DatabaseException {
        return readRecords(c, sql, ids, close);
    }

    static RecordCursor loadUnitNames(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        return RecordUtils.toCursor(rows(c, sql, null, unitMapper(ids)));
    }

    static DataRecord readUnitName(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        return row(c, sql, null, unitMapper(ids));
    }

    // A JM row (JMID, NAZWA, PRECYZJA) as a unit: UnitNameId, Name, Precission (stored negated).
    static QueryOptions unitMapper(final IdentifierFactory ids) {
        return new QueryOptions() {
            public ColumnMap describeColumns(ColumnMap columns) {
                ColumnMap out = RecordUtils.newColumnMap();
                // The output columns sit at fixed positions 0 to 2 whatever the query selects, and
                // mapRow builds its array in that same order.
                out.put("UnitNameId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
                out.put("Name", DbConnectionFactory.column(1, ValueType.STRING));
                out.put("Precission", DbConnectionFactory.column(2, ValueType.INTEGER));
                return out;
            }

            public Object[] mapRow(ColumnMap columns, Object[] row) {
                // Source columns are found by name, so the select must contain JMID, NAZWA and
                // PRECYZJA, and ids must not be null. The stored precision is negated, e.g.
                // PRECYZJA -3 gives Precission 3 and 2 gives -2.
                return new Object[] {ids.createIntIdentifier(toInt(row[columns.get("JMID").getIndex()])),
                        row[columns.get("NAZWA").getIndex()],
                        Integer.valueOf(-toInt(row[columns.get("PRECYZJA").getIndex()]))};
            }
        };
    }

    static RecordCursor loadVatRates(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        return RecordUtils.toCursor(rows(c, sql, null, vatMapper(ids)));
    }

    static DataRecord loadVatRate(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        return row(c, sql, null, vatMapper(ids));
    }

    // A Vat row (STAWKA, the rate in percent, also its key) as VatRateId and Value.
    static QueryOptions vatMapper(final IdentifierFactory ids) {
        return new QueryOptions() {
            public ColumnMap describeColumns(ColumnMap columns) {
                ColumnMap out = RecordUtils.newColumnMap();
                out.put("VatRateId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
                out.put("Value", DbConnectionFactory.column(1, ValueType.BIGDECIMAL));
                return out;
            }

            public Object[] mapRow(ColumnMap columns, Object[] row) {
                // The rate is made an int by toInt and used twice, so the identifier and the value
                // are the same number: STAWKA 23 gives VatRateId 23 and Value 23.
                int rate = toInt(row[columns.get("STAWKA").getIndex()]);
                return new Object[] {ids.createIntIdentifier(rate), BigDecimal.valueOf(rate)};
            }
        };
    }

    // The operators as readOperators gives them, one record per UzId.
    static RecordCursor loadOperators(DbConnection3 c, String sql, IdentifierFactory ids, boolean close) throws DatabaseException {
        try {
            // The rows are grouped into operators in memory before the finally closes the
            // connection, so the cursor stays usable.
            return readOperators(c, sql, ids);
        } finally {
            close(c, close);
        }
    }

    // An operator (UZYTKOWNIK joined with its UPRAWNIENIE rows) under the names the callers read.
    static DataRecord loadOperator(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        // The rows of one operator, one per right, fold into one record; an empty result reports
        // the operator as missing.
        List<DataRecord> ops = operators(rows(c, sql, null, null), ids);
        if (ops.isEmpty()) {
            throw new DatabaseException("Brak operatora w bazie");
        }
        return ops.get(0);
    }

    static RecordCursor readOperators(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        return RecordUtils.toCursor(operators(rows(c, sql, null, null), ids));
    }

    // One record per UzId (rows ordered by UzId); the rights give RoleKey as
    // OperatorSql.buildOperatorRightsList writes them.
    private static List<DataRecord> operators(List<DataRecord> rows, IdentifierFactory ids) {
        List<DataRecord> out = new ArrayList<DataRecord>();
        // rights gathers the Rodzaj of each row of the current operator. The record is built at
        // the last row of a run of equal UzId, so the input must be sorted by UzId; otherwise one
        // operator yields several records.
        java.util.Set<Integer> rights = new java.util.HashSet<Integer>();
        for (int i = 0; i < rows.size(); i++) {
            DataRecord r = rows.get(i);
            rights.add(toInt(r.getValue("Rodzaj")));
            // A next row with the same UzId means more rights to collect, so the operator's other
            // fields are taken from the last row of its run.
            if (i + 1 < rows.size() && toInt(rows.get(i + 1).getValue("UzId")) == toInt(r.getValue("UzId"))) {
                continue;
            }
            DataMap op = new DataMap();
            op.put("OperatorId", ids.createIntIdentifier(toInt(r.getValue("UzId"))));
            op.put("Identifier", r.getValue("Identyfikator"));
            op.put("Name", r.getValue("Identyfikator"));
            op.put("EncodedPassword", r.getValue("Haslo"));
            op.put("FamilyName", r.getValue("Nazwisko"));
            // Aktywny 0, or NULL through toInt, marks the operator as deleted.
            op.put("IsDeleted", Boolean.valueOf(toInt(r.getValue("Aktywny")) == 0));
            op.put("CashierNumber", Integer.valueOf(toInt(r.getValue("NrKasjera"))));
            op.put("IdCardCode", r.getValue("KodKasjera"));
            // the prepaid login as writeOperator stores it back ("" when the operator has none)
            op.put("PrepaidUser", r.getValue("PrepaidUser") == null ? "" : r.getValue("PrepaidUser"));
            op.put("PrepaidPassword", r.getValue("PrepaidPwd") == null ? "" : r.getValue("PrepaidPwd"));
            // The role comes from the right codes, checked in this order: 59 with 58 gives
            // SERVICE, 59 alone MANAGER, 58 without 59 SUPERVISOR, 57 without 58 or 59 CASHIER,
            // and anything else NONE. Example: rights {57, 58} give SUPERVISOR.
            op.put("RoleKey", rights.contains(59) ? (rights.contains(58) ? "SERVICE" : "MANAGER")
                    : rights.contains(58) ? "SUPERVISOR" : rights.contains(57) ? "CASHIER" : "NONE");
            out.add(op);
            // Cleared after each emitted operator, so the rights of one never carry into the next.
            rights.clear();
        }
        return out;
    }

    static RecordList readList(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        return RecordUtils.toList(rows(c, sql, null, recordMapper(ids)));
    }

    // Konfig rows of PosPaymentForm (ParNazwa = id, ParWartosc packed by PaymentFormSql) as payment forms.
    static RecordCursor loadPaymentForms(DbConnection3 c, String sql, IdentifierFactory ids) throws DatabaseException {
        List<DataRecord> out = new ArrayList<DataRecord>();
        for (DataRecord r : rows(c, sql, null, null)) {
            out.add(paymentForm(r, ids));
        }
        return RecordUtils.toCursor(out);
    }

    static DataRecord loadPaymentForm(DbConnection3 c, String sql, IdentifierFactory ids, boolean close) throws DatabaseException {
        try {
            DataRecord r = row(c, sql, null, null);
            if (r == null) {
                throw new DatabaseException("Brak formy p\u0142atno\u015bci w bazie");
            }
            return paymentForm(r, ids);
        } finally {
            close(c, close);
        }
    }

    private static DataRecord paymentForm(DataRecord r, IdentifierFactory ids) {
        // parsePaymentFormValue must give at least four parts: change flag, type, name and service
        // name. Only "1" in the first part allows change. The id is the trimmed ParNazwa parsed as
        // an int, e.g. " 3" gives PaymentFormId 3, and a non-numeric name throws
        // NumberFormatException.
        String[] v = PaymentFormSql.parsePaymentFormValue(r.getString("ParWartosc"));
        DataMap form = new DataMap();
        form.put("PaymentFormId", ids.createIntIdentifier(Integer.parseInt(r.getString("ParNazwa").trim())));
        form.put("IsChangeAllowed", Boolean.valueOf("1".equals(v[0])));
        form.put("Type", Integer.valueOf(v[1]));
        form.put("Name", v[2]);
        form.put("PaymentServiceName", v[3]);
        form.put("IsDeleted", Boolean.FALSE);
        return form;
    }

    // Products: the rows of sql (a '?' takes the change time), prices from the schedule buffer.
    static RecordCursor openCursor(DbConnection3 c, String sql, IdentifierFactory ids, SchedulePriceBuffer prices)
            throws DatabaseException {
        return RecordUtils.toCursor(products(rows(c, sql, null, null), ids, prices));
    }

    static RecordCursor openCursor(DbConnection3 c, String sql, Timestamp changedSince, IdentifierFactory ids,
            SchedulePriceBuffer prices) throws DatabaseException {
        // changedSince is bound only when the text contains a '?', so one method serves full and
        // incremental reads; any '?' counts, even one inside a literal.
        List<QueryParam2> p = sql.indexOf('?') >= 0 ? DbConnectionFactory.params(changedSince) : null;
        return RecordUtils.toCursor(products(rows(c, sql, p, null), ids, prices));
    }

    /**
     * One product record per TTOWID of the rows of a product select (its KODDOD and TOWWARTOSC
     * rows joined in), with the fields productWrite reads back: the main code and the extra codes
     * (BarCodeId = KOLEJNOSC) under Barcodes, the category values under Categories, and the prices
     * of the schedule active now for the product when the buffer has one.
     */
    private static List<DataRecord> products(List<DataRecord> rows, IdentifierFactory ids, SchedulePriceBuffer prices) {
        List<DataRecord> out = new ArrayList<DataRecord>();
        // p is the record being built and current its TTOWID; the rows of one product must come
        // one after another, because every change of id starts a new record.
        DataMap p = null;
        int current = 0;
        // Keys already added to the current product: K plus KKOLEJNOSC for extra codes, W plus
        // WPARID for category values. The joins repeat each code once per category value and each
        // value once per code, and these keys drop the repeats.
        java.util.Set<Object> seen = new java.util.HashSet<Object>();
        for (DataRecord r : rows) {
            int id = toInt(r.getValue("TTOWID"));
            // Also true at the first row, while p is still null, so a product with id 0 still
            // starts its own record.
            if (p == null || current != id) {
                p = new DataMap();
                current = id;
                seen.clear();
                String opis4 = r.getValue("TOPIS4") == null ? "" : r.getValue("TOPIS4").toString();
                String code = r.getValue("TKOD") == null ? "" : r.getValue("TKOD").toString();
                // TOPIS4 carries markers: @QR and @WR set the two required flags, and @AR followed
                // by digits gives CustomerAge.
                int age = opis4.indexOf("@AR");
                p.put("ProductId", ids.createIntIdentifier(id));
                p.put("Name", r.getValue("TNAZWA"));
                p.put("ProductGroupId", ids.createIntIdentifier(toInt(r.getValue("TASID"))));
                p.put("UnitNameId", ids.createIntIdentifier(toInt(r.getValue("TJMID"))));
                p.put("VatRateId", ids.createIntIdentifier(toInt(r.getValue("TSTAWKA"))));
                // A product without POPAKID gets a null identifier as PackageId rather than the
                // identifier of 0.
                p.put("PackageId", r.getValue("POPAKID") == null ? ids.createNullIdentifier() : ids.createIntIdentifier(toInt(r.getValue("POPAKID"))));
                p.put("Type", Integer.valueOf(toInt(r.getValue("TTYPTOWARU"))));
                p.put("PKWIU", r.getValue("TINDEKS2") == null ? "" : r.getValue("TINDEKS2"));
                p.put("Price1Netto", decimal(r.getValue("TCENADET")));
                p.put("Price2Netto", decimal(r.getValue("TCENAHURT")));
                p.put("Price3Netto", decimal(r.getValue("TCENANOC")));
                p.put("Price4Netto", decimal(r.getValue("TCENADOD")));
                p.put("PricePurchase", decimal(r.getValue("TCENAEW")));
                // The schedule buffer is asked for the entry active at the current local time. A
                // result of -1, or a null buffer, keeps the Towar prices set just above.
                int now = prices == null ? -1 : prices.findActiveIndex(ids.createIntIdentifier(id), new java.util.Date());
                if (now >= 0) {
                    p.put("Price1Netto", prices.getRawPrice1(now));
                    p.put("Price2Netto", prices.getRawPrice2(now));
                    p.put("Price3Netto", prices.getRawPrice4(now));
                    p.put("Price4Netto", prices.getRawPrice3(now));
                }
                p.put("PriceModifyLevel", Integer.valueOf(toInt(r.getValue("TCENAOTWARTA"))));
                p.put("KitchenPrinterNumber", Integer.valueOf(toInt(r.getValue("NrDrukarki"))));
                // IsFuel only when TSledzPartii is exactly 2.
                p.put("IsFuel", Boolean.valueOf(toInt(r.getValue("TSledzPartii")) == 2));
                p.put("IsQuantityRequired", Boolean.valueOf(opis4.contains("@QR")));
                p.put("IsWeightRequired", Boolean.valueOf(opis4.contains("@WR")));
                // The digits right after @AR, up to the first non-digit, are taken: "x@AR18;y"
                // gives "18;y" after the marker and 18 after the replace. A marker with no digits
                // after it leaves "", and parseInt throws NumberFormatException.
                p.put("CustomerAge", Integer.valueOf(age < 0 ? 0 : Integer.parseInt(opis4.substring(age + 3).replaceAll("\\D.*", ""))));
                p.put("IsDeleted", Boolean.valueOf(toInt(r.getValue("TAKTYWNY")) == 0));
                p.put("Zmiana", r.getValue("TZMIANA"));
                p.put("DefaultBarcode", code);
                DataList barcodes = new DataList(ValueType.STRUCT);
                // The main code TKOD is the first barcode, with a null BarCodeId, TILEWZGRZEWCE as
                // its multiplier, price level 1 and no product name.
                barcodes.add(barcode(code, r.getValue("TILEWZGRZEWCE"), ids.createNullIdentifier(), null, null));
                p.put("Barcodes", barcodes);
                p.put("Categories", new DataList(ValueType.STRUCT));
                out.add(p);
            }
            // A null KKOD means the outer join found no extra code on this row. seen.add returns
            // false for a KOLEJNOSC already added, so repeats from the category join are skipped.
            if (r.getValue("KKOD") != null && seen.add("K" + r.getValue("KKOLEJNOSC"))) {
                p.getList("Barcodes").add(barcode(r.getValue("KKOD").toString(), r.getValue("KILEWKODZIE"),
                        ids.createIntIdentifier(toInt(r.getValue("KKOLEJNOSC"))), r.getValue("KPoziomCen"), r.getValue("KSkrot")));
            }
            // Same rule for category values: a null WPARID means no value on this row, and each
            // WPARID is added once, with Cat the parameter id and CatVal its value, both as
            // identifiers.
            if (r.getValue("WPARID") != null && seen.add("W" + r.getValue("WPARID"))) {
                DataMap value = new DataMap();
                value.put("Cat", ids.createIntIdentifier(toInt(r.getValue("WPARID"))));
                value.put("CatVal", ids.createIntIdentifier(toInt(r.getValue("WWARTOSC"))));
                p.getList("Categories").add(value);
            }
        }
        return out;
    }

    private static BigDecimal decimal(Object v) {
        // Goes through toString, so any numeric type the driver returns becomes an exact
        // BigDecimal of its printed form; null is zero.
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    private static DataMap barcode(String code, Object multiplier, ProductRef2 id, Object priceLevel, Object name) {
        DataMap b = new DataMap();
        b.put("code", code);
        // A missing multiplier means one unit per code, and a missing price level means level 1.
        b.put("Multiplier", multiplier == null ? BigDecimal.ONE : decimal(multiplier));
        b.put("BarCodeId", id);
        b.put("PriceLevel", Integer.valueOf(priceLevel == null ? 1 : toInt(priceLevel)));
        b.put("ProductName", name == null ? "" : name.toString());
        return b;
    }

    static RecordCursor openCursor(DbConnection3 c, String sql, Timestamp changedSince, IdentifierFactory ids)
            throws DatabaseException {
        // The same placeholder rule as the product variant, but the rows are mapped column by
        // column with recordMapper instead of being grouped into products.
        List<QueryParam2> p = sql.indexOf('?') >= 0 ? DbConnectionFactory.params(changedSince) : null;
        return RecordUtils.toCursor(rows(c, sql, p, recordMapper(ids)));
    }

    static RecordCursor queryProducts(DbConnection3 c, String sql, IdentifierFactory ids, SchedulePriceBuffer prices)
            throws DatabaseException {
        return openCursor(c, sql, ids, prices);
    }

    static DataRecord readProduct(DbConnection3 c, Integer productId, String sql, IdentifierFactory ids,
            SchedulePriceBuffer prices) throws DatabaseException {
        // productId is bound only when the text contains a '?'; the rows go through products, so a
        // query matching several products gives the first one built.
        List<QueryParam2> p = sql.indexOf('?') >= 0 ? DbConnectionFactory.params(productId) : null;
        List<DataRecord> r = products(rows(c, sql, p, null), ids, prices);
        if (r.isEmpty()) {
            throw new DatabaseException("Brak towaru w bazie: " + productId);
        }
        return r.get(0);
    }

    static RecordCursor readRecordsByDate(DbConnection3 c, String sql, DatePeriod date, QueryOptions mapper)
            throws DatabaseException {
        // date is bound only when the text contains a '?'; otherwise the statement runs without
        // parameters.
        return RecordUtils.toCursor(rows(c, sql, sql.indexOf('?') >= 0 ? DbConnectionFactory.params(date) : null, mapper));
    }

    // Customers with the given tax id / all customers.
    static DataRecord[] readByKey(DbConnection3 c, String taxId) throws DatabaseException {
        // The WHERE is appended to CustomerQueries.selectAllQuery, so that select must not end in
        // a WHERE or ORDER BY of its own.
        return rows(c, CustomerQueries.selectAllQuery() + " WHERE NIP = ?", DbConnectionFactory.params(taxId), null).toArray(new DataRecord[0]);
    }

    static DataRecord[] readAll(DbConnection3 c) throws DatabaseException {
        return rows(c, CustomerQueries.selectAllQuery(), null, null).toArray(new DataRecord[0]);
    }

    // Sets the retail price of the products of a table (Towar) to value.
    static void writeValue(DbConnection3 c, String table, Amount value) throws DatabaseException {
        // There is no WHERE, so every row of table gets the same CenaDet; table is written into
        // the SQL text as given, not bound.
        exec(c, "UPDATE " + table + " SET CenaDet = ?", DbConnectionFactory.params(value));
    }

    // Ids of the rows of sql (first column) as identifiers.
    static ProductRef2[] findRefs(DbConnection3 c, DataType type, String sql, List<?> params, IdentifierFactory ids)
            throws DatabaseException {
        List<ProductRef2> out = new ArrayList<ProductRef2>();
        for (DataRecord r : rows(c, sql, params, null)) {
            // The first field of each row is taken as the id, turned into an int by toInt; an
            // empty result gives an empty array.
            Object v = r.fieldIterator().next().getValue();
            out.add(ids.createIntIdentifier(toInt(v)));
        }
        return out.toArray(new ProductRef2[0]);
    }

    static ProductRef2[] searchRefs(DbConnection3 c, DataType type, String sql, List<?> params, IdentifierFactory ids)
            throws DatabaseException {
        return findRefs(c, type, sql, params, ids);
    }

    // ---------------------------------------------------------------------------------------------
    // Stock (IsTw) and prices (Towar)

    static void adjustStock(DbConnection3 c, String productId, String warehouseId, double delta, boolean close)
            throws DatabaseException {
        try {
            // BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 binds as 0.1
            // rather than its binary expansion. When no IsTw row exists for the product and
            // warehouse, one is inserted holding delta as the stock.
            BigDecimal d = BigDecimal.valueOf(delta);
            if (exec(c, "UPDATE IsTw SET StanMag = StanMag + ? WHERE TowId = ? AND MagId = ?",
                    DbConnectionFactory.params(d, Integer.valueOf(productId), Integer.valueOf(warehouseId))) == 0) {
                exec(c, "INSERT INTO IsTw (TowId, MagId, StanMag) VALUES (?, ?, ?)",
                        DbConnectionFactory.params(Integer.valueOf(productId), Integer.valueOf(warehouseId), d));
            }
        } finally {
            close(c, close);
        }
    }

    // The purchase (stock-keeping) price of a product.
    static Amount findPrice(DbConnection3 c, String productId, String warehouseId) throws DatabaseException {
        // A product without a row or without CenaEw gives AmountFactory.ZERO.
        Object v = scalar(c, "SELECT CenaEw FROM Towar WHERE TowId = ?", DbConnectionFactory.params(Integer.valueOf(productId)));
        return v == null ? AmountFactory.ZERO : AmountFactory.of(v);
    }

    static double findStock(DbConnection3 c, String productId) throws DatabaseException {
        // Stock is summed over every warehouse of the product; with no IsTw rows SUM yields NULL,
        // which reads as 0.0.
        Object v = scalar(c, "SELECT SUM(StanMag) FROM IsTw WHERE TowId = ?", DbConnectionFactory.params(Integer.valueOf(productId)));
        return v == null ? 0.0 : AmountFactory.of(v).doubleValue();
    }

    // Changes (delta) or sets the stock of a product in the register's warehouse; result, quantity.
    static DataRecord changeStock(DbConnection3 c, Integer productId, Amount quantity, int mode, boolean delta,
            String register) throws DatabaseException {
        // register is the controller's cashRegisterId, the till's warehouse (Kasa.MagId)
        Integer magId = Integer.valueOf(register);
        // With delta the quantity is added to the stored stock, without it the stock is
        // overwritten. In both cases a missing row is inserted holding quantity itself. Example:
        // stock 5 and quantity 2 give 7 with delta and 2 without.
        String sql = delta ? "UPDATE IsTw SET StanMag = StanMag + ? WHERE TowId = ? AND MagId = ?"
                : "UPDATE IsTw SET StanMag = ? WHERE TowId = ? AND MagId = ?";
        if (exec(c, sql, DbConnectionFactory.params(quantity, productId, magId)) == 0) {
            exec(c, "INSERT INTO IsTw (TowId, MagId, StanMag) VALUES (?, ?, ?)", DbConnectionFactory.params(productId, magId, quantity));
        }
        DataMap result = new DataMap();
        result.put("result", Boolean.TRUE);
        // The quantity returned is read back after the write, so it shows the stored stock rather
        // than the change requested.
        result.put("quantity", AmountFactory.of(scalar(c, "SELECT StanMag FROM IsTw WHERE TowId = ? AND MagId = ?",
                DbConnectionFactory.params(productId, magId))).toBigDecimal());
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Record writes

    /**
     * Runs sql with params; a record whose idField is empty gets the id the insert generated.
     * Returns a copy of the record.
     */
    static DataRecord writeRecord(DbConnection3 c, DataRecord rec, String sql, List<?> params, String idField,
            DataType type, String keyQuery, IdentifierFactory ids) throws DatabaseException {
        int key = exec(c, sql, params, keyQuery, null);
        DataMap out = RecordUtils.toMap(rec);
        // The key from exec is used only when the record had no id (field missing or a null
        // identifier), which is the insert case. On an update the record keeps its own id and the
        // returned count is ignored.
        if (idField != null && (!rec.hasValue(idField) || rec.getRef(idField).isNull())) {
            out.put(idField, ids.createIntIdentifier(key));
        }
        return out;
    }

    static DataRecord saveRecord(DbConnection3 c, DataRecord rec, String sql, List<?> params, String idField,
            DataType type, String keyQuery, IdentifierFactory ids) throws DatabaseException {
        return writeRecord(c, rec, sql, params, idField, type, keyQuery, ids);
    }

    static DataRecord executeLinked(DbConnection3 c, DataRecord rec, String sql, List<?> params, String idField,
            DataType type, String keyQuery, IdentifierFactory ids) throws DatabaseException {
        return writeRecord(c, rec, sql, params, idField, type, keyQuery, ids);
    }

    static DataRecord saveUnitName(DbConnection3 c, DataRecord rec, String sql, List<?> params, String keyQuery,
            IdentifierFactory ids) throws DatabaseException {
        return writeRecord(c, rec, sql, params, "UnitNameId", DataType.UNIT_NAME, keyQuery, ids);
    }

    // The VAT table is keyed by the rate itself (STAWKA): the saved rate's id is its value.
    static DataRecord saveVatRate(DbConnection3 c, DataRecord rec, String sql, List<?> params, String keyQuery,
            IdentifierFactory ids) throws DatabaseException {
        // idField is null, so writeRecord never sets an id. The id is then taken from Value, e.g.
        // Value 8 gives VatRateId 8, the same number vatMapper builds when reading.
        DataMap out = RecordUtils.toMap(writeRecord(c, rec, sql, params, null, DataType.VAT_RATE, keyQuery, ids));
        out.put("VatRateId", ids.createIntIdentifier(rec.getDecimal("Value").intValue()));
        return out;
    }

    /**
     * Konfig row of a payment form. A new form (no id bound) gets the next free number as ParNazwa
     * (placeholder 2).
     */
    static DataRecord savePaymentForm(DbConnection3 c, DataRecord rec, String sql, List<?> params, boolean withId,
            IdentifierFactory ids) throws DatabaseException {
        // params is copied, so adding the id parameter leaves the caller's list unchanged.
        List<Object> p = new ArrayList<Object>(params);
        DataMap out = RecordUtils.toMap(rec);
        if (!withId && rec.getRef("PaymentFormId").isNull()) {
            // The next free number is one more than the highest ParNazwa of the group, or 1 when
            // the group is empty: names 1, 2 and 5 give 6. A non-numeric name makes parseInt
            // throw.
            int next = 1;
            for (DataRecord r : rows(c, "SELECT ParNazwa FROM Konfig WHERE ParGrupa = 'PosPaymentForm'", null, null)) {
                next = Math.max(next, Integer.parseInt(r.getString("ParNazwa").trim()) + 1);
            }
            // Bound at position 2, so sql must have the id placeholder there.
            p.add(new SqlParam(ParamType.STRING, String.valueOf(next), 2));
            out.put("PaymentFormId", ids.createIntIdentifier(next));
        }
        exec(c, sql, p);
        return out;
    }

    /**
     * An operator (Uzytkownik) and its rights (Uprawnienie: UzId, Rodzaj). identSql finds other
     * operators with the same identifier or card code; then the save fails with identMessage.
     */
    static DataRecord saveOperator(DbConnection3 c, DataRecord rec, String sql, List<?> params, String rightsSql,
            ArrayList<ArrayList<SqlParam>> rights, String identSql, String identMessage, boolean withId, String keyQuery,
            IdentifierFactory ids) throws DatabaseException {
        // The clash check runs before any write, so a clash leaves the database untouched;
        // identSql is run without parameters and must carry its values in its text.
        if (identSql != null && !identSql.isEmpty() && row(c, identSql, null, null) != null) {
            throw new DatabaseException(identMessage);
        }
        DataRecord out = writeRecord(c, rec, sql, params, "OperatorId", DataType.OPERATOR, keyQuery, ids);
        Integer uzId = Integer.valueOf(ids.getIntValue(out.getRef("OperatorId")));
        // Rights are replaced, not merged: every row of the operator is deleted, then each list in
        // rights is run with the UzId added as parameter 1.
        exec(c, "DELETE FROM Uprawnienie WHERE UzId = ?", DbConnectionFactory.params(uzId));
        for (ArrayList<SqlParam> r : rights) {
            List<Object> p = new ArrayList<Object>(r);
            p.add(new SqlParam(ParamType.INTEGER, uzId, 1));
            exec(c, rightsSql, p);
        }
        return out;
    }

    // A category (Parametr) and its values (ParWartosc: ParId, Wartosc, KolejnoscListy, Tekst).
    static DataRecord writeCategory(DbConnection3 c, DataRecord rec, String sql, List<?> params, String deleteValuesSql,
            String insertValueSql, List<SqlParam> values, String keyQuery, IdentifierFactory ids) throws DatabaseException {
        // Values are written after the category row, so a new category already has its id. Each
        // value is bound as parId, index + 1, index and its text: the value at index 0 gets 1 and
        // 0.
        DataRecord out = writeRecord(c, rec, sql, params, "CategoryId", DataType.CATEGORY, keyQuery, ids);
        Integer parId = Integer.valueOf(ids.getIntValue(out.getRef("CategoryId")));
        // deleteValuesSql is run without parameters, so it must name the category in its text.
        if (deleteValuesSql != null && !deleteValuesSql.isEmpty()) {
            exec(c, deleteValuesSql, null);
        }
        for (SqlParam v : values) {
            exec(c, insertValueSql, DbConnectionFactory.params(parId, Integer.valueOf(v.getIndex() + 1), Integer.valueOf(v.getIndex()), v.getValue()));
        }
        return out;
    }

    /**
     * A product (Towar), its category values (TowWartosc) and extra barcodes (KodDod). Every code
     * must not be used by another active product.
     */
    static DataRecord saveProduct(DbConnection3 c, DataRecord rec, String sql, List<?> params, String deleteCategorySql,
            String insertCategorySql, List<SqlParam> categories, String deleteBarcodesSql, String updateBarcodeSql,
            List<SqlParam> updateBarcodes, String insertBarcodeSql, List<SqlParam> insertBarcodes, String duplicateSql,
            String duplicateExtraSql, ArrayList<String> codes, ArrayList<String> names, boolean withId, String keyQuery,
            IdentifierFactory ids, boolean update, boolean checkCodes) throws DatabaseException, ReadException {
        ProductRef2 id = rec.getRef("ProductId");
        Integer own = Integer.valueOf(id.isNull() ? 0 : ids.getIntValue(id));
        // own is 0 for a new product. Both duplicate queries get the code and own, so they can
        // leave out the product's own rows. Every code is checked before anything is written, and
        // the first clash throws ReadException.
        for (String code : codes) {
            if (code != null && !code.isEmpty() && (row(c, duplicateSql, DbConnectionFactory.params(code, own), null) != null
                    || row(c, duplicateExtraSql, DbConnectionFactory.params(code, own), null) != null)) {
                // a code read back for another product
                throw new ReadException("Kod " + code + " jest ju\u017c przypisany do innego towaru");
            }
        }
        DataRecord out = writeRecord(c, rec, sql, params, "ProductId", DataType.PRODUCT, keyQuery, ids);
        // towId is the new id after an insert or the record's own id after an update.
        Integer towId = Integer.valueOf(ids.getIntValue(out.getRef("ProductId")));
        if (deleteCategorySql != null && !deleteCategorySql.isEmpty()) {
            exec(c, deleteCategorySql, null);
        }
        for (SqlParam p : categories) {
            // Each category's value text is parsed as an int and bound after towId, with the
            // SqlParam's index third; a non-numeric value throws NumberFormatException.
            exec(c, insertCategorySql, DbConnectionFactory.params(towId, Integer.valueOf(p.getValue().toString()), Integer.valueOf(p.getIndex())));
        }
        if (deleteBarcodesSql != null && !deleteBarcodesSql.isEmpty()) {
            exec(c, deleteBarcodesSql, null);
        }
        for (SqlParam p : updateBarcodes) {
            // Existing extra codes are changed in place; getExtra1 fills both the third and the
            // last placeholder, the last after towId.
            exec(c, updateBarcodeSql, DbConnectionFactory.params(p.getValue(), Integer.valueOf(p.getIndex()), p.getExtra1(), p.getExtra3(),
                    p.getExtra4(), towId, p.getExtra1()));
        }
        // New extra codes get numbers from 1 in list order, bound second: the third code in the
        // list gets 3. The empty string fills the sixth placeholder.
        for (int i = 0; i < insertBarcodes.size(); i++) {
            SqlParam p = insertBarcodes.get(i);
            exec(c, insertBarcodeSql, DbConnectionFactory.params(towId, Integer.valueOf(i + 1), p.getValue(), p.getExtra1(), p.getExtra2(), "",
                    Integer.valueOf(p.getIndex())));
        }
        return out;
    }

    static DataRecord writeProductById(DbConnection3 c, ProductRef2 id, String sql, List<?> params) throws DatabaseException {
        // The returned record holds only the id passed in, whatever the statement changed.
        exec(c, sql, params);
        DataMap out = new DataMap();
        out.put("ProductId", id);
        return out;
    }

    // A record holding only the id of the row a statement removed or changed.
    private static DataRecord idRecord(String field, ProductRef2 id) {
        DataMap out = new DataMap();
        out.put(field, id);
        // IsDeleted is always TRUE here, also for callers such as updateOperator, whose statement
        // the existing comments describe as a deactivation.
        out.put("IsDeleted", Boolean.TRUE);
        return out;
    }

    // Deletes unless usageSql finds a row using it (then DatabaseException(inUseMessage)).
    static DataRecord updateUnitName(DbConnection3 c, ProductRef2 id, String usageSql, String deleteSql,
            String inUseMessage) throws DatabaseException {
        // The usage check runs first, so a unit still in use is not deleted; both statements carry
        // their values in their text.
        if (row(c, usageSql, null, null) != null) {
            throw new DatabaseException(inUseMessage);
        }
        exec(c, deleteSql, null);
        return idRecord("UnitNameId", id);
    }

    static DataRecord updateVatRate(DbConnection3 c, ProductRef2 id, String usageSql, String deleteSql,
            String inUseMessage) throws DatabaseException {
        if (row(c, usageSql, null, null) != null) {
            throw new DatabaseException(inUseMessage);
        }
        exec(c, deleteSql, null);
        return idRecord("VatRateId", id);
    }

    static DataRecord updatePaymentForm(DbConnection3 c, ProductRef2 id, String deleteSql) throws DatabaseException {
        exec(c, deleteSql, null);
        return idRecord("PaymentFormId", id);
    }

    // Deactivates an operator; with removeRights its rights rows go too.
    static DataRecord updateOperator(DbConnection3 c, ProductRef2 id, String sql, IdentifierFactory ids,
            boolean removeRights) throws DatabaseException {
        exec(c, sql, null);
        if (removeRights) {
            // sql carries its values in its text; only the rights delete binds the operator's id.
            exec(c, "DELETE FROM Uprawnienie WHERE UzId = ?", DbConnectionFactory.params(Integer.valueOf(ids.getIntValue(id))));
        }
        return idRecord("OperatorId", id);
    }

    static DataRecord deleteRecord(DbConnection3 c, ProductRef2 id, String deleteSql, String deleteDependentSql)
            throws DatabaseException {
        // Dependent rows go first, so the parent delete does not leave rows pointing at a missing
        // parent; the result uses CategoryId whatever was deleted.
        exec(c, deleteDependentSql, null);
        exec(c, deleteSql, null);
        return idRecord("CategoryId", id);
    }

    static DataRecord deleteById(DbConnection3 c, ProductRef2 id, String deleteSql, String idField) throws DatabaseException {
        exec(c, deleteSql, null);
        return idRecord(idField, id);
    }

    // Deletes unless linkedSql finds a row linked to it.
    static DataRecord deleteWithLinks(DbConnection3 c, ProductRef2 id, String idField, String deleteSql, String linkedSql,
            String linkedMessage) throws DatabaseException {
        if (row(c, linkedSql, null, null) != null) {
            throw new DatabaseException(linkedMessage);
        }
        exec(c, deleteSql, null);
        return idRecord(idField, id);
    }

    // A select gives its row (recordMapper); any other statement is run and gives the id record.
    static DataRecord executeForRef(DbConnection3 c, ProductRef2 id, String sql, List<?> params) throws DatabaseException {
        // The statement is chosen by its first word, case ignored. A SELECT returns its first row,
        // mapped with a new identifier factory, and an empty result is an error. Any other
        // statement is run and answered with an id record under "Id".
        if (sql.trim().toUpperCase().startsWith("SELECT")) {
            DataRecord r = row(c, sql, params, recordMapper(unnamed.IdentifierFactories.create()));
            if (r == null) {
                throw new DatabaseException("Brak rekordu w bazie");
            }
            return r;
        }
        exec(c, sql, params);
        return idRecord("Id", id);
    }

    static DataRecord executeForRef(DbConnection3 c, ProductRef2 id, String sql) throws DatabaseException {
        return executeForRef(c, id, sql, null);
    }

    static void executeForId(DbConnection3 c, String sql, Integer id) throws DatabaseException {
        exec(c, sql, DbConnectionFactory.params(id));
    }

    static Boolean executeFlags(DbConnection3 c, String sql) throws DatabaseException {
        exec(c, sql, null);
        return Boolean.TRUE;
    }

    static Boolean executeFlagsChecked(DbConnection3 c, String sql, List<?> params) throws DatabaseException {
        exec(c, sql, params);
        return Boolean.TRUE;
    }

    static Boolean executeFlagSet(DbConnection3 c, String sql1, String sql2, String sql3) throws DatabaseException {
        // The statements run in reverse order of the arguments: sql3, then sql2, then sql1.
        exec(c, sql3, null);
        exec(c, sql2, null);
        exec(c, sql1, null);
        return Boolean.TRUE;
    }

    // ---------------------------------------------------------------------------------------------
    // Change log (Zmiana) and sessions (Sesja, Konfig POSSesja)

    // Runs a statement; a '?' in it takes time.
    static boolean execute(DbConnection3 c, String sql, DatePeriod time) throws DatabaseException {
        // A '?' anywhere in the text binds time as the single parameter, and without one the
        // statement runs bare. The variant without a time passes DateUtils.now(), the local clock,
        // not currentTime.
        exec(c, sql, sql.indexOf('?') >= 0 ? DbConnectionFactory.params(time) : null);
        return true;
    }

    static boolean execute(DbConnection3 c, String sql) throws DatabaseException {
        return execute(c, sql, DateUtils.now());
    }

    static void executeUpdate(DbConnection3 c, String sql) throws DatabaseException {
        execute(c, sql);
    }

    static void executeChange(DbConnection3 c, String sql) throws DatabaseException {
        execute(c, sql);
    }

    static void executeChangeAt(DbConnection3 c, String sql, DatePeriod time) throws DatabaseException {
        execute(c, sql, time);
    }

    static void logChange(DbConnection3 c, String sql) throws DatabaseException {
        execute(c, sql);
    }

    static void logSessionChange(DbConnection3 c, String sql, DatePeriod time) throws DatabaseException {
        execute(c, sql, time);
    }

    static void writeChangeLog(DbConnection3 c, String sql, DatePeriod time) throws DatabaseException {
        execute(c, sql, time);
    }

    static void writeChangeLog(DbConnection3 c, String sql) throws DatabaseException {
        execute(c, sql);
    }

    static void writeChangeLogEntry(DbConnection3 c, String sql) throws DatabaseException {
        execute(c, sql);
    }

    static Integer insertReturningId(DbConnection3 c, String sql, String keyQuery) throws DatabaseException {
        // The result is what exec returns with keyQuery, taken as the generated id.
        return Integer.valueOf(exec(c, sql, null, keyQuery, null));
    }

    static Integer insertAndGetId(DbConnection3 c, String sql, String keyQuery) throws DatabaseException {
        return insertReturningId(c, sql, keyQuery);
    }

    static ProductRef2 insertRecord(DbConnection3 c, String sql, List<?> params, String keyQuery, IdentifierFactory ids)
            throws DatabaseException {
        return ids.createIntIdentifier(exec(c, sql, params, keyQuery, null));
    }

    // A session is active while its POSSesja entry exists.
    static boolean isSessionActive(DbConnection3 c, String sessionId) throws DatabaseException {
        return konfig(c, "POSSesja", sessionId) != null;
    }

    // Ends a session: its POSSesja entry is removed.
    static void closeShift(DbConnection3 c, ProductRef2 sessionId, String register, IdentifierFactory ids, boolean close)
            throws DatabaseException {
        try {
            // The POSSesja name is the session's int id as text: identifier 42 removes the row
            // named "42".
            deleteRegistryEntries(c, "POSSesja", String.valueOf(ids.getIntValue(sessionId)));
        } finally {
            close(c, close);
        }
    }

    // Makes sure MS SQL Server takes explicit ids in the table of mode (IDENTITY_INSERT ON/OFF).
    static void setScope(DbConnection3 c, FilterMode mode, String onOff, Integer pageSize) throws DatabaseException {
        // Only MS SQL Server uses IDENTITY_INSERT, so no statement runs for other database types.
        // ALL expands to every FilterMode, and modes without a table are skipped.
        if (c.getDbType() != DbType.MS_SQL_SERVER) {
            return;
        }
        for (FilterMode m : mode == FilterMode.ALL ? FilterMode.values() : new FilterMode[] {mode}) {
            if (m.getTable() != null) {
                exec(c, "SET IDENTITY_INSERT " + m.getTable() + " " + onOff, null);
            }
        }
    }

    // After explicit ids: IDENTITY_INSERT off, on PostgreSQL the sequence moves past the highest id.
    static void resetScope(DbConnection3 c, FilterMode mode, Integer pageSize) throws DatabaseException {
        // On PostgreSQL setval moves each table's sequence to its highest id, or 1 for an empty
        // table, so later inserts without an id do not reuse the explicit ones. Names are
        // lower-cased for pg_get_serial_sequence because unquoted identifiers are stored in lower
        // case.
        if (c.getDbType() == DbType.POSTGRESQL) {
            for (FilterMode m : mode == FilterMode.ALL ? FilterMode.values() : new FilterMode[] {mode}) {
                if (m.getTable() != null) {
                    scalar(c, "SELECT setval(pg_get_serial_sequence('" + m.getTable().toLowerCase() + "', '"
                            + m.getIdColumn().toLowerCase() + "'), (SELECT COALESCE(MAX(" + m.getIdColumn() + "), 1) FROM "
                            + m.getTable() + "))", null);
                }
            }
        } else {
            // Other types switch IDENTITY_INSERT off; setScope does nothing unless the database is
            // MS SQL Server.
            setScope(c, mode, "OFF", pageSize);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Shifts (Dok of type DocumentQueries.SHIFT_DOC_TYPE with its register in DokKasa)

    static ShiftRecord readShift(DbConnection3 c, Integer docId) throws DatabaseException {
        // The left joins keep the shift readable when its register link, register or operator is
        // missing; those fields then read as 0 or empty.
        DataRecord r = row(c, "SELECT Dok.TypDok, Dok.Opcja1, Dok.Opcja2, Dok.Opcja3, Dok.Data, Dok.Param3, DokKasa.KasaId, Kasa.Numer,"
                + " Kasa.Nazwa, Uzytkownik.Nazwisko FROM Dok LEFT JOIN DokKasa ON DokKasa.DokId = Dok.DokId"
                + " LEFT JOIN Kasa ON Kasa.KasaId = DokKasa.KasaId LEFT JOIN Uzytkownik ON Uzytkownik.UzId = Dok.UzId"
                + " WHERE Dok.DokId = ?", DbConnectionFactory.params(docId), null);
        if (r == null) {
            throw new DatabaseException("Brak zmiany w bazie: " + docId);
        }
        ShiftRecord s = new ShiftRecord();
        // Opcja1 to Opcja3 of Dok hold the mode, status and state of the shift.
        s.docType = toInt(r.getValue("TypDok"));
        s.mode = toInt(r.getValue("Opcja1"));
        s.status = toInt(r.getValue("Opcja2"));
        s.state = toInt(r.getValue("Opcja3"));
        // the register's KasaId, which the controller's schema name holds
        s.cashRegisterNo = toInt(r.getValue("KasaId"));
        // posNumber repeats the KasaId.
        s.posNumber = s.cashRegisterNo;
        s.posName = r.hasValue("Nazwa") ? r.getString("Nazwa") : "";
        // A shift without Data gets the current local time as its open date.
        s.openDate = r.hasValue("Data") ? DateUtils.fromDate(r.getValue("Data")) : DateUtils.now();
        s.openTime = toInt(r.getValue("Param3"));
        s.operatorName = r.hasValue("Nazwisko") ? r.getString("Nazwisko") : "";
        return s;
    }

    // As readShift; a shift that is gone (day closed and cleared) is a ProductLookupException.
    static ShiftRecord readShiftRecord(DbConnection3 c, Integer docId) throws DatabaseException, ProductLookupException {
        // Existence is checked first, so a missing shift gives ProductLookupException, which
        // callers can tell apart from readShift's DatabaseException.
        if (row(c, "SELECT DokId FROM Dok WHERE DokId = ?", DbConnectionFactory.params(docId), null) == null) {
            throw new ProductLookupException("Brak zmiany w bazie: " + docId);
        }
        return readShift(c, docId);
    }

    // The id of the first row of sql (the open shift of an operator); ProductLookupException when none.
    static ProductRef2 findShiftId(DbConnection3 c, String sql, List<?> params, boolean close, IdentifierFactory ids)
            throws DatabaseException, ProductLookupException {
        return lookupRef(c, sql, params, Boolean.valueOf(close), ids);
    }

    static ProductRef2 readCurrentShift(DbConnection3 c, String sql, List<?> params, boolean close, IdentifierFactory ids)
            throws DatabaseException, ProductLookupException {
        return findShiftId(c, sql, params, close, ids);
    }

    // The id of the first row of sql; ProductLookupException when there is none.
    static ProductRef2 lookupRef(DbConnection3 c, String sql, List<?> params, Boolean close, IdentifierFactory ids)
            throws DatabaseException, ProductLookupException {
        try {
            // close is unboxed in finally, so it must not be null. Any value from the first column
            // is made an int by toInt.
            Object v = scalar(c, sql, params);
            if (v == null) {
                throw new ProductLookupException("Brak rekordu w bazie");
            }
            return ids.createIntIdentifier(toInt(v));
        } finally {
            close(c, close.booleanValue());
        }
    }

    static ProductRef2 findShiftRef(DbConnection3 c, String sql, List<?> params, boolean close, IdentifierFactory ids)
            throws DatabaseException, ProductLookupException {
        return lookupRef(c, sql, params, Boolean.valueOf(close), ids);
    }

    static ProductRef2 readRef(DbConnection3 c, String sql, List<?> params, Boolean close, IdentifierFactory ids)
            throws DatabaseException, ProductLookupException {
        return lookupRef(c, sql, params, close, ids);
    }

    // The kind (TypDok) of a document.
    static DocKind readKind(DbConnection3 c, Integer docId) throws DatabaseException {
        // A missing document or a NULL TypDok gives code 0.
        return new DocKind(toInt(scalar(c, "SELECT TypDok FROM Dok WHERE DokId = ?", DbConnectionFactory.params(docId))));
    }

    /**
     * Holds only the TypDok number read by readKind.
     */
    static final class DocKind {
        final int code;

        DocKind(int code) {
            this.code = code;
        }
    }

    // Closes a shift at time: its status becomes closePos (see DocumentQueries.LOGGED_IN); the closing number is its text.
    static void closeShift(DbConnection3 c, Integer shiftId, int closePos, String number, int printState, DatePeriod time)
            throws DatabaseException {
        // Param4 stores the closing time of day in seconds, the encoding hourOf reads: 12:34:56
        // gives 45296. The closing number is stored as a document text through CarDataWriter after
        // the header update.
        exec(c, "UPDATE Dok SET Opcja2 = ?, Opcja4 = ?, DataPom = ?, Param4 = ? WHERE DokId = ?",
                DbConnectionFactory.params(Integer.valueOf(closePos), Integer.valueOf(printState), time,
                        Integer.valueOf(time.getHour() * 3600 + time.getMinute() * 60 + time.getSecond()), shiftId));
        CarDataWriter.write(c, shiftId.intValue(), DocumentQueries.CLOSING_NUMBER_KIND, number, false);
    }

    // The day counter (KolejnyWDniu) of the last document of that day.
    static int nextDailyCounter(DbConnection3 c, DatePeriod day, boolean close) throws DatabaseException {
        try {
            // The day is the half-open range from its midnight to the next one, 86400000 ms later,
            // so a document at exactly midnight counts for the later day. The result is the
            // highest counter already used, not that plus one, and 0 when the day has no
            // documents.
            return toInt(scalar(c, "SELECT MAX(KolejnyWDniu) FROM Dok WHERE Data >= ? AND Data < ?",
                    DbConnectionFactory.params(day.dateOnly(), DateUtils.fromMillis(day.dateOnly().getTime() + 86400000L))));
        } catch (DateException e) {
            throw error(e);
        } finally {
            close(c, close);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Documents from numbered fields (ListItem, see DocumentQueries.HEADER_FIELDS)

    static ArrayList<ListItem> readHeaderFields(DbConnection3 c, String sql, Integer docId) throws DatabaseException {
        // A missing document gives an empty list rather than null.
        DataRecord r = row(c, sql, DbConnectionFactory.params(docId), null);
        ArrayList<ListItem> out = new ArrayList<ListItem>();
        if (r != null) {
            out.addAll(toFields(r, DocumentQueries.HEADER_FIELDS));
        }
        return out;
    }

    // The lines of a document, each a list of fields.
    static ArrayList<ArrayList<ListItem>> readItemFields(DbConnection3 c, String sql, Integer docId) throws DatabaseException {
        ArrayList<ArrayList<ListItem>> out = new ArrayList<ArrayList<ListItem>>();
        for (DataRecord r : rows(c, sql, DbConnectionFactory.params(docId), null)) {
            out.add(toFields(r, DocumentQueries.ITEM_FIELDS));
        }
        return out;
    }

    static ArrayList<ListItem> loadRows(DbConnection3 c, String sql, Integer docId) throws DatabaseException {
        return readHeaderFields(c, sql, docId);
    }

    static ArrayList<ArrayList<ListItem>> loadLinkedRows(DbConnection3 c, String sql, Integer docId) throws DatabaseException {
        return readItemFields(c, sql, docId);
    }

    /**
     * Each column present in the row becomes a ListItem numbered by its place in columns, so the
     * numbers stay the same when some columns are absent; null entries keep their place. Plain
     * Dates become Timestamps and BigDecimals become amounts.
     */
    private static ArrayList<ListItem> toFields(DataRecord r, String[] columns) {
        ArrayList<ListItem> out = new ArrayList<ListItem>();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] != null && r.hasField(columns[i])) {
                Object v = r.getValue(columns[i]);
                if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
                    v = new Timestamp(((java.util.Date) v).getTime());
                } else if (v instanceof BigDecimal) {
                    v = AmountFactory.of(v);
                }
                out.add(new ListItem(i, columns[i], v));
            }
        }
        return out;
    }

    static ArrayList concat(ArrayList a, ArrayList b) {
        // Returns a new list; neither argument is changed.
        ArrayList out = new ArrayList(a);
        out.addAll(b);
        return out;
    }

    // The fields of a with those of b put over them (same number).
    static ArrayList<ListItem> mergeFields(ArrayList<ListItem> a, ArrayList<ListItem> b) {
        // Items of a are copied, so setting values leaves a's items unchanged. An item of b with a
        // new number is added as is. Example: a {1:x, 2:y} and b {2:z, 3:w} give {1:x, 2:z, 3:w}.
        ArrayList<ListItem> out = new ArrayList<ListItem>();
        for (ListItem f : a) {
            out.add(new ListItem(f.getId(), f.getColumn(), f.getValue()));
        }
        for (ListItem f : b) {
            boolean found = false;
            for (ListItem o : out) {
                // Every item with that number is updated, not just the first.
                if (o.getId() == f.getId()) {
                    o.setValue(f.getValue());
                    found = true;
                }
            }
            if (!found) {
                out.add(f);
            }
        }
        return out;
    }

    // INSERT of the fields into table; returns the generated id.
    static int insertFields(DbConnection3 c, String table, List<?> fields, Integer docId, String keyQuery)
            throws DatabaseException {
        // Entries that are not ListItem are skipped. Column names go into the SQL text and values
        // are bound in list order: items UzId=5 and Data=t give INSERT INTO table (UzId, Data)
        // VALUES (?, ?) bound as 5 and t.
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (Object o : fields) {
            if (o instanceof ListItem) {
                ListItem f = (ListItem) o;
                cols.append(cols.length() == 0 ? "" : ", ").append(f.getColumn());
                marks.append(marks.length() == 0 ? "?" : ", ?");
                values.add(f.getValue() == DocumentQueries.DOC_ID ? docId : f.getValue());
            }
        }
        List<Object> p = new ArrayList<Object>();
        for (Object v : values) {
            p.add(DbConnectionFactory.param(p.size() + 1, v));
        }
        // The values already had DOC_ID replaced in the loop above; docId is passed again only for
        // bind.
        return exec(c, "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", p, keyQuery, docId);
    }

    // Links a document to the register whose KasaId posNumber is (the controller's schema name) (DokKasa).
    static void linkRegister(DbConnection3 c, int docId, String posNumber) throws DatabaseException {
        // posNumber is the KasaId as text and is parsed here, so non-numeric text throws
        // NumberFormatException before the insert.
        exec(c, "INSERT INTO DokKasa (DokId, KasaId) VALUES (?, ?)",
                DbConnectionFactory.params(Integer.valueOf(docId), Integer.valueOf(posNumber)));
    }

    /**
     * A document from header fields and line field lists; operatorId fills UzId when the header has
     * none. Returns the new DokId.
     */
    static Integer insertDocument(DbConnection3 c, Integer operatorId, String table, ArrayList header, boolean closed,
            String itemTable, ArrayList items, String posNumber, String keyQuery) throws DatabaseException {
        // The header is copied, so adding UzId leaves the caller's list unchanged; an existing
        // UzId field is recognised whatever its case.
        ArrayList<ListItem> h = new ArrayList<ListItem>(header);
        boolean hasOperator = false;
        for (ListItem f : h) {
            hasOperator |= "UzId".equalsIgnoreCase(f.getColumn());
        }
        if (!hasOperator && operatorId != null) {
            h.add(new ListItem(DocumentQueries.fieldId("UzId"), "UzId", operatorId));
        }
        // The header goes in first, because its generated id is needed by every line and by the
        // DokKasa link.
        int docId = insertFields(c, table, h, null, keyQuery);
        for (Object line : items) {
            // Entries that are not lists are skipped. Each line is copied and gets DokId added
            // with number 0, and any DOC_ID marker in it also resolves to the new id.
            if (line instanceof List) {
                List<ListItem> l = new ArrayList<ListItem>((List<ListItem>) line);
                l.add(new ListItem(0, "DokId", Integer.valueOf(docId)));
                insertFields(c, itemTable, l, Integer.valueOf(docId), null);
            }
        }
        linkRegister(c, docId, posNumber);
        return Integer.valueOf(docId);
    }

    static Integer writeDocument(DbConnection3 c, Integer operatorId, String table, ArrayList header, boolean check,
            String itemTable, ArrayList items, String posNumber, String keyQuery) throws DatabaseException {
        return insertDocument(c, operatorId, table, header, check, itemTable, items, posNumber, keyQuery);
    }

    static Integer insertTransferDocument(DbConnection3 c, Integer operatorId, String table, ArrayList fields,
            String posNumber, String keyQuery) throws DatabaseException {
        // The empty item list makes insertDocument write only the header and the register link.
        return insertDocument(c, operatorId, table, fields, false, table, new ArrayList(), posNumber, keyQuery);
    }

    // A document record: header, value rows (extraTable) and lines; gives the record with DocId.
    static DataRecord insertDocumentRecord(DbConnection3 c, DataRecord doc, String table, ArrayList header,
            String extraTable, ArrayList values, String itemTable, ArrayList items, String posNumber, String keyQuery,
            IdentifierFactory ids) throws DatabaseException {
        Integer docId = insertDocument(c, null, table, header, false, itemTable, items, posNumber, keyQuery);
        // Value rows are written after the lines and the register link, with DOC_ID markers
        // resolved to the new id.
        for (Object v : values) {
            if (v instanceof List) {
                insertFields(c, extraTable, (List<?>) v, docId, null);
            }
        }
        DataMap out = RecordUtils.toMap(doc);
        out.put("DocId", ids.createIntIdentifier(docId.intValue()));
        return out;
    }

    // A document from header fields, line fields (into itemTable) and extra fields (into extraTable), as insertDocumentRecord.
    static DataRecord writeRecord(DbConnection3 c, DataRecord doc, String table, ArrayList header, String extraTable,
            ArrayList items, String itemTable, ArrayList extra, String posNumber, String keyQuery, IdentifierFactory ids)
            throws DatabaseException {
        return insertDocumentRecord(c, doc, table, header, extraTable, extra, itemTable, items, posNumber, keyQuery, ids);
    }

    // ---------------------------------------------------------------------------------------------
    // Documents from statements with SqlParam lists (DocumentQueries)

    // Runs stmt once for a flat parameter list, or once per list of a list of lists.
    static void execAll(DbConnection3 c, String stmt, List<?> params, Integer docId) throws DatabaseException {
        // Nothing runs for a null or empty statement or a null or empty list. When the first
        // element is itself a List, every element is taken as a parameter list and run once, so a
        // batch of lines is one call.
        if (stmt == null || stmt.isEmpty() || params == null) {
            return;
        }
        if (!params.isEmpty() && params.get(0) instanceof List) {
            for (Object p : params) {
                exec(c, stmt, (List<?>) p, null, docId);
            }
        } else if (!params.isEmpty()) {
            exec(c, stmt, params, null, docId);
        }
    }

    // Header insert (new DokId) or update (the record's DocId).
    private static Integer writeHeader(DbConnection3 c, DataRecord doc, String stmt, List<?> params, String keyQuery,
            IdentifierFactory ids) throws DatabaseException {
        // An update is chosen when the record has a non-null DocId. The existing id is then both
        // the returned id and the DOC_ID value for the header's WHERE, and exec's result is
        // ignored.
        boolean update = doc != null && doc.hasValue("DocId") && !doc.getRef("DocId").isNull();
        Integer existing = update ? Integer.valueOf(ids.getIntValue(doc.getRef("DocId"))) : null;
        int key = exec(c, stmt, params, keyQuery, existing);
        return update ? existing : Integer.valueOf(key);
    }

    private static DataRecord withDocId(DataRecord doc, Integer docId, IdentifierFactory ids) {
        // A null doc gives a record holding only DocId.
        DataMap out = doc == null ? new DataMap() : RecordUtils.toMap(doc);
        out.put("DocId", ids.createIntIdentifier(docId.intValue()));
        return out;
    }

    static DataRecord saveCashTransfer(DbConnection3 c, DataRecord rec, String headerSql, List<?> headerParams,
            String positionSql, List<?> positionParams, String paymentSql, List<?> paymentParams, String posNumber,
            String keyQuery, IdentifierFactory ids) throws DatabaseException {
        // The header goes first for its generated id. The positions and payments are bound to that
        // id, then the register link is written.
        Integer docId = Integer.valueOf(exec(c, headerSql, headerParams, keyQuery, null));
        execAll(c, positionSql, positionParams, docId);
        execAll(c, paymentSql, paymentParams, docId);
        linkRegister(c, docId.intValue(), posNumber);
        return withDocId(rec, docId, ids);
    }

    // A fiscal report document with its VAT rows; gives the new DokId as text.
    static String saveFiscalReport(DbConnection3 c, String sql, List<?> params, String detailSql, List<?> detailParams,
            String posNumber, String keyQuery) throws DatabaseException {
        Integer docId = Integer.valueOf(exec(c, sql, params, keyQuery, null));
        execAll(c, detailSql, detailParams, docId);
        linkRegister(c, docId.intValue(), posNumber);
        return docId.toString();
    }

    /**
     * A sales document: header (insert, or update of an existing DocId), lines (insert), line
     * details, VAT summary, texts and links; gives the record with DocId.
     */
    static DataRecord writeDocument(DbConnection3 c, boolean invoice, boolean onHold, boolean wasRead, DataRecord doc,
            String headerStmt, List<?> headerParams, String itemInsert, String itemUpdate, List<?> itemParams,
            String detailStmt, List<?> detailParams, String summaryStmt, List<?> summaryParams, String attrStmt1,
            List<?> attrParams1, String linkStmt, List<?> linkParams, String attrStmt2, List<?> attrParams2,
            String attrStmt3, List<?> attrParams3, String attrStmt4, List<?> attrParams4, String posNumber,
            String register, boolean forced, String keyQuery, IdentifierFactory ids, Object context)
            throws DatabaseException {
        Integer docId = writeHeader(c, doc, headerStmt, headerParams, keyQuery, ids);
        // doc must not be null here. For an existing document its lines, details and texts are
        // deleted, so the statements below write them anew rather than adding to them.
        boolean isNew = !(doc.hasValue("DocId") && !doc.getRef("DocId").isNull());
        if (!isNew) {
            exec(c, "DELETE FROM PozDok WHERE DokId = ?", DbConnectionFactory.params(docId));
            exec(c, "DELETE FROM RozbicieDok WHERE DokId = ?", DbConnectionFactory.params(docId));
            exec(c, "DELETE FROM TekstDok WHERE DokId = ?", DbConnectionFactory.params(docId));
        }
        // The customer link is written only for a new document, so a rewrite does not touch
        // DokKontr.
        if (isNew && doc.hasValue("CustomerId") && !doc.getRef("CustomerId").isNull()) {
            // the document's customer, as the readers take it (DokKontr.KontrId)
            exec(c, "INSERT INTO DokKontr (DokId, KontrId) VALUES (?, ?)",
                    DbConnectionFactory.params(docId, Integer.valueOf(ids.getIntValue(doc.getRef("CustomerId")))));
        }
        // All eight statement groups run with the same docId; execAll skips any group whose
        // statement or parameters are null or empty.
        execAll(c, itemInsert, itemParams, docId);
        execAll(c, detailStmt, detailParams, docId);
        execAll(c, summaryStmt, summaryParams, docId);
        execAll(c, attrStmt1, attrParams1, docId);
        execAll(c, linkStmt, linkParams, docId);
        execAll(c, attrStmt2, attrParams2, docId);
        execAll(c, attrStmt3, attrParams3, docId);
        execAll(c, attrStmt4, attrParams4, docId);
        // A rewritten document keeps its DokKasa row; only a new one is linked.
        if (isNew) {
            linkRegister(c, docId.intValue(), posNumber);
        }
        return withDocId(doc, docId, ids);
    }

    // Rewrites a document: header, then its lines and line details anew. A stored document keeps its kind and
    // state (TypDok, Aktywny, Opcja2), which the header fields of the rewrite do not carry.
    static void writeDeletedItems(DbConnection3 c, boolean isNew, DataRecord doc, String headerStmt, List<?> headerParams,
            String itemInsert, List<?> itemParams, String detailStmt, List<?> detailParams, String posNumber,
            String register, boolean forced, String keyQuery, IdentifierFactory ids, Object context)
            throws DatabaseException {
        // The kind and state are read before the header is rewritten and put back right after it.
        DataRecord kept = isNew ? null : row(c, "SELECT TypDok, Aktywny, Opcja2 FROM Dok WHERE DokId = ?",
                DbConnectionFactory.params(Integer.valueOf(ids.getIntValue(doc.getRef("DocId")))), null);
        Integer docId = writeHeader(c, isNew ? null : doc, headerStmt, headerParams, keyQuery, ids);
        if (kept != null) {
            exec(c, "UPDATE Dok SET TypDok = ?, Aktywny = ?, Opcja2 = ? WHERE DokId = ?", DbConnectionFactory.params(
                    kept.getValue("TypDok"), kept.getValue("Aktywny"), kept.getValue("Opcja2"), docId));
        }
        exec(c, "DELETE FROM PozDok WHERE DokId = ?", DbConnectionFactory.params(docId));
        // Only texts of the two line kinds are removed, so other texts of the document stay.
        exec(c, "DELETE FROM TekstDok WHERE DokId = ? AND Znaczenie IN (?, ?)", DbConnectionFactory.params(docId,
                Integer.valueOf(DocumentQueries.ITEM_TEXT_KIND), Integer.valueOf(DocumentQueries.ITEM_SOURCE_KIND)));
        execAll(c, itemInsert, itemParams, docId);
        execAll(c, detailStmt, detailParams, docId);
        if (isNew) {
            linkRegister(c, docId.intValue(), posNumber);
        }
    }

    // Updates a document header with values; gives the values as text for the change log.
    static String buildSaveSql(DbConnection3 c, Integer docId, String sql, List<?> values) throws DatabaseException {
        // The values are rendered comma-separated, with DOC_ID shown as the document id: DOC_ID, 5
        // and "x" for document 12 give "12,5,x". A null value is rendered as the word null.
        exec(c, sql, values, null, docId);
        StringBuilder text = new StringBuilder();
        for (Object v : values) {
            Object x = v instanceof SqlParam ? ((SqlParam) v).getValue() : v;
            text.append(text.length() == 0 ? "" : ",").append(x == DocumentQueries.DOC_ID ? docId : x);
        }
        return text.toString();
    }

    // Text of a document written at the start of its processing.
    // Activates a held document (status 1, direction flag, as the header of an active one) and keeps its text.
    static void insertDocumentEntry(DbConnection3 c, Integer docId, String info, String register, DatePeriod date,
            boolean forced, int flag, String keyQuery) throws DatabaseException {
        exec(c, "UPDATE Dok SET Aktywny = 1, Opcja1 = ?, Opcja2 = 1 WHERE DokId = ?", DbConnectionFactory.params(Integer.valueOf(flag), docId));
        CarDataWriter.write(c, docId.intValue(), DocumentQueries.BEGIN_INFO_KIND, info, false);
    }

    // ---------------------------------------------------------------------------------------------
    // Events for the printing station (Zmiana rows: Akcja = EVENT_ACTION + flag)

    static final int EVENT_ACTION = 900;

    static void postEvent(DbConnection3 c, ProductRef2 docId, String posNumber, PositionFlag flag, DataRecord data,
            IdentifierFactory ids) throws DatabaseException {
        // The text is the flag's name followed by ;name=value for each field of data: for a flag
        // named F and a field Total of 10 it is "F;Total=10".
        StringBuilder text = new StringBuilder(flag.name());
        if (data != null) {
            for (Iterator<DocumentField> it = data.fieldIterator(); it.hasNext();) {
                DocumentField f = it.next();
                text.append(';').append(f.getName()).append('=').append(f.getValue());
            }
        }
        // Texts longer than 4000 characters lose their tail.
        String t = text.length() > 4000 ? text.substring(0, 4000) : text.toString();
        // Akcja is EVENT_ACTION plus the flag's ordinal, e.g. 902 for the third constant, so
        // reordering PositionFlag changes the stored codes; Tabela also comes from an ordinal. A
        // null docId or null identifier is stored as 0, and SklepId takes the register number.
        exec(c, "INSERT INTO Zmiana (Czas, Akcja, Tabela, TabId, Tekst, SklepId) VALUES (?, ?, ?, ?, ?, ?)",
                DbConnectionFactory.params(DateUtils.now(), Integer.valueOf(EVENT_ACTION + flag.ordinal()),
                        Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
                        Integer.valueOf(docId == null || docId.isNull() ? 0 : ids.getIntValue(docId)), t,
                        Integer.valueOf(posNumber)));
    }

    static void sendSyncEvent(DbConnection3 c, ProductRef2 docId, String posNumber, PositionFlag flag, DataRecord data,
            IdentifierFactory ids) throws DatabaseException {
        postEvent(c, docId, posNumber, flag, data, ids);
    }

    static void queuePrint(DbConnection3 c, ProductRef2 docId, String posNumber, PositionFlag flag, DataRecord data,
            IdentifierFactory ids) throws DatabaseException {
        postEvent(c, docId, posNumber, flag, data, ids);
    }

    static void saveDocumentPositions(DbConnection3 c, ProductRef2 docId, String posNumber, PositionFlag flag,
            DataRecord data, IdentifierFactory ids) throws DatabaseException {
        postEvent(c, docId, posNumber, flag, data, ids);
    }

    static void linkPrint(DbConnection3 c, ProductRef2 docId, String posNumber, PositionFlag flag, DataRecord data,
            IdentifierFactory ids) throws DatabaseException {
        postEvent(c, docId, posNumber, flag, data, ids);
    }

    // Links a printed document to the shift document it belongs to (Zaleznosc).
    static void linkPrint(DbConnection3 c, ProductRef2 shiftId, ProductRef2 docId, Boolean commit, String posNumber,
            IdentifierFactory ids) throws DatabaseException {
        // The printed document is stored as DokId and the shift as its PoprzedniDokId.
        exec(c, "INSERT INTO Zaleznosc (DokId, PoprzedniDokId) VALUES (?, ?)",
                DbConnectionFactory.params(Integer.valueOf(ids.getIntValue(docId)), Integer.valueOf(ids.getIntValue(shiftId))));
    }

    // ---------------------------------------------------------------------------------------------
    // Document numbering: in Konfig, group = numbering group of the document kind (DocumentQueries),
    // name = its key; the counter under the key, the number format under key + FORMAT_SUFFIX.

    private static String format(DbConnection3 c, String group, String name, String def) throws DatabaseException {
        // An empty stored format counts as missing, unlike in readConfig, so def applies to both.
        String v = konfig(c, group, name);
        return v == null || v.isEmpty() ? def : v;
    }

    private static int counter(DbConnection3 c, String group, String name) throws DatabaseException {
        String v = konfig(c, group, name);
        // A missing or blank counter is 0, and surrounding spaces are trimmed; any other
        // non-numeric text makes parseInt throw.
        return v == null || v.trim().isEmpty() ? 0 : Integer.parseInt(v.trim());
    }

    // Counter + 1, stored back.
    private static int next(DbConnection3 c, String group, String name) throws DatabaseException {
        // Read, add one, write back: a stored 41 gives and stores 42, and a missing key gives 1
        // and creates the row.
        int n = counter(c, group, name) + 1;
        setKonfig(c, group, name, String.valueOf(n));
        return n;
    }

    static String loadNumberFormat(DbConnection3 c, String sql, String group, String key, boolean fullTax, String suffix)
            throws DatabaseException {
        // The format is looked up under key + suffix, with DocumentQueries.DEFAULT_MASK when it is
        // missing or empty.
        return format(c, group, key + suffix, DocumentQueries.DEFAULT_MASK);
    }

    static String loadRegisterNumberFormat(DbConnection3 c, String sql, String group, String key, boolean fullTax,
            String suffix, int register) throws DatabaseException {
        return loadNumberFormat(c, sql, group, key, fullTax, suffix);
    }

    static String readNumberFormat(DbConnection3 c, String group, String suffix, String key, boolean fullTax, String def)
            throws DatabaseException {
        return format(c, group, key + suffix, def);
    }

    static String readPosNumberFormat(DbConnection3 c, String group, String suffix, String key, boolean fullTax,
            String def, int register) throws DatabaseException {
        return format(c, group, key + suffix, def);
    }

    static String readStationNumberFormat(DbConnection3 c, String group, String suffix, String key, boolean fullTax,
            String def, int register) throws DatabaseException {
        return format(c, group, key + suffix, def);
    }

    static String readNumberPattern(DbConnection3 c, String group, String suffix, String key, boolean fullTax, String def)
            throws DatabaseException {
        return format(c, group, key + suffix, def);
    }

    static String readTemporaryNumberPattern(DbConnection3 c, String group, String suffix, String key, boolean fullTax,
            String def, int register) throws DatabaseException {
        return format(c, group, key + suffix, def);
    }

    static String readNumberMask(DbConnection3 c, String sql, String group, String key, boolean fullTax, String def)
            throws DatabaseException {
        // Always uses DocumentQueries.FORMAT_SUFFIX, where the readNumberFormat family takes the
        // suffix from the caller.
        return format(c, group, key + DocumentQueries.FORMAT_SUFFIX, def);
    }

    static String readRegisterNumberMask(DbConnection3 c, String sql, String group, String key, boolean fullTax,
            String def, int register) throws DatabaseException {
        return readNumberMask(c, sql, group, key, fullTax, def);
    }

    static int nextCounter(DbConnection3 c, String sql, String group, String key, String column) throws DatabaseException {
        // The counter is kept under key alone, beside the format stored under key + suffix.
        return next(c, group, key);
    }

    static int nextCounter(DbConnection3 c, String sql, String group, String key, int type) throws DatabaseException {
        return next(c, group, key);
    }

    static int nextRegisterCounter(DbConnection3 c, String sql, String group, String key, String column, int register)
            throws DatabaseException {
        return next(c, group, key);
    }

    static int nextRegisterCounter(DbConnection3 c, String sql, String group, String key, int type, int register)
            throws DatabaseException {
        return next(c, group, key);
    }

    static int nextNumber(DbConnection3 c, String group, String suffix, String key, String param) throws DatabaseException {
        return next(c, group, key);
    }

    static int nextStationNumber(DbConnection3 c, String group, String suffix, String key, String param, int register)
            throws DatabaseException {
        return next(c, group, key);
    }

    // The counter of a new document: the last number given + 1, stored back.
    static int readCounter(DbConnection3 c, String group, String suffix, String key, String extra) throws DatabaseException {
        // extra is appended to the key, so each extra value keeps its own counter: key "Par" with
        // extra "_2" counts under "Par_2", separate from "Par".
        return next(c, group, key + extra);
    }

    static int readPosCounter(DbConnection3 c, String group, String suffix, String key, String extra, int register)
            throws DatabaseException {
        return next(c, group, key + extra);
    }

    static int readTemporaryCounter(DbConnection3 c, String group, String suffix, String key, String extra, int register)
            throws DatabaseException {
        return next(c, group, key + extra);
    }
}
