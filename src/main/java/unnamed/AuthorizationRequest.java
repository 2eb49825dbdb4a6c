/*
 * One call that returns OperatorCodes; it can fail with either declared exception.
 */
package unnamed;

/**
 * Asks for another operator's code when the logged-in operator lacks the privilege.
 */
public interface AuthorizationRequest {

    OperatorCodes getOperatorCodes() throws OperatorListException, LotServiceException;
}
