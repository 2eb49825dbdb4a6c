/*
 * Checked exception with a message and an optional cause, nothing more.
 */
package unnamed;

public class CategoryException extends Exception {

    public CategoryException(String message) {
        super(message);
    }

    public CategoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
