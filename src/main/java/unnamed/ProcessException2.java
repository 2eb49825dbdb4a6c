/*
 * Checked exception with a message-only constructor and a message-plus-cause constructor.
 */
package unnamed;

public class ProcessException2 extends Exception {

    public ProcessException2(String message) {
        super(message);
    }

    public ProcessException2(String message, Throwable cause) {
        super(message, cause);
    }
}
