/*
 * Checked exception for a service that is missing, carrying only a message.
 */
package unnamed;

/**
 * A service needed by the document is not available.
 */
public class UnavailableException extends Exception {

    public UnavailableException(String message) {
        super(message);
    }
}
