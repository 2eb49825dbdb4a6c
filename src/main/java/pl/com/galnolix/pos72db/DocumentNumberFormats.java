/*
 * Reads and writes entries of a config table keyed by ParamGroup and Name, and copies number
 * formats and document counters from one connection to another. Almost every path goes through the
 * private find, which selects only the Value column for one group and name. params and valueParams
 * bind the group, name and value as named parameters, while the table name is concatenated into
 * the SQL. insertParam and updateParam always pass false where deleteParam passes its close flag.
 * The public wrappers close the connection in a finally block only when asked, so it is released
 * even when a query throws.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;

/**
 * Configuration entries (Name, ParamGroup, Value) of a config table (Config), e.g. the document
 * number formats in group "DocFormatNumber". The table name is one of the code's constants.
 */
public final class DocumentNumberFormats {
    /** The Config group of the document number formats. */
    static final String FORMAT_GROUP = "DocFormatNumber";
    /** The Config group of the document description lines. */
    static final String DESCRIPTION_GROUP = "PosOpisDok";

    private DocumentNumberFormats() {
    }

    /** The value of the entry; "" when there is none. */
    public static String getConfigValue(DbConnection3 conn, String table, String group, String name, boolean close)
            throws DbException {
        DataRecord r = find(conn, table, group, name, close);
        Object v = r == null ? null : RowEntity.valueOf(r, "Value");
        // A missing entry and a stored NULL both give an empty string, so a caller cannot tell
        // them apart.
        return v == null ? "" : v.toString();
    }

    /** The value of the entry; DbException when there is none. */
    public static String read(DbConnection3 conn, String table, String group, String name, boolean close)
            throws DbException, RecordException {
        DataRecord r = find(conn, table, group, name, close);
        if (r == null) {
            // The message joins group and name with a slash, so the missing entry can be
            // identified from the exception.
            throw new DbException("Brak wpisu konfiguracji " + group + "/" + name);
        }
        return r.getString("Value");
    }

    /** Stores the value: updates the entry, or adds it. */
    public static void write(DbConnection3 conn, String table, String group, String name, String value) throws DbException {
        // The lookup passes close as false, so the same connection is still used by the insert or
        // update that follows. The check and the write are two separate statements.
        if (find(conn, table, group, name, false) == null) {
            insertParam(conn, table, group, name, value);
        } else {
            updateParam(conn, table, group, name, value);
        }
    }

    public static void insertParam(DbConnection3 conn, String table, String group, String name, String value)
            throws DbException {
        // Passes false where deleteParam passes its close flag, together with an empty string.
        NamedQueryParams.execute(conn, "INSERT INTO " + table + " (ParamGroup, Name, [Value]) VALUES (:dGroup, :dName, :dValue)",
                valueParams(group, name, value), "", false);
    }

    public static void updateParam(DbConnection3 conn, String table, String group, String name, String value)
            throws DbException {
        NamedQueryParams.execute(conn, "UPDATE " + table + " SET [Value]=:dValue WHERE ParamGroup=:dGroup AND Name=:dName",
                valueParams(group, name, value), "", false);
    }

    public static void deleteParam(DbConnection3 conn, String table, String group, String name, boolean close)
            throws DbException {
        NamedQueryParams.execute(conn, "DELETE FROM " + table + " WHERE ParamGroup=:dGroup AND Name=:dName",
                params(group, name), "", close);
    }

    /**
     * Sets the value of the entry only when the entry does not exist yet; an existing value stays.
     */
    public static void setConfigValue(DbConnection3 conn, String table, String group, String name, String value,
            boolean close) throws DbException {
        // Inserts only when find returns null. Example: with "A" stored and "B" given, the entry
        // still holds "A". The finally block closes on request even when find or insert throws.
        try {
            if (find(conn, table, group, name, false) == null) {
                insertParam(conn, table, group, name, value);
            }
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /** Stores the value whether or not the entry exists (update, or add). */
    public static void forceConfigValue(DbConnection3 conn, String table, String group, String name, String value,
            boolean close) throws DbException {
        try {
            // Both the update and the insert path of write run inside the try, so close is
            // honoured on either path.
            write(conn, table, group, name, value);
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /**
     * Copies the document number formats (Config entries of group DocFormatNumber) of source into
     * target: each entry is updated or added there; entries only target has stay.
     */
    public static void copyFormats(DbConnection3 target, DbConnection3 source, boolean closeTarget, boolean closeSource)
            throws DbException {
        // The query on source passes false as its close flag, because the cursor is read in the
        // loop below. The connections are closed only in the outer finally.
        try {
            ArrayList<QueryParam2> p = NamedQueryParams.newParams();
            p.add(NamedQueryParams.param("dGroup", FORMAT_GROUP));
            RecordCursor c = NamedQueryParams.query(source, "SELECT Name, [Value] FROM Config WHERE ParamGroup=:dGroup ORDER BY Name",
                    p, null, false);
            try {
                while (c.next()) {
                    DataRecord r = c.getRecord();
                    Object name = RowEntity.valueOf(r, "Name");
                    Object value = RowEntity.valueOf(r, "Value");
                    // Rows with a NULL name are skipped, and a NULL value is written as NULL.
                    // Every write goes to the Config table of target.
                    if (name != null) {
                        write(target, "Config", FORMAT_GROUP, name.toString(), value == null ? null : value.toString());
                    }
                }
            } finally {
                // The cursor is closed before the outer finally closes the connections, so release
                // runs in the order cursor, target, source.
                c.close();
            }
        } finally {
            if (closeTarget) {
                target.close();
            }
            if (closeSource) {
                source.close();
            }
        }
    }

    /**
     * Copies the document counters (PosDocCounter per DocType, Year and Month) of source into
     * target. A counter is only raised, never lowered, so numbers already given out in target are
     * not given out again.
     */
    public static void copyCounters(DbConnection3 target, DbConnection3 source, boolean closeTarget, boolean closeSource)
            throws DbException {
        try {
            // The source is read without an ORDER BY; each row is matched in target by DocType,
            // Year and Month.
            RecordCursor c = NamedQueryParams.query(source, "SELECT DocType, [Year], [Month], Counter FROM PosDocCounter",
                    NamedQueryParams.newParams(), null, false);
            try {
                while (c.next()) {
                    DataRecord r = c.getRecord();
                    // A new parameter list is built for each row, and that one list serves the
                    // select, the insert and the update of the row.
                    ArrayList<QueryParam2> p = NamedQueryParams.newParams();
                    p.add(NamedQueryParams.param("dDocType", RowEntity.valueOf(r, "DocType")));
                    p.add(NamedQueryParams.param("dYear", RowEntity.valueOf(r, "Year")));
                    p.add(NamedQueryParams.param("dMonth", RowEntity.valueOf(r, "Month")));
                    p.add(NamedQueryParams.param("dCounter", RowEntity.valueOf(r, "Counter")));
                    String where = " WHERE DocType=:dDocType AND [Year]=:dYear AND [Month]=:dMonth";
                    DataRecord old = NamedQueryParams.querySingle(target, "SELECT Counter FROM PosDocCounter" + where, p,
                            null, false);
                    // When target has no counter for that DocType, Year and Month, the source
                    // counter is inserted as it is.
                    if (old == null) {
                        NamedQueryParams.execute(target, "INSERT INTO PosDocCounter (DocType, [Year], [Month], Counter)"
                                + " VALUES (:dDocType, :dYear, :dMonth, :dCounter)", p, "", false);
                    } else {
                        // The extra condition keeps the higher counter. Target 120 with source 100
                        // stays 120, target 80 with source 100 becomes 100, and a NULL target
                        // counter is replaced.
                        NamedQueryParams.execute(target, "UPDATE PosDocCounter SET Counter=:dCounter" + where
                                + " AND (Counter IS NULL OR Counter < :dCounter)", p, "", false);
                    }
                }
            } finally {
                c.close();
            }
        } finally {
            if (closeTarget) {
                target.close();
            }
            if (closeSource) {
                source.close();
            }
        }
    }

    /**
     * The value of a system option: the Config entry of the section (ParamGroup, e.g. "_pcm")
     * named as the option; null when there is none.
     */
    public static String getValue(DbConnection3 conn, SystemOption option, String section, boolean close) throws DbException {
        // option.toString() is used as the entry name, so the option's string form must equal the
        // Name stored in Config.
        DataRecord r = find(conn, "Config", section, option.toString(), close);
        Object v = r == null ? null : RowEntity.valueOf(r, "Value");
        return v == null ? null : v.toString();
    }

    /** The Config entry (its Value) of a system option of section _pcm; null when there is none. */
    public static DataRecord find(DbConnection3 conn, SystemOption option, boolean close) throws DbException {
        // The returned record holds only the Value column, because find selects nothing else.
        return find(conn, "Config", "_pcm", option.toString(), close);
    }

    /** As getValue. */
    public static String readOption(DbConnection3 conn, SystemOption option, String section, boolean close) throws DbException {
        return getValue(conn, option, section, close);
    }

    /** All entries of the Config table. */
    public static RecordCursor readConfig(DbConnection3 conn, boolean close) throws DbException {
        // Returns the open cursor; reading it and calling close on it are left to the caller.
        return NamedQueryParams.query(conn, "SELECT ParamGroup, Name, [Value] FROM Config ORDER BY ParamGroup, Name",
                NamedQueryParams.newParams(), null, close);
    }

    /** As deleteParam, closing the connection. */
    public static void removeValue(DbConnection3 conn, String table, String group, String name) throws DbException {
        deleteParam(conn, table, group, name, true);
    }

    /** As deleteParam. */
    public static void removeConfigValue(DbConnection3 conn, String table, String group, String name, boolean close)
            throws DbException {
        deleteParam(conn, table, group, name, close);
    }

    /** The entries (ParamGroup, Name, Value) of the groups. */
    public static RecordCursor readValues(DbConnection3 conn, String table, String[] groups, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        StringBuilder in = new StringBuilder();
        // Builds one named parameter per group. Example: groups {"A","B"} give the list
        // :dGroup0,:dGroup1, bound to A and B.
        for (int i = 0; i < groups.length; i++) {
            in.append(i == 0 ? ":dGroup" : ",:dGroup").append(i);
            p.add(NamedQueryParams.param("dGroup" + i, groups[i]));
        }
        // An empty array gives WHERE 1=0, so no rows come back and no empty IN () list is built.
        String where = groups.length == 0 ? " WHERE 1=0" : " WHERE ParamGroup IN (" + in + ")";
        return NamedQueryParams.query(conn, "SELECT ParamGroup, Name, [Value] FROM " + table + where + " ORDER BY ParamGroup, Name",
                p, null, close);
    }

    /** The description lines of a document type (Config group "PosOpisDok", entries "<type>_1".."<type>_n"): DocType and Line1..LineN. */
    public static DataRecord read(DbConnection3 conn, String docType, boolean close) throws DbException {
        DataMap doc = new DataMap();
        doc.put("DocType", docType);
        try {
            // Walks the names docType_1, docType_2, and so on, and stops at the first gap.
            // Example: if _1, _2 and _4 exist, the record gets Line1 and Line2 only, and _4 is
            // never read.
            for (int i = 1;; i++) {
                DataRecord r = find(conn, "Config", DESCRIPTION_GROUP, docType + "_" + i, false);
                if (r == null) {
                    break;
                }
                Object v = RowEntity.valueOf(r, "Value");
                // A stored NULL becomes an empty line, so it still counts and the walk goes on.
                doc.put("Line" + i, v == null ? "" : v.toString());
            }
        } finally {
            if (close) {
                conn.close();
            }
        }
        // With no entries at all, the record holds only DocType.
        return doc;
    }

    /** Replaces the description lines of a document type (removeOld or new lines given: the old ones go first). */
    public static void write(DbConnection3 conn, String docType, boolean removeOld, String[] lines, boolean unused,
            boolean close) throws DbException {
        try {
            // Old lines are deleted whenever new ones are given, even when removeOld is false.
            // With removeOld false and lines null, nothing is written.
            if (removeOld || lines != null) {
                // Deletes from _1 upward and stops at the first missing number, the same rule read
                // uses, so entries after a gap stay.
                for (int i = 1; find(conn, "Config", DESCRIPTION_GROUP, docType + "_" + i, false) != null; i++) {
                    deleteParam(conn, "Config", DESCRIPTION_GROUP, docType + "_" + i, false);
                }
            }
            // New lines are numbered from 1, so lines[0] becomes docType_1. A null array inserts
            // nothing.
            for (int i = 0; lines != null && i < lines.length; i++) {
                insertParam(conn, "Config", DESCRIPTION_GROUP, docType + "_" + (i + 1), lines[i]);
            }
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /**
     * Selects only Value, so the records this returns carry no other column.
     */
    private static DataRecord find(DbConnection3 conn, String table, String group, String name, boolean close)
            throws DbException {
        return NamedQueryParams.querySingle(conn, "SELECT [Value] FROM " + table + " WHERE ParamGroup=:dGroup AND Name=:dName",
                params(group, name), null, close);
    }

    private static ArrayList<QueryParam2> params(String group, String name) {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dGroup", group));
        p.add(NamedQueryParams.param("dName", name));
        return p;
    }

    private static ArrayList<QueryParam2> valueParams(String group, String name, String value) {
        ArrayList<QueryParam2> p = params(group, name);
        p.add(NamedQueryParams.param("dValue", value));
        return p;
    }
}
