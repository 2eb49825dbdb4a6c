/*
 * Checked exception for a card operation that was declined or broken off, optionally keeping the
 * underlying cause.
 */
package pl.com.galnolix.cardpayment;

// A card payment declined or broken off; the message is shown to the cashier.
public class ECardPaymentException extends Exception {

    public ECardPaymentException(String message) {
        super(message);
    }

    public ECardPaymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
