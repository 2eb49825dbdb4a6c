/*
 * A DbTransactionException subclass that ClientConnection and ConnectionFactory throw for socket
 * failures.
 */
package unnamed;

public class ConnectionException extends DbTransactionException {

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
