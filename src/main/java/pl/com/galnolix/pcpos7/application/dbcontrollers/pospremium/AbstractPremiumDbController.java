/*
 * Reads the section's settings, loads the driver class, builds a pool whose connection provider
 * calls DriverManager with those settings, and connects once in the constructor; subclasses then
 * take sessions through getDbConnection.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;

import unnamed.Config;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.StorageException;

/**
 * Base of the programs working on a PosPremium database given by one config section (Drivers,
 * ConnectString, UserName, SerialNo as the password, MaxCursors, NewDbResourceTimeout).
 */
abstract class AbstractPremiumDbController {

    private final DbConnection pool;

    AbstractPremiumDbController(Config config, String section) throws StorageException {
        final String url;
        final String user;
        final String password;
        int maxCursors;
        // A missing key or a failed driver load surfaces as one StorageException that names the
        // section.
        try {
            String drivers = config.getRequiredString(section, "Drivers");
            url = config.getRequiredString(section, "ConnectString");
            user = config.getRequiredString(section, "UserName");
            password = config.getRequiredString(section, "SerialNo");
            maxCursors = config.getRequiredInt(section, "MaxCursors");
            // Loading the class named by Drivers lets DriverManager find that JDBC driver.
            Class.forName(drivers);
        } catch (Exception e) {
            throw new StorageException("B\u0142\u0105d odczytu parametr\u00f3w bazy danych z sekcji <" + section + ">", e);
        }
        pool = DbConnection.create(PremiumRegistry.getDialect(), maxCursors, false, "[" + section + "]",
                config.getInt(section, "NewDbResourceTimeout", 10000));
        // The lambda captures url, user and password, so every connection the pool opens later
        // uses the values read here.
        pool.setConnectionProvider(() -> DriverManager.getConnection(url, user, password));
        try {
            // Connecting here makes a bad URL or login fail construction instead of a later
            // session.
            pool.connect();
        } catch (Exception e) {
            throw new StorageException("B\u0142\u0105d po\u0142\u0105czenia z baz\u0105 danych: " + e.getMessage(), e);
        }
    }

    /** A new session of the database. */
    protected DbConnection3 getDbConnection() {
        return pool.openSession();
    }

    protected abstract String getDatabaseName();
}
