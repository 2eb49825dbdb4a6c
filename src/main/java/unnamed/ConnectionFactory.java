/*
 * Static factory for two kinds of connection: JDBC connections through DriverManager with a merged
 * set of properties, and connected socket clients that pair a socket with a MessageProtocol.
 */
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
        // user and password are set after settings is copied, so they override the same keys in
        // it; a null leaves the value from settings in place.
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

    /**
     * A socket client to address:port for the given system and vendor (used in log lines) that
     * exchanges records through the protocol; socketFactory null: plain sockets, unless ssl.
     */
    public static ClientConnection open(String address, int port, String system, String vendor,
            MessageProtocol protocol, javax.net.SocketFactory socketFactory, ConnectionSettings settings,
            int connectTimeoutMillis, boolean keepAlive, boolean ssl, String logPrefix, boolean logData)
            throws ConnectionException {
        // The order of choice is the given factory, then the platform's default SSL factory when
        // ssl is set, and otherwise the plain default factory.
        javax.net.SocketFactory factory = socketFactory != null ? socketFactory
                : ssl ? javax.net.ssl.SSLSocketFactory.getDefault() : javax.net.SocketFactory.getDefault();
        try {
            java.net.Socket socket = factory.createSocket();
            // Connects with a timeout in milliseconds; Java treats 0 as waiting with no limit.
            socket.connect(new java.net.InetSocketAddress(address, port), connectTimeoutMillis);
            socket.setKeepAlive(keepAlive);
            if (settings != null) {
                // Without settings no read timeout is set, so reads wait as long as the server
                // stays silent; with a timeout, a read that runs out throws an IOException, which
                // ClientConnection treats as a lost connection.
                socket.setSoTimeout(settings.getReadTimeoutMillis());
            }
            // The log name joins the prefix, system and vendor, so prefix "A:" with "pos" and "x"
            // gives "A:pos/x".
            return new ClientConnection(socket, protocol, logPrefix + system + "/" + vendor, logData);
        } catch (java.io.IOException e) {
            // A failed connect, or a failed socket option, is reported with the system, address
            // and port, keeping the IOException as its cause.
            throw new ConnectionException("Brak połączenia z " + system + " " + address + ":" + port, e);
        }
    }
}
