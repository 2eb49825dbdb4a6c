/*
 * A checked exception for rule failures; its three constructors pass no message, a message, or a
 * message and a cause to Exception.
 */
package unnamed;

// Failure of a loyalty/promotion rule: a missing answer, bad data or a calculation error.

public class RuleException extends Exception {

    public RuleException() {
        super();
    }

    public RuleException(String message) {
        super(message);
    }

    public RuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
