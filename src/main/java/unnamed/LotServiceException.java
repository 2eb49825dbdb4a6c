/*
 * Checked exception with constructors for a message alone or a message with its cause.
 */
package unnamed;

public class LotServiceException extends Exception {

    public LotServiceException(String message) {
        super(message);
    }

    public LotServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
