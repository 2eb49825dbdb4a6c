/*
 * Holds one JDBC connection and a session pool built on it, hands out sessions from that pool and
 * answers small queries about the database. The connected constructor sets auto-commit, builds the
 * pool, takes the engine type from it and reads the cash desk row. After setSource has been
 * called, isOpen checks the connection and replaces a lost connection and pool through reopen. It
 * tells the state listener whenever openness changes. shutdown closes both and leaves the provider
 * unconnected for good.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.ConnectionFactory;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DbType;
import unnamed.IdentifierFactories;
import unnamed.QueryParam2;
import unnamed.RecordUtils;

/**
 * Sessions of one PcmDbController on its database, and what the controller reads about its own
 * cash desk there: the Kasa row named after the configuration id (KasaId, MagId, Numer).
 * Built unconnected when the connection could not be opened; then every session request fails.
 */
class ConnectionProvider {

    /**
     * Passed as the second argument when the pool is built; null counts as 1.
     */
    private final Integer maxCursors;
    private final String configId;
    private final DbLocation location;
    private final boolean monitoring;
    private final boolean active;
    private Connection connection;
    private DbConnection pool;
    /**
     * SYBASE stays when the pool reports no type, and it always stays for an unconnected provider.
     */
    private DbType dbType = DbType.SYBASE;
    private Integer cashRegisterId = Integer.valueOf(0);
    private String schemaName = "";
    private Integer count = Integer.valueOf(0);
    /**
     * Appears only in describe(), so changing it changes the text of later messages and reopened
     * pools.
     */
    private int limit = 8;
    private ConnectionStateListener stateListener;
    /**
     * The last state reported; isOpen notifies only when the new state differs. It starts false
     * when unconnected and true when connected.
     */
    private boolean lastOpen;
    // Where the connection was opened (setSource), to open it again after a loss.
    private String url;
    private String user;
    private String password;
    private boolean autoCommit;

    // Not connected: keeps the settings only.
    ConnectionProvider(Integer maxCursors, String serialNo, boolean pooled, boolean autoCommit, String configId,
            DbLocation location, boolean active, DatePeriod dateRange) {
        this.maxCursors = maxCursors;
        this.configId = configId == null ? "" : configId;
        this.location = location;
        this.monitoring = false;
        this.active = active;
    }

    /**
     * Over an open JDBC connection: every session shares it. Reads the database engine and the
     * cash desk row at once.
     */
    ConnectionProvider(Connection connection, Integer maxCursors, boolean pooled, boolean autoCommit, String configId,
            String serialNo, boolean monitoring, DbLocation location, DatePeriod dateRange, boolean active)
            throws DatabaseException, ConnectionException {
        if (connection == null) {
            throw new ConnectionException("[TPcmConnection:<init>] Brak połączenia z bazą danych");
        }
        this.maxCursors = maxCursors;
        this.configId = configId == null ? "" : configId;
        this.location = location;
        this.monitoring = monitoring;
        this.active = active;
        this.connection = connection;
        this.autoCommit = autoCommit;
        try {
            // Set before the pool is built, and set again on every reopened connection.
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            throw new ConnectionException("[TPcmConnection:<init>] " + e.getMessage(), e);
        }
        try {
            this.pool = DbConnectionFactory.create(connection, maxCursors == null ? 1 : maxCursors.intValue(),
                    describe(), 5000, IdentifierFactories.create());
        } catch (ConnectionException2 e) {
            throw new ConnectionException("[TPcmConnection:<init>] " + e.getMessage(), e);
        }
        DbType type = pool.getDbType();
        if (type != null) {
            dbType = type;
        }
        lastOpen = true;
        // A failed query makes the constructor throw a DatabaseException. A missing row only
        // leaves the defaults.
        readCashRegister();
    }

    // A new session on this database.
    DbConnection3 getConnection() throws DatabaseException {
        if (pool == null) {
            throw new DatabaseException("[TPcmConnection:getConnection] " + describe() + " Brak połączenia z bazą danych");
        }
        return pool.openSession();
    }

    // The configuration id of this connection (the context of document writes).
    String getContext() {
        return configId;
    }

    /**
     * Returns the same value as getContext.
     */
    String getConfig() {
        return configId;
    }

    DbType getDbType() {
        return dbType;
    }

    // MagId of the cash desk (0 when it was not found).
    Integer getCashRegisterId() {
        return cashRegisterId;
    }

    // KasaId of the cash desk, as text ("" when it was not found).
    String getSchemaName() {
        return schemaName;
    }

    // Numer of the cash desk.
    int getCount() {
        return count.intValue();
    }

    // Number of sessions the stock-change mode allows (kept for the controller's information panel).
    void setLimit(int limit) {
        this.limit = limit;
    }

    boolean hasCurrencies() throws DatabaseException {
        // True when Waluta has at least one row. Each count opens and closes its own session.
        return countRows("SELECT COUNT(*) AS Ile FROM Waluta") > 0;
    }

    boolean hasPaymentForms() throws DatabaseException {
        return countRows("SELECT COUNT(*) AS Ile FROM Konfig WHERE ParGrupa = 'PosPaymentForm'") > 0;
    }

    void setStateListener(ConnectionStateListener listener) {
        this.stateListener = listener;
    }

    // The JDBC address the connection was opened with (ConnectionFactory.open).
    void setSource(String url, String user, String password) {
        // Without a call to this method, a lost connection is never reopened.
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Whether the connection still answers; a lost one is opened again from its source, so the
     * database answers again once it is back. A change is reported to the state listener.
     */
    boolean isOpen() {
        boolean open = false;
        if (connection != null) {
            try {
                // isValid waits at most 5 seconds, and any SQLException counts as closed.
                open = !connection.isClosed() && connection.isValid(5);
            } catch (SQLException e) {
                open = false;
            }
        }
        // Only a provider built connected (pool not null) with a known source is reopened. A
        // shut-down provider has no pool.
        if (!open && pool != null && url != null) {
            open = reopen();
        }
        ConnectionStateListener listener = null;
        synchronized (this) {
            // Compared and updated under the lock so that one change is reported once even when
            // two threads see it; the listener runs outside the lock. Example: after true, a drop
            // with a failed reopen reports false once, and later false checks report nothing.
            if (open != lastOpen) {
                lastOpen = open;
                listener = stateListener;
            }
        }
        if (listener != null) {
            listener.stateChanged(open);
        }
        return open;
    }

    // Connected, and the controller was created active.
    boolean isOnline() {
        // When active is false, this gives false without touching the connection, so no reopen is
        // tried.
        return active && isOpen();
    }

    // Database product and URL, for the information panel.
    String getConnectionInfo() {
        if (connection == null) {
            return describe();
        }
        try {
            return describe() + " " + connection.getMetaData().getDatabaseProductName() + " " + connection.getMetaData().getURL();
        } catch (SQLException e) {
            // Any metadata failure falls back to the description alone.
            return describe();
        }
    }

    // A new connection and its sessions in place of the lost one; false while the database does not answer.
    private synchronized boolean reopen() {
        try {
            // The replacement is built in full before the old pool is closed. If building fails,
            // the old connection and pool stay in place and false is returned.
            Connection reopened = ConnectionFactory.open(url, user, password, null);
            reopened.setAutoCommit(autoCommit);
            DbConnection reopenedPool = DbConnectionFactory.create(reopened, maxCursors == null ? 1 : maxCursors.intValue(),
                    describe(), 5000, IdentifierFactories.create());
            pool.close();
            connection = reopened;
            pool = reopenedPool;
            return true;
        } catch (SQLException | ConnectionException2 e) {
            return false;
        }
    }

    /**
     * Afterwards getConnection throws, and isOpen never reopens because pool is null.
     */
    void shutdown() {
        if (pool != null) {
            pool.close();
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // already closed
            }
        }
        connection = null;
        pool = null;
    }

    private String describe() {
        // For example, configId K1 with monitoring off and limit 8 gives [<location text>:K1:8].
        return "[" + location + ":" + configId + (monitoring ? ":monitoring" : "") + ":" + limit + "]";
    }

    private void readCashRegister() throws DatabaseException {
        DbConnection3 session = getConnection();
        try {
            ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
            params.add(DbConnectionFactory.stringParam(1, configId));
            DataRecord rec = DbConnectionFactory.querySingle(session,
                    "SELECT KasaId, MagId, Numer FROM Kasa WHERE Nazwa = ? ORDER BY KasaId", params, null, false);
            if (rec != null) {
                schemaName = String.valueOf(RecordUtils.toInt(rec.getValue("KasaId")));
                cashRegisterId = Integer.valueOf(RecordUtils.toInt(rec.getValue("MagId")));
                count = Integer.valueOf(RecordUtils.toInt(rec.getValue("Numer")));
            }
        } catch (Exception e) {
            // Any failure, including a value conversion, is wrapped with the description, and the
            // session is closed either way.
            throw new DatabaseException("[TPcmConnection:readCashRegister] " + describe() + " " + e.getMessage(), e);
        } finally {
            session.close();
        }
    }

    private int countRows(String sql) throws DatabaseException {
        DbConnection3 session = getConnection();
        try {
            DataRecord rec = DbConnectionFactory.querySingle(session, sql, DbConnectionFactory.newParams(), null, false);
            // A missing row counts as 0.
            return rec == null ? 0 : RecordUtils.toInt(rec.getValue("Ile"));
        } catch (Exception e) {
            throw new DatabaseException("[TPcmConnection:countRows] " + describe() + " " + e.getMessage(), e);
        } finally {
            session.close();
        }
    }
}
