/*
 * Checked exception with only a message, for a stored record that does not parse.
 */
package unnamed;

// A stored record could not be read as the document it should hold.
public class ReceiptFormatException extends Exception {

    public ReceiptFormatException(String message) {
        super(message);
    }
}
