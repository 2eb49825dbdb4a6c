/*
 * Checked exception of the repository port's save, remove and lookup calls, optionally wrapping a
 * cause.
 */
package unnamed;

public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
