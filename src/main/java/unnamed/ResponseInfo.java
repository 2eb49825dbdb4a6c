/*
 * getTransactionId returns a boxed Long, so the transaction id may be null.
 */
package unnamed;

// The loyalty server's answer a rule set is built from (LoyaltyResult is one).
public interface ResponseInfo {

    Amount getAmount();

    boolean isValid();

    String getMessage();

    boolean isRetryable();

    Long getTransactionId();

    boolean isFinal();
}
