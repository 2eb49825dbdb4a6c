/*
 * A checked exception for a failed import, with or without the underlying cause.
 */
package unnamed;

public class ImportException extends Exception {

    public ImportException(String message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
