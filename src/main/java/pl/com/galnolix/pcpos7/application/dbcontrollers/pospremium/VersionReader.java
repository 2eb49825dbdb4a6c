/*
 * Reads the single version number kept in the DatabaseVersion table, and in prepare overwrites it
 * with the version this program supports. prepare opens its own session, reads without closing it,
 * decides whether to write, replaces the row by a delete then an insert, and always closes the
 * session. Database errors are rethrown as DatabaseException or StorageException with the cause
 * kept and the message prefixed.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.logging.Level;

import pl.com.galnolix.pos72db.DbVersion;
import unnamed.Callback;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.Logger;
import unnamed.StorageException;

/**
 * Reads and records the schema version of a POS database (table DatabaseVersion, one row).
 */
class VersionReader {

    /**
     * MAX makes the query return a single row even when the table holds several rows or none; with
     * no rows, Version comes back null.
     */
    private static final String SELECT_SQL = "SELECT MAX(Version) AS Version FROM DatabaseVersion";

    // The recorded version; ZERO when the database records none.
    static DbVersion readVersion(DbConnection3 session, boolean close) throws DatabaseException {
        try {
            DataRecord rec = DbConnectionFactory.querySingle(session, SELECT_SQL, DbConnectionFactory.newParams(),
                    DbConnectionFactory.defaultMapper(), close);
            // A missing record and a null Version both mean no version is recorded.
            if (rec == null || rec.getValue("Version") == null) {
                return DbVersion.ZERO;
            }
            return new DbVersion(rec.getInteger("Version").intValue());
        } catch (DbException e) {
            throw new DatabaseException("Błąd odczytu wersji bazy danych: " + e.getMessage(), e);
        }
    }

    /**
     * Same as readVersion; the close flag is passed straight through to querySingle.
     */
    static DbVersion read(DbConnection3 session, boolean close) throws DatabaseException {
        return readVersion(session, close);
    }

    /**
     * Brings the database to the supported version: an older recorded version is raised when
     * upgrade is set, and a database with none gets the supported version when recordMissing is
     * set. The shipped schema is the only version, so there are no scripts to run in between.
     * Progress goes to the callback's message and the log.
     */
    static void prepare(DbConnection pool, Callback progress, Logger logger, boolean upgrade, boolean recordMissing)
            throws StorageException {
        DbConnection3 session = pool.openSession();
        try {
            DbVersion stored = readVersion(session, false);
            DbVersion supported = DbVersion.current();
            // Whether a version is missing is judged by code: a stored code equal to ZERO's code
            // counts as none.
            boolean missing = stored.getCode() == DbVersion.ZERO.getCode();
            // Example: stored 3 and supported 5 with upgrade false returns with nothing written,
            // while upgrade true rewrites the row to 5. A stored version at or above the supported
            // one is never lowered.
            if (stored.getCode() >= supported.getCode() || (missing ? !recordMissing : !upgrade)) {
                return;
            }
            String text = "Aktualizacja wersji bazy danych " + stored.getCode() + " -> " + supported.getCode();
            if (progress != null) {
                progress.setMessage(text);
            }
            if (logger != null) {
                logger.log(Level.INFO, "[VersionReader:prepare] " + text);
            }
            // Delete runs before insert so the table ends with exactly one row; both run on the
            // same session without closing it.
            DbConnectionFactory.execute(session, "DELETE FROM DatabaseVersion", "", false);
            DbConnectionFactory.execute(session, "INSERT INTO DatabaseVersion (Version) VALUES (?)",
                    DbConnectionFactory.singleParams(Integer.valueOf(supported.getCode())), "", false);
        } catch (DatabaseException | DbException e) {
            throw new StorageException("Błąd aktualizacji wersji bazy danych: " + e.getMessage(), e);
        } finally {
            // Runs on every path, including the early return and the error path.
            session.close();
        }
    }
}
