/*
 * One terminal operation: executePayment reads the request from the editor and reports back only
 * through the editor's setters.
 */
package pl.com.galnolix.cardpayment;

// One card operation run on a terminal.
public interface ICardPaymentTransaction {

    void executePayment(ICardPaymentEditor editor);

    boolean isLastTransactionAvailable();
}
