/*
 * checkAccess and authorize work on the same OperationRight values: the first only reports, while
 * the second decides and records. setReceiptOwner changes whose privilege they may use.
 */
package unnamed;

/**
 * Checks the logged-in operator's privilege for POS operations.
 */
public interface RightsChecker {

    void init() throws Exception;

    // true when allowed, if need be after another operator's code; the decision is recorded.
    boolean authorize(OperationRight action, String referenceId, AuthorizationRequest request);

    // Whether the operation is available now or needs authorisation; never prompts.
    AccessState checkAccess(OperationRight action);

    // The receipt's owner, whose privilege may replace the logged-in operator's.
    void setReceiptOwner(Cashier receiptOwner);
}
