/*
 * Looks up one Config setting by group and name with a parameterised query. The bracketed Value
 * column is aliased as SettingValue, and its string is returned, or null when no row matches.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/** Database settings kept beside the document number formats (Config rows by group and name). */
public class DocumentNumberDb {

    /** The value of the setting, or null when it is not stored. */
    public static String readSetting(DbConnection3 conn, String name, String group, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dGroup", group));
        p.add(NamedQueryParams.param("dName", name));
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT [Value] AS SettingValue FROM Config"
                + " WHERE ParamGroup=:dGroup AND Name=:dName", p, null, close);
        // The close flag was handed unchanged to querySingle, and the record is read only after
        // that call returns.
        return r == null ? null : r.getString("SettingValue");
    }
}
