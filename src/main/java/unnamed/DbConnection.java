/*
 * Pools JDBC connections for one database and hands them to numbered sessions. acquire takes the
 * oldest idle connection that still passes a validity check, closing stale ones, and otherwise
 * opens a new one through the Opener, with retries. release rolls back any open transaction,
 * restores autocommit and queues the connection for reuse while there is room. A pool built by
 * wrap instead returns its one fixed connection on every acquire and ignores it on release. All
 * mutable state is guarded by the pool's own monitor, and without a fixed connection an Opener
 * must be set before the first connect.
 */
package unnamed;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Connection pool of one database: opens sessions (DbConnection3) and lends them JDBC connections
 * made by its Opener. Idle connections are kept for reuse, up to maxCursors of them.
 */
public class DbConnection {

    // Makes one JDBC connection; the implementation holds the URL and credentials.
    public interface Opener {
        Connection connect() throws Exception;
    }

    // Told after the pool has connected again.
    public interface ReconnectListener {
        void reconnected(DbConnection pool);
    }

    /**
     * When the caller passes none, IdentifierFactories.create() supplies the factory that
     * findPosRecord uses to turn PosId into an identifier.
     */
    private final IdentifierFactory idMapper;
    /**
     * At least 1, even when maxCursors is 0 or negative, so one returned connection can always be
     * kept for reuse.
     */
    private final int maxIdle;
    private final String label;
    /**
     * Also the validity-check timeout in whole seconds: timeoutMs / 1000, but never below 1. For
     * example, 2500 gives 2 s and 300 gives 1 s.
     */
    private final int timeoutMs;
    /**
     * FIFO queue: release adds at the end and acquire takes from the front, so the longest-idle
     * connection is reused and checked first.
     */
    private final LinkedList<Connection> idle = new LinkedList<Connection>();
    /**
     * Set only by wrap; while set, acquire returns it even after close and release never queues or
     * closes it.
     */
    private Connection fixed;
    private Opener opener;
    private ReconnectListener listener;
    /**
     * Extra attempts after the first; 2 means open calls the Opener up to three times.
     */
    private int retryCount;
    /**
     * Counts calls to open in which every attempt failed, not single attempts.
     */
    private int failCount;
    /**
     * Negative means the driver's default isolation is left unchanged on new connections.
     */
    private int isolationLevel = -1;
    private int mode;
    private int sessionCount;
    private boolean connected;
    private boolean closed;
    private DbType dbType;

    DbConnection(IdentifierFactory idMapper, int maxCursors, String label, int timeoutMs) {
        this.idMapper = idMapper != null ? idMapper : IdentifierFactories.create();
        this.maxIdle = Math.max(1, maxCursors);
        this.label = label == null ? "" : label;
        this.timeoutMs = timeoutMs;
    }

    // A pool without a connection yet; set an Opener, then connect().
    public static DbConnection create(IdentifierFactory idMapper, int maxCursors, boolean delay, String label,
            int timeoutMs) {
        return new DbConnection(idMapper, maxCursors, label, timeoutMs);
    }

    // A pool whose sessions all share the given JDBC connection.
    static DbConnection wrap(Connection connection, int maxCursors, String label, int timeoutMs,
            IdentifierFactory idMapper) {
        // Marked connected at once and typed from the given connection's metadata, so no Opener is
        // ever needed.
        DbConnection pool = new DbConnection(idMapper, maxCursors, label, timeoutMs);
        pool.fixed = connection;
        pool.connected = true;
        pool.dbType = detect(connection);
        return pool;
    }

    public DbConnection3 openSession() {
        // The counter is raised under the pool lock, so concurrent callers get distinct session
        // numbers, 1 for the first.
        synchronized (this) {
            sessionCount++;
            return new JdbcSession(this, sessionCount);
        }
    }

    /**
     * Clears the closed flag, then borrows one connection and hands it straight back, so an
     * unreachable database fails here and the working connection ends up idle for the first
     * session.
     */
    public synchronized void connect() throws DatabaseException {
        closed = false;
        try {
            release(acquire());
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    // Drops the idle connections and connects again.
    public void reconnect() throws DatabaseException {
        // Idle connections are dropped under the lock, but connect takes the lock itself; the
        // listener is told only after connect succeeds, so a failed reconnect throws without
        // notifying it.
        synchronized (this) {
            closeIdle();
        }
        connect();
        if (listener != null) {
            listener.reconnected(this);
        }
    }

    public synchronized boolean isConnected() {
        return connected && !closed;
    }

    public void start() throws DatabaseException {
        connect();
    }

    public void stop() {
        close();
    }

    // Closes the idle connections; borrowed ones are closed when their sessions give them back.
    public synchronized void close() {
        // Later acquire calls throw, and release closes each connection it gets back instead of
        // queueing it.
        closed = true;
        connected = false;
        closeIdle();
        if (fixed != null) {
            closeQuietly(fixed);
        }
    }

    public IdentifierFactory getIdMapper() {
        return idMapper;
    }

    // Engine of the database, or null while it could not be reached yet.
    public DbType getDbType() {
        // The lock covers only the quick check. While the type is still unknown, one connection is
        // borrowed to detect it; a failure gives null rather than an exception, and after close
        // the stored value is returned unchanged.
        synchronized (this) {
            if (dbType != null || closed) {
                return dbType;
            }
        }
        try {
            release(acquire());
        } catch (SQLException e) {
            return null;
        }
        return dbType;
    }

    public String getLabel() {
        return label;
    }

    public synchronized int getFailCount() {
        return failCount;
    }

    public synchronized void setConnectionProvider(Opener opener) {
        this.opener = opener;
    }

    public synchronized void setShiftController(ReconnectListener listener) {
        this.listener = listener;
    }

    public synchronized void setRetryCount(int retryCount) {
        // Negative values become 0, which means a single attempt.
        this.retryCount = Math.max(0, retryCount);
    }

    public synchronized void setIsolationLevel(int level) {
        this.isolationLevel = level;
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The active station (Pos) with the given name: PosId (identifier), Number, Name and
     * PosPremiumType (the Type column, 0 when empty); null when there is none.
     */
    public DataRecord findPosRecord(String name) throws DatabaseException {
        DbConnection3 session = openSession();
        try {
            ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
            params.add(DbConnectionFactory.stringParam(1, name));
            // With ORDER BY PosId and querySingle, the lowest PosId wins when several active
            // stations share the name.
            DataRecord rec = DbConnectionFactory.querySingle(session,
                    "SELECT PosId, Number, Name, COALESCE(Type, 0) AS PosPremiumType FROM Pos"
                    + " WHERE Name = ? AND IsActive = 1 ORDER BY PosId",
                    params, null, false);
            if (rec != null) {
                // The raw PosId column is replaced by an int identifier from idMapper, so callers
                // get an identifier and not a number.
                rec.put("PosId", idMapper.createIntIdentifier(RecordUtils.toInt(rec.getValue("PosId"))));
            }
            return rec;
        } catch (Exception e) {
            // Any failure, including a connection error, is rewrapped with the pool label in
            // front; the session is closed in every case.
            throw new DatabaseException("[" + label + "] " + e.getMessage(), e);
        } finally {
            session.close();
        }
    }

    synchronized Connection acquire() throws SQLException {
        // A fixed connection is returned before the closed check, so a wrapped pool keeps
        // answering after close.
        if (fixed != null) {
            return fixed;
        }
        if (closed) {
            throw new SQLException("[" + label + "] Połączenie z bazą zostało zamknięte");
        }
        // Each idle connection is validated before reuse; one that fails is closed and the next is
        // tried, and open runs only when the queue is empty.
        while (!idle.isEmpty()) {
            Connection c = idle.removeFirst();
            if (isUsable(c)) {
                return c;
            }
            closeQuietly(c);
        }
        return open();
    }

    /**
     * Ignores null and the fixed connection, whose lifetime belongs to whoever wrapped it.
     */
    synchronized void release(Connection c) {
        if (c == null || c == fixed) {
            return;
        }
        // Example: with maxIdle 2 and two connections already idle, a third one that comes back is
        // closed.
        if (closed || idle.size() >= maxIdle) {
            closeQuietly(c);
            return;
        }
        try {
            // The rollback and the return to autocommit mean the next borrower never inherits half
            // of a transaction; if either fails, the connection is closed instead of queued.
            if (!c.getAutoCommit()) {
                c.rollback();
                c.setAutoCommit(true);
            }
            idle.addLast(c);
        } catch (SQLException e) {
            closeQuietly(c);
        }
    }

    /**
     * Runs only under the pool lock through acquire. It makes retryCount + 1 attempts, treats a
     * null from the Opener as a failed attempt, applies the isolation level to each new
     * connection, and takes the database type from the first connection that works.
     */
    private Connection open() throws SQLException {
        if (opener == null) {
            throw new SQLException("[" + label + "] Brak parametrów połączenia z bazą");
        }
        Exception last = null;
        for (int i = 0; i <= retryCount; i++) {
            try {
                Connection c = opener.connect();
                if (c == null) {
                    throw new SQLException("Nie utworzono połączenia");
                }
                if (isolationLevel >= 0) {
                    c.setTransactionIsolation(isolationLevel);
                }
                if (dbType == null) {
                    dbType = detect(c);
                }
                connected = true;
                return c;
            } catch (Exception e) {
                last = e;
            }
        }
        // Only after every attempt has failed: the failure is counted, isConnected turns false,
        // and the last cause is attached with the label.
        failCount++;
        connected = false;
        throw new SQLException("[" + label + "] Błąd połączenia z bazą: " + last.getMessage(), last);
    }

    private boolean isUsable(Connection c) {
        try {
            // isValid takes seconds, hence the conversion from the millisecond timeout; any
            // SQLException counts as unusable.
            return !c.isClosed() && c.isValid(Math.max(1, timeoutMs / 1000));
        } catch (SQLException e) {
            return false;
        }
    }

    private void closeIdle() {
        while (!idle.isEmpty()) {
            closeQuietly(idle.removeFirst());
        }
    }

    private static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            // already unusable
        }
    }

    private static DbType detect(Connection c) {
        try {
            DatabaseMetaData md = c.getMetaData();
            // DbType.of reads the product name and the URL; a metadata failure gives null, which
            // leaves open free to try again on the next new connection.
            return DbType.of(md.getDatabaseProductName(), md.getURL());
        } catch (SQLException e) {
            return null;
        }
    }
}
