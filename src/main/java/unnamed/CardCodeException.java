/*
 * Unchecked exception carrying a message only, so callers need not declare it.
 */
package unnamed;

// A cashier's card code cannot be read.
public class CardCodeException extends RuntimeException {

    public CardCodeException(String message) {
        super(message);
    }
}
