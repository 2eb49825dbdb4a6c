/*
 * Carries only a message up to PosDataException; there is no constructor that takes a cause.
 */
package unnamed;

/** A row could not be written because its name is already used by another row. */
public class DuplicateNameException extends PosDataException {

    public DuplicateNameException(String message) {
        super(message);
    }
}
