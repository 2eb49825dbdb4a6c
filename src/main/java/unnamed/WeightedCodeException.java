/*
 * A checked exception with a message and an optional underlying cause.
 */
package unnamed;

public class WeightedCodeException extends Exception {

    public WeightedCodeException(String message) {
        super(message);
    }

    public WeightedCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
