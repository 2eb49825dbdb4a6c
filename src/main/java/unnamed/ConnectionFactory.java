package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

// Opens plain JDBC connections (the driver class is loaded by the caller).
public class ConnectionFactory {

    private ConnectionFactory() {
    }

    // A connection with the given login; the settings are further driver properties (may be null).
    public static Connection createConnection(String url, String user, String password, Properties settings) throws SQLException {
        Properties props = new Properties();
        if (settings != null) {
            props.putAll(settings);
        }
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        return DriverManager.getConnection(url, props);
    }

    // A connection to the database of the config's connect string; the config is not read further.
    public static Connection open(String url, String user, String password, Config config) throws SQLException {
        return createConnection(url, user, password, null);
    }
}
