/*
 * Checked exception with only a message, for a receipt unreadable for printing.
 */
package unnamed;

/**
 * A receipt could not be read for printing.
 */
public class ReceiptException extends Exception {

    public ReceiptException(String message) {
        super(message);
    }
}
