/*
 * Checked exception that AssortmentSource's delete, read and save methods throw, with an optional
 * cause.
 */
package unnamed;

public class AssortmentException extends Exception {

    public AssortmentException(String message) {
        super(message);
    }

    public AssortmentException(String message, Throwable cause) {
        super(message, cause);
    }
}
