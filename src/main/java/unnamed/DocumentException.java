/*
 * Checked, with a message only and no constructor for a cause.
 */
package unnamed;

/**
 * A document could not be saved.
 */
public class DocumentException extends Exception {

    public DocumentException(String message) {
        super(message);
    }
}
