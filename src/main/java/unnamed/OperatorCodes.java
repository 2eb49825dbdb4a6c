package unnamed;

/**
 * Operator codes entered one after another to authorise an operation.
 */
public interface OperatorCodes {

    // The next code; OperatorAccessException for a bad entry (asked again), OperatorListException when the user gives up.
    String nextCode() throws OperatorAccessException, OperatorListException;
}
