package unnamed;

/**
 * TransactionInfo shows messages only for a retryable result and an amount only for a final one.
 */
public  interface LoyaltyResult extends ResponseInfo {
    // A successful answer is a valid one.
    default boolean isValid() {
        return isSuccess();
    }

    Amount getAmount();
    boolean isSuccess();
    String getMessage();
    boolean isRetryable();
    Long getTransactionId();
    boolean isFinal();
}
