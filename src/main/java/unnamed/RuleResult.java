/*
 * Reports success, rejection and a message for one discount calculation.
 */
package unnamed;

// The outcome of calculating a receipt's loyalty discounts.
public interface RuleResult {

    boolean isSuccess();

    boolean isRejected();

    String getMessage();
}
