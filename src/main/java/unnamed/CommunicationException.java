/*
 * Checked exception with a message and an optional cause, for a remote request that failed.
 */
package unnamed;

/**
 * A request to a remote service failed: no connection, a server error or an unreadable reply.
 */
public class CommunicationException extends Exception {

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
