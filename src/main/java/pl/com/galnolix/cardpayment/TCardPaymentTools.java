/*
 * Sends a card-payment confirmation to the printer, to the self-checkout container or nowhere,
 * according to PRINT_MODE. The public entry point chooses the target and the order, always the
 * original before the copy. The two small overloads each do one hand-off, picked by the static
 * type of their second argument.
 */
package pl.com.galnolix.cardpayment;

import pl.com.galnolix.cardpayment.ICardPaymentPrinter.IEFTPrintableData;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter.PRINT_MODE;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter.PRINT_TYPE;
import unnamed.CardPaymentReceipt;

// Prints card-payment confirmations in the configured print mode.
public class TCardPaymentTools {

    /**
     * The merchant's original (card number masked) and the customer's copy: both at once, the copy
     * only when the cashier asks for it, or both kept in the container for self-checkout.
     */
    public static void print(PRINT_MODE mode, PRINT_TYPE type, ICardPaymentPrinter printer,
            ICardPaymentPrintContainer container, CardPaymentReceipt receipt, ICardPaymentVisualEditorListener listener)
            throws ECardPaymentPrinterException {
        // A null mode throws NullPointerException from the switch; ORIGINAL_AND_COPY has no case
        // of its own and is handled by default.
        switch (mode) {
        case NONE:
            return;
        case SCO:
            // In SCO mode neither the printer nor the listener is used, so this branch raises no
            // ECardPaymentPrinterException.
            print(type, container, receipt.getPrintData(false), false);
            print(type, container, receipt.getPrintData(true), true);
            return;
        case ORIGINAL_AND_ASK_FOR_COPY:
            // If printing the original throws, the copy is neither offered nor printed, and the
            // exception reaches the caller.
            print(type, printer, receipt.getPrintData(false), false);
            if (listener.getYesNo("Czy wydrukować kopię potwierdzenia?")) {
                print(type, printer, receipt.getPrintData(true), true);
            }
            return;
        default:
            print(type, printer, receipt.getPrintData(false), false);
            print(type, printer, receipt.getPrintData(true), true);
        }
    }

    public static void print(PRINT_TYPE type, ICardPaymentPrinter printer, IEFTPrintableData data, boolean copy)
            throws ECardPaymentPrinterException {
        printer.printCardPaymentReceipt(data, type, copy);
    }

    public static void print(PRINT_TYPE type, ICardPaymentPrintContainer container, IEFTPrintableData data, boolean copy) {
        container.add(data, type, copy);
    }
}
