/*
 * Unchecked exception a dialog throws to refuse closing.
 */
package unnamed;

/**
 * A dialog refused to close (unchecked: a panel may veto from setActive).
 */
public class CloseVetoException extends RuntimeException {

    public CloseVetoException(String message) {
        super(message);
    }
}
