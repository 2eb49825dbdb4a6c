/*
 * An exception tied to an InvoiceErrorCode whose name begins the message in every constructor, so
 * the code can be read from the text as well as from getErrorCode. A null code fails with
 * NullPointerException at name().
 */
package unnamed;

/**
 * An invoice error; its message is the error code.
 */
public class InvoiceException extends Exception {

    private final InvoiceErrorCode errorCode;

    public InvoiceException(InvoiceErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public InvoiceException(InvoiceErrorCode errorCode, Throwable cause) {
        super(errorCode.name(), cause);
        this.errorCode = errorCode;
    }

    // the code with a message of its own
    public InvoiceException(InvoiceErrorCode errorCode, String message) {
        super(errorCode.name() + ": " + message);
        this.errorCode = errorCode;
    }

    public InvoiceErrorCode getErrorCode() {
        return errorCode;
    }
}
