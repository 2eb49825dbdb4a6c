/*
 * Checked exception with a message and an optional cause; it adds no fields of its own.
 */
package unnamed;

public class CategoryDataException extends Exception {

    public CategoryDataException(String message) {
        super(message);
    }

    public CategoryDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
