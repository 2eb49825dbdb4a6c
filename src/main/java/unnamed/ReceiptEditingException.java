/*
 * Checked exception that carries a ReceiptEditingError code alongside its message.
 */
package unnamed;

/** A refused change of the customer or loyalty card of a receipt, with its reason. */
public class ReceiptEditingException extends Exception {

    private final ReceiptEditingError error;

    public ReceiptEditingException(ReceiptEditingError error) {
        // With no message given, the message is the error's name, or "null" when error is null.
        super(String.valueOf(error));
        this.error = error;
    }

    public ReceiptEditingException(ReceiptEditingError error, String message) {
        super(message);
        this.error = error;
    }

    public ReceiptEditingException(ReceiptEditingError error, Throwable cause) {
        // Without a cause the message falls back to the error's name; with a cause it takes the
        // cause's message, which may itself be null.
        super(cause == null ? String.valueOf(error) : cause.getMessage(), cause);
        this.error = error;
    }

    public ReceiptEditingError getError() {
        return error;
    }
}
