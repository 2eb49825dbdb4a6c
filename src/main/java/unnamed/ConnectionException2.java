/*
 * Another DbTransactionException subclass with a message and an optional cause.
 */
package unnamed;

public class ConnectionException2 extends DbTransactionException {

    public ConnectionException2(String message) {
        super(message);
    }

    public ConnectionException2(String message, Throwable cause) {
        super(message, cause);
    }
}
