/*
 * A LookupException for a failed customer or receipt lookup, built from a message, a message and
 * cause, or a ReceiptError.
 */
package unnamed;

// a lookup of a customer or receipt that failed (a LookupException: InvoiceEditorImpl.findByNip catches it so)
public class ReceiptException2 extends LookupException {

    public ReceiptException2(String message) {
        super(message);
    }

    public ReceiptException2(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is the constant's name, e.g. "CUSTOMER_IS_NOT_TAX_PAYER"; a null error gives
     * "null".
     */
    public ReceiptException2(ReceiptError error) {
        super(String.valueOf(error));
    }
}
