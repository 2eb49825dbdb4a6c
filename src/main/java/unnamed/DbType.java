/*
 * Maps the JDBC product name to one of four engine kinds, using the URL as well for H2, and falls
 * back to MS_SQL_SERVER when nothing matches.
 */
package unnamed;

// Database engine behind a session; picks the SQL variant where dialects differ.
public enum DbType {
    SYBASE, POSTGRESQL, MS_SQL_SERVER, MYSQL;

    // Engine from the JDBC product name; an embedded H2 reports the engine of its MODE.
    static DbType of(String productName, String url) {
        String p = productName == null ? "" : productName.toLowerCase();
        // When H2 has a URL, the name tests below are never reached. A PostgreSQL mode or a MySQL
        // or MariaDB mode picks that kind, and any other mode or no mode gives MS_SQL_SERVER.
        if (p.contains("h2") && url != null) {
            String u = url.toLowerCase();
            if (u.contains("mode=postgresql")) {
                return POSTGRESQL;
            }
            if (u.contains("mode=mysql") || u.contains("mode=mariadb")) {
                return MYSQL;
            }
            return MS_SQL_SERVER;
        }
        if (p.contains("postgres")) {
            return POSTGRESQL;
        }
        if (p.contains("mysql") || p.contains("mariadb")) {
            return MYSQL;
        }
        if (p.contains("adaptive server") || p.contains("sybase") || p.contains("anywhere")) {
            return SYBASE;
        }
        return MS_SQL_SERVER;
    }
}
