/*
 * Keeps one database's connect string and login and passes them to ConnectionFactory each time the
 * connection pool asks for a new JDBC connection.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;

import unnamed.ConnectionFactory;
import unnamed.DbConnection;

/**
 * Opens each JDBC connection of one of the controller's databases with its connect string and
 * login (the driver class was loaded by openConnection).
 */
class ConnectCallback implements DbConnection.Opener {

    final PosPremiumController owner;
    private final String url;
    private final String user;
    private final String password;

    ConnectCallback(PosPremiumController owner, String url, String user, String password) {
        this.owner = owner;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Each call opens a new connection with the same stored url, user and password; any failure
     * propagates to the caller.
     */
    @Override
    public Connection connect() throws Exception {
        return ConnectionFactory.createConnection(url, user, password, null);
    }
}
