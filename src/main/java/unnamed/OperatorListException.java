/*
 * Checked exception used by OperatorCodes.nextCode to end code entry, with message and cause
 * constructors.
 */
package unnamed;

public class OperatorListException extends Exception {

    public OperatorListException(String message) {
        super(message);
    }

    public OperatorListException(String message, Throwable cause) {
        super(message, cause);
    }
}
