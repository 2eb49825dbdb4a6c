/*
 * Checked error for a document that failed to reach the central database; it carries only a
 * message.
 */
package unnamed;

/**
 * A document could not be sent to the central database.
 */
public class SyncException extends Exception {

    public SyncException(String message) {
        super(message);
    }
}
