/*
 * A checked exception with a message only; no cause is kept.
 */
package unnamed;

/**
 * A quantity or price not allowed on a line.
 */
public class QuantityException extends Exception {

    public QuantityException(String message) {
        super(message);
    }
}
