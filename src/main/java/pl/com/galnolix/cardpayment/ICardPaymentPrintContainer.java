/*
 * Holds confirmations back instead of printing them; in SCO mode TCardPaymentTools adds both the
 * original and the copy here, told apart by copy.
 */
package pl.com.galnolix.cardpayment;

import pl.com.galnolix.cardpayment.ICardPaymentPrinter.IEFTPrintableData;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter.PRINT_TYPE;

// Keeps confirmations to be printed later with the receipt (self-checkout mode).
public interface ICardPaymentPrintContainer {

    void add(IEFTPrintableData data, PRINT_TYPE type, boolean copy);
}
