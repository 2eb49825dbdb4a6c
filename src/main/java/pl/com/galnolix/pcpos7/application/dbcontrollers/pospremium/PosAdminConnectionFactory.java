/*
 * Supplies the connections of the PosAdmin database. It keeps the connect string and credentials
 * given at construction. Each connect call opens a new JDBC connection through ConnectionFactory,
 * using the application-wide connection settings as they stand at that moment.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import unnamed.ConnectionFactory;
import unnamed.DbConnection;

/**
 * Opens each JDBC connection of the PosAdmin database with the configured connect string and
 * credentials.
 */
class PosAdminConnectionFactory implements DbConnection.Opener {

    /**
     * The controller that created this opener; connect does not read it.
     */
    final PosAdminDbController owner;
    final String url;
    final String user;
    final String password;

    PosAdminConnectionFactory(PosAdminDbController owner, String url, String user, String password) {
        this.owner = owner;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    @Override
    public Connection connect() throws Exception {
        // The settings are fetched on every call, so a change in AppSettings applies to the next
        // connection opened. Any failure is thrown on to the DbConnection that asked for the
        // connection.
        return ConnectionFactory.createConnection(url, user, password, AppSettings.getConnectionSettings());
    }
}
