/*
 * Checked, and always built with both a message and its underlying cause.
 */
package unnamed;

/**
 * A document's data (entries, links) could not be read or changed.
 */
public class DocumentDataException extends Exception {

    public DocumentDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
