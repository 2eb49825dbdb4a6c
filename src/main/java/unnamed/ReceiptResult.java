/*
 * An immutable holder of the three values a RuleResult reports; they are fixed at construction and
 * the getters return them unchanged.
 */
package unnamed;

// A calculation outcome: success, or rejected with the message for the cashier.
class ReceiptResult implements RuleResult {

    private final boolean success;
    private final boolean rejected;
    private final String message;

    /**
     * The two flags are stored independently of each other; nothing here ties one to the other.
     */
    ReceiptResult(boolean success, boolean rejected, String message) {
        this.success = success;
        this.rejected = rejected;
        this.message = message;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public boolean isRejected() {
        return rejected;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
