/*
 * Checked exception with message and message-plus-cause constructors; OperatorCodes.nextCode
 * throws it.
 */
package unnamed;

public class OperatorAccessException extends Exception {

    public OperatorAccessException(String message) {
        super(message);
    }

    public OperatorAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
