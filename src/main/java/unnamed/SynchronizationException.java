/*
 * Checked error for a failed sync, with or without an underlying cause kept for the stack trace.
 */
package unnamed;

// A synchronization of the local database with the remote one failed.
public class SynchronizationException extends Exception {

    public SynchronizationException(String message) {
        super(message);
    }

    public SynchronizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
