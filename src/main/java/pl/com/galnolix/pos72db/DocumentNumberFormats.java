package pl.com.galnolix.pos72db;

import java.util.ArrayList;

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

    private DocumentNumberFormats() {
    }

    /** The value of the entry; "" when there is none. */
    public static String getConfigValue(DbConnection3 conn, String table, String group, String name, boolean close)
            throws DbException {
        DataRecord r = find(conn, table, group, name, close);
        Object v = r == null ? null : RowEntity.valueOf(r, "Value");
        return v == null ? "" : v.toString();
    }

    /** The value of the entry; DbException when there is none. */
    public static String read(DbConnection3 conn, String table, String group, String name, boolean close)
            throws DbException, RecordException {
        DataRecord r = find(conn, table, group, name, close);
        if (r == null) {
            throw new DbException("Brak wpisu konfiguracji " + group + "/" + name);
        }
        return r.getString("Value");
    }

    /** Stores the value: updates the entry, or adds it. */
    public static void write(DbConnection3 conn, String table, String group, String name, String value) throws DbException {
        if (find(conn, table, group, name, false) == null) {
            insertParam(conn, table, group, name, value);
        } else {
            updateParam(conn, table, group, name, value);
        }
    }

    public static void insertParam(DbConnection3 conn, String table, String group, String name, String value)
            throws DbException {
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

    /** All entries of the Config table. */
    public static RecordCursor readConfig(DbConnection3 conn, boolean close) throws DbException {
        return NamedQueryParams.query(conn, "SELECT ParamGroup, Name, [Value] FROM Config ORDER BY ParamGroup, Name",
                NamedQueryParams.newParams(), null, close);
    }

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
