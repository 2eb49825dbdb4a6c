/*
 * Narrows the pool's connection opener so that an exporter's own session only raises SQL and
 * configuration failures.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.ConfigAccessException;
import unnamed.DbConnection;

// Opens one JDBC connection of an exporter's own session (a pool Opener with the exporters' failures).
interface ConnectionProvider extends DbConnection.Opener {

    /**
     * Callers need to handle only SQLException and ConfigAccessException, not every Exception.
     */
    @Override
    Connection connect() throws SQLException, ConfigAccessException;
}
