/*
 * Checked exception that ICardPaymentPrinter methods throw when printing fails, optionally keeping
 * the underlying cause.
 */
package pl.com.galnolix.cardpayment;

// The card-payment printer failed to print a confirmation or report.
public class ECardPaymentPrinterException extends Exception {

    public ECardPaymentPrinterException(String message) {
        super(message);
    }

    public ECardPaymentPrinterException(String message, Throwable cause) {
        super(message, cause);
    }
}
