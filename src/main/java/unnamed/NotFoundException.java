/*
 * Checked exception with message and message-plus-cause constructors.
 */
package unnamed;

public class NotFoundException extends Exception {

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
