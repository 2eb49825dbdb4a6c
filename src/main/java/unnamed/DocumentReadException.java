/*
 * A checked exception for a failed document read, made either with a message alone or with the
 * underlying cause kept.
 */
package unnamed;

/**
 * A document could not be read from the database.
 */
public class DocumentReadException extends Exception {

    public DocumentReadException(String message) {
        super(message);
    }

    public DocumentReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
