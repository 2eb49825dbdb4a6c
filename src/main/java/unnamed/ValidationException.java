/*
 * A checked exception that carries a message, and optionally the cause that led to it.
 */
package unnamed;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
