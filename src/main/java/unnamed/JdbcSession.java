/*
 * Implements DbConnection3 on a single JDBC Connection. The connection is taken from the pool only
 * on first use and handed back on close. A flag tracks whether autocommit is switched off; commit
 * and rollback clear it and restore autocommit. close rolls back an open transaction before
 * releasing. release and disconnect both mean close. prepareForNextQuery hands the connection back
 * between queries unless a transaction holds it.
 */
package unnamed;

import java.sql.Connection;
import java.sql.SQLException;

// DbConnection3 over one JDBC connection borrowed lazily from a DbConnection pool.
class JdbcSession implements DbConnection3 {
    private final DbConnection pool;
    /**
     * Used only in getUid: for example, pool label "main" and number 3 give "main#3".
     */
    private final int number;
    private Connection connection;
    private boolean inTransaction;

    JdbcSession(DbConnection pool, int number) {
        this.pool = pool;
        this.number = number;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The pool is asked once; later calls return the same connection until close clears the
        // field.
        if (connection == null) {
            connection = pool.acquire();
        }
        return connection;
    }

    @Override
    public void open() throws DbException {
        try {
            getConnection();
        } catch (SQLException e) {
            throw new DbException(getDescription() + " " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        // Closing a session that holds no connection does nothing, so close can be called
        // repeatedly.
        if (connection == null) {
            return;
        }
        // Uncommitted work is rolled back before the connection goes back to the pool. If the
        // rollback fails, the flag is still cleared.
        if (inTransaction) {
            try {
                rollback();
            } catch (SQLException e) {
                inTransaction = false;
            }
        }
        Connection c = connection;
        // The field is cleared before release, so the next use borrows a fresh connection.
        connection = null;
        pool.release(c);
    }

    @Override
    public void release() {
        close();
    }

    @Override
    public void disconnect() {
        close();
    }

    @Override
    public void beginTransaction() throws ConnectionException, ConnectionException2 {
        // A second begin is ignored, and the open transaction simply continues.
        if (inTransaction) {
            return;
        }
        Connection c;
        try {
            c = getConnection();
        } catch (SQLException e) {
            // A failure to get a connection and a failure to turn off autocommit are reported as
            // different exception types, both prefixed with getUid.
            throw new ConnectionException(getUid() + " " + e.getMessage(), e);
        }
        try {
            c.setAutoCommit(false);
            // The flag is set only after autocommit is actually off.
            inTransaction = true;
        } catch (SQLException e) {
            throw new ConnectionException2(getUid() + " " + e.getMessage(), e);
        }
    }

    @Override
    public void commit() throws SQLException {
        // With no transaction or no connection, commit only clears the flag.
        if (!inTransaction || connection == null) {
            inTransaction = false;
            return;
        }
        connection.commit();
        inTransaction = false;
        connection.setAutoCommit(true);
    }

    @Override
    public void rollback() throws SQLException {
        if (!inTransaction || connection == null) {
            inTransaction = false;
            return;
        }
        // The flag is cleared before rolling back, so a failed rollback still leaves the session
        // outside a transaction. finally turns autocommit back on either way.
        inTransaction = false;
        try {
            connection.rollback();
        } finally {
            connection.setAutoCommit(true);
        }
    }

    @Override
    public void endTransaction() {
        if (!inTransaction) {
            return;
        }
        try {
            // Commits, and on failure tries a rollback. Both SQLExceptions are swallowed, so
            // endTransaction never throws one.
            commit();
        } catch (SQLException e) {
            try {
                rollback();
            } catch (SQLException e2) {
                inTransaction = false;
            }
        }
    }

    @Override
    public boolean isInTransaction() {
        return inTransaction;
    }

    @Override
    public DbType getDbType() {
        return pool.getDbType();
    }

    @Override
    public String getUid() {
        return pool.getLabel() + "#" + number;
    }

    @Override
    public String getDescription() {
        return "[" + getUid() + "]";
    }

    @Override
    public String getGeneratedKeyQuery() {
        DbType type = getDbType();
        // Returns the last-generated-key query in this database's dialect. Any type other than the
        // three checked falls through to SCOPE_IDENTITY.
        if (type == DbType.POSTGRESQL) {
            return "SELECT lastval()";
        }
        if (type == DbType.MYSQL) {
            return "SELECT LAST_INSERT_ID()";
        }
        if (type == DbType.SYBASE) {
            return "SELECT @@IDENTITY";
        }
        return "SELECT SCOPE_IDENTITY()";
    }

    @Override
    public void prepareForNextQuery() {
        // Outside a transaction the connection is returned after each query. Inside one it is
        // kept, so all statements share the same connection.
        if (!inTransaction) {
            close();
        }
    }
}
