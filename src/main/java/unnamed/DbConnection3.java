/*
 * The contract a pooled session keeps for DbConnectionFactory: getConnection supplies the JDBC
 * connection a statement runs on, getDescription begins error texts, getDbType picks the row-limit
 * syntax, and close hands the connection back when a helper is called with close set.
 * beginTransaction keeps the connection borrowed until commit, rollback or endTransaction.
 */
package unnamed;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database session opened from a pool (DbConnection). It borrows a JDBC connection on first use
 * and gives it back on close/release/disconnect, so the session object can be used again later.
 */
public interface DbConnection3 {

    // Gives the JDBC connection back to the pool; an open transaction is rolled back.
    void close();

    void release();

    void disconnect();

    void commit() throws SQLException, ConnectionException2;

    void rollback() throws SQLException, ConnectionException2;

    // Turns autocommit off until commit or rollback; does nothing inside a transaction. Both exceptions
    // (and ConnectionException2 of commit/rollback) are DbTransactionExceptions, as the pos72db helpers catch.
    void beginTransaction() throws ConnectionException, ConnectionException2;

    // Commits an open transaction (rolls back if the commit fails); the connection stays borrowed.
    void endTransaction();

    /**
     * While this is true, prepareForNextQuery keeps the connection, so every statement of one
     * transaction runs on the same JDBC connection.
     */
    boolean isInTransaction();

    DbType getDbType();

    Connection getConnection() throws SQLException;

    // Borrows the JDBC connection now, so an unreachable database fails here.
    void open() throws DbException;

    String getUid();

    String getDescription();

    // Query that returns the last generated identity of this session.
    String getGeneratedKeyQuery();

    // Gives the JDBC connection back to the pool when no transaction is open.
    void prepareForNextQuery();
}
