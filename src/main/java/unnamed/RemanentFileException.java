/*
 * Checked exception for inventory file errors; the two-argument form keeps the underlying cause,
 * such as an IOException.
 */
package unnamed;

// An inventory (remanent) file or one of its items could not be read.
public class RemanentFileException extends Exception {

    public RemanentFileException(String message) {
        super(message);
    }

    public RemanentFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
