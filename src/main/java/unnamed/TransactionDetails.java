/*
 * Describes a loyalty transaction for the sale screen through getters and flags. applyDiscount is
 * the one action; it uses a Callback and may fail with RuleException. isOnline and isOffline are
 * separate methods, so an implementation answers each on its own.
 */
package unnamed;

// What the sale screen shows of a loyalty transaction: status, messages, discount and flags.
public interface TransactionDetails {

    String getStatusMessage();

    String getSubtitle();

    DisplayMessage[] getItems();

    Amount getDiscount();

    RecordCursor getResponses();

    String getTitle();

    String getDescription();

    String getCode();

    String getLabel();

    String getHint();

    Amount getTotal();

    boolean isDiscounted();

    boolean isCancelable();

    boolean isAvailable();

    boolean isPrinted();

    boolean isExpired();

    boolean isRequired();

    boolean isVisible();

    boolean isEnabled();

    boolean isLocked();

    boolean isOnline();

    String getVendor();

    AppliedDiscount applyDiscount(Callback connection) throws RuleException;

    boolean isOffline();

    PaymentEntry getPayment();

    boolean isClosed();

    LoyaltySystemType getType();
}
