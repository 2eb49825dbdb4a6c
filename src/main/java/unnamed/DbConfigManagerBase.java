/*
 * Shared base of database-backed config managers. The constructor rejects a missing connection
 * with ConfigDbException, so subclasses can use dbConnection without null checks, while the logger
 * is stored as given.
 */
package unnamed;

/**
 * Base of the config managers that keep parameters in the database.
 */
public abstract class DbConfigManagerBase {

    protected final DbConnection dbConnection;
    protected final Logger logger;

    protected DbConfigManagerBase(DbConnection dbConnection, Logger logger) throws ConfigDbException {
        if (dbConnection == null) {
            throw new ConfigDbException("No database connection");
        }
        this.dbConnection = dbConnection;
        this.logger = logger;
    }

    // s cut to at most max characters; null gives "".
    protected String truncate(String s, int max) {
        return s == null ? "" : Paths.truncate(s, max);
    }
}
