/*
 * Fetches one configuration value by group and name, binding both as named parameters.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DataRecord;

// Reads one Konfig value.
class SettingsReader {

    // The value of ParGrupa/ParNazwa; "" when the row is missing.
    static String read(DbConnection3 conn, String group, String name, boolean close) throws DbException {
        DataRecord rec = DbConnectionFactory.querySingle(conn,
                "SELECT ParWartosc FROM Konfig WHERE ParGrupa = :g AND ParNazwa = :n",
                java.util.Arrays.asList(DbConnectionFactory.param("g", group), DbConnectionFactory.param("n", name)),
                null, close);
        // A missing row and a row without ParWartosc both give "", so callers cannot tell either
        // case from an empty stored value.
        return rec == null || !rec.hasValue("ParWartosc") ? "" : rec.getString("ParWartosc");
    }
}
