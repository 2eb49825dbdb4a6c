/*
 * Reads and writes single text values of the Settings table, keyed by ParamGroup and Name. Both
 * methods build their key parameters through keyParams. setValue writes by deleting the old row
 * and then inserting a new one, so it leaves one row per key. The close flag decides whether the
 * connection is closed when the call ends.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordException;

/**
 * Values of the Settings table, by ParamGroup and Name.
 */
public class SettingsTable {

    private static ArrayList<QueryParam2> keyParams(String group, String name) {
        // Builds a new list on every call, so the dValue added for the insert never reaches the
        // delete's parameters.
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dGroup", group));
        params.add(NamedQueryParams.param("dName", name));
        return params;
    }

    /** The value stored under the group and name, or null when there is none. */
    public static String getValue(DbConnection3 conn, String group, String name, boolean close) throws DbException {
        DataRecord r = NamedQueryParams.querySingle(conn,
                "SELECT [Value] AS SettingValue FROM Settings WHERE ParamGroup=:dGroup AND Name=:dName",
                keyParams(group, name), null, close);
        try {
            // A missing row gives null rather than an exception.
            return r == null ? null : r.getString("SettingValue");
        } catch (RecordException e) {
            // RecordException is rethrown as DbException, so callers handle a single exception
            // type.
            throw new DbException(e.getMessage(), e);
        }
    }

    /** Stores the value under the group and name, replacing the one stored before. */
    public static void setValue(DbConnection3 conn, String group, String name, String value, boolean close)
            throws DbException {
        try {
            // The delete runs with close false so the connection stays open for the insert; a
            // missing old row is not an error.
            NamedQueryParams.execute(conn, "DELETE FROM Settings WHERE ParamGroup=:dGroup AND Name=:dName",
                    keyParams(group, name), "", false);
            ArrayList<QueryParam2> params = keyParams(group, name);
            params.add(NamedQueryParams.param("dValue", value));
            NamedQueryParams.execute(conn, "INSERT INTO Settings (ParamGroup, Name, [Value]) VALUES (:dGroup, :dName, :dValue)",
                    params, "", false);
        } finally {
            // Runs even when the delete or the insert throws, so a requested close always happens.
            if (close) {
                conn.close();
            }
        }
    }
}
