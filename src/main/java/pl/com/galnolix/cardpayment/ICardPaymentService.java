/*
 * Terminal integration: createTransaction ties a new transaction to the window that shows its
 * dialogs, and the is… flags say which operations to offer.
 */
package pl.com.galnolix.cardpayment;

// A card terminal service: makes transactions and says what the terminal offers.
public interface ICardPaymentService {

    ICardPaymentTransaction createTransaction(ICardPaymentVisualEditorListener listener);

    void dispose();

    boolean isActive();

    boolean isFeatureWaitForCardSwipe();

    String getDescription();

    String getName();

    boolean isDailyReportAvailable();

    boolean isLastTransactionAvailable();

    boolean isParingAvailable();

    boolean isMenuAvailable();
}
