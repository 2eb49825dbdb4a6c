package unnamed;

/**
 * An invoice error; its message is the error code.
 */
public class InvoiceException extends Exception {

    public InvoiceException(InvoiceErrorCode errorCode) {
        super(errorCode.name());
    }

    public InvoiceException(InvoiceErrorCode errorCode, Throwable cause) {
        super(errorCode.name(), cause);
    }
}
