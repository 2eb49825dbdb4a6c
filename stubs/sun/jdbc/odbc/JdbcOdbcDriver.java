// Stand-in for the JDBC-ODBC bridge (sun.jdbc.odbc.JdbcOdbcDriver, gone from Java since 8), which the
// pospremium TTest* runners load: "jdbc:odbc:<dsn>" opens the H2 database that the system property
// odbc.<dsn> names (an H2 URL part, e.g. mem:pos or ./target/odbc/pcposdemo; default
// ./target/odbc/<dsn>) through h2bridge.BridgeDriver; an empty database gets the POS schema pos72.sql.
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import unnamed.SchemaLoader;

public class JdbcOdbcDriver implements java.sql.Driver {

    public static final String PREFIX = "jdbc:odbc:";
    private static final h2bridge.BridgeDriver H2 = new h2bridge.BridgeDriver();

    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String dsn = url.substring(PREFIX.length());
        String db = System.getProperty("odbc." + dsn, "./target/odbc/" + dsn);
        Connection con = H2.connect(h2bridge.BridgeDriver.PREFIX + db, info);
        try {
            // Unlike the real JDBC-ODBC bridge, which only opens an existing data source, this
            // stub fills an empty database with pos72.sql, and if that file can't be read it
            // closes the connection and throws SQLException.
            if (SchemaLoader.isEmpty(con)) {
                SchemaLoader.load(con, "pos72.sql");
            }
        } catch (java.io.IOException e) {
            con.close();
            throw new SQLException("Brak schematu pos72.sql", e);
        }
        return con;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
