/*
 * Checked exception whose only constructor takes both a message and a cause.
 */
package unnamed;

/**
 * A printable document could not be stored or printed.
 */
public class PrintException2 extends Exception {

    public PrintException2(String message, Throwable cause) {
        super(message, cause);
    }
}
