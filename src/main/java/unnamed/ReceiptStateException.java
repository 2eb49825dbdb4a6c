/*
 * A checked exception carrying a message and, optionally, the cause that led to it.
 */
package unnamed;

public class ReceiptStateException extends Exception {

    public ReceiptStateException(String message) {
        super(message);
    }

    public ReceiptStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
