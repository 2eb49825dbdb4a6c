/*
 * Unchecked exception for a failed commit, carrying a message and, optionally, the underlying
 * cause.
 */
package unnamed;

// A commit failure; not a DbException: callers catch it after DbException (MarketPremiumDbController, PosPremiumController, DataSync).
public class DbCommitException extends RuntimeException {

    public DbCommitException(String message) {
        super(message);
    }

    public DbCommitException(String message, Throwable cause) {
        super(message, cause);
    }
}
