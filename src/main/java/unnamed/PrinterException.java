/*
 * Unchecked exception, so callers need not declare or catch it.
 */
package unnamed;

/**
 * The printer could not be asked or used.
 */
public class PrinterException extends RuntimeException {

    public PrinterException(String message) {
        super(message);
    }
}
