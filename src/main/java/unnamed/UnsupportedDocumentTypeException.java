/*
 * Checked exception for a document type this data source cannot handle, with a message and,
 * optionally, the cause that led to it.
 */
package unnamed;

/**
 * The requested document type is not handled by this data source.
 */
public class UnsupportedDocumentTypeException extends Exception {

    public UnsupportedDocumentTypeException(String message) {
        super(message);
    }

    public UnsupportedDocumentTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
