/*
 * Unchecked, so it passes through methods without being declared, though many methods here declare
 * it anyway.
 */
package unnamed;

public class RecordException extends RuntimeException {

    // Alias of getMessage() kept for its callers.
    public String getDescription() {
        return getMessage();
    }

    public RecordException(String message) {
        super(message);
    }

    public RecordException(String message, Throwable cause) {
        super(message, cause);
    }
}
