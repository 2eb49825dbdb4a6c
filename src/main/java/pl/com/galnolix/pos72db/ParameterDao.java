/*
 * Handles one configuration entry, built from a query record or with setters and written by save,
 * while the static readValue looks up a single value. The table field is spliced into save's SQL
 * so the same code can write to another config table. readValue always reads Config and always
 * filters by group.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One configuration entry (ParamGroup, Name, Value) of a config table, Config unless set. Without
 * a group the entry is keyed by Name alone and ParamGroup is not written.
 */
public class ParameterDao {
    /**
     * Concatenated into the SQL text rather than bound, so it must hold a plain table name.
     */
    private String tableName = "Config";
    /**
     * Null switches save to the Name-only WHERE clause and column list.
     */
    private String group;
    private String name;
    private String value;

    public ParameterDao() {
    }

    /**
     * An entry from a record with the fields ParamGroup, Name and Value (a Config row), or the
     * pcm72 Konfig columns ParGrupa, ParNazwa and ParWartosc when those are absent.
     */
    public ParameterDao(DataRecord record) {
        Object g = field(record, "ParamGroup", "ParGrupa");
        Object n = field(record, "Name", "ParNazwa");
        Object v = field(record, "Value", "ParWartosc");
        // Values are kept as text via toString, so a numeric Value of 5 becomes "5"; a missing
        // value stays null.
        group = g == null ? null : g.toString();
        name = n == null ? null : n.toString();
        value = v == null ? null : v.toString();
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The value of the Config entry (ParamGroup, Name), or null when there is none. */
    public static String readValue(DbConnection3 conn, String group, String name, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dGroup", group));
        p.add(NamedQueryParams.param("dName", name));
        // The close flag is handed to querySingle. No matching row gives a null record and thus a
        // null result.
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT [Value] FROM Config WHERE ParamGroup=:dGroup AND Name=:dName",
                p, null, close);
        Object v = r == null ? null : RowEntity.valueOf(r, "Value");
        return v == null ? null : v.toString();
    }

    /** With checkExisting a stored entry of the same key is updated; otherwise the entry is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        try {
            // One clause serves both the existence check and the UPDATE, so both always test the
            // same key; a null group gives just " WHERE Name=:dName".
            String where = " WHERE Name=:dName" + (group == null ? "" : " AND ParamGroup=:dGroup");
            // A single parameter list is shared by all three statements.
            ArrayList<QueryParam2> p = NamedQueryParams.newParams();
            p.add(NamedQueryParams.param("dName", name));
            if (group != null) {
                p.add(NamedQueryParams.param("dGroup", group));
            }
            p.add(NamedQueryParams.param("dValue", value));
            // The check runs with close false so the connection stays open for the write. Without
            // checkExisting no SELECT runs, and an INSERT is tried even when the key is already
            // stored.
            if (checkExisting && NamedQueryParams.querySingle(conn, "SELECT Name FROM " + tableName + where, p, null, false) != null) {
                NamedQueryParams.execute(conn, "UPDATE " + tableName + " SET [Value]=:dValue" + where, p, "", false);
            } else {
                // The column list follows the group: two columns without one, three with one.
                NamedQueryParams.execute(conn, "INSERT INTO " + tableName + (group == null ? " (Name, [Value]) VALUES (:dName, :dValue)"
                        : " (ParamGroup, Name, [Value]) VALUES (:dGroup, :dName, :dValue)"), p, "", false);
            }
        } finally {
            // Closing in finally releases the connection even when a statement throws, but only
            // when the caller asked for it.
            if (close) {
                conn.close();
            }
        }
    }

    /**
     * Reads the Config column when the record has that field, otherwise the field under the
     * alternative name.
     */
    private static Object field(DataRecord record, String name, String pcmName) {
        return record.hasField(name) ? RowEntity.valueOf(record, name) : RowEntity.valueOf(record, pcmName);
    }
}
