/*
 * Printer contract for card-payment output: single confirmations described by IEFTPrintableData,
 * and day-report summaries built by TCardPaymentDailyReportData. Every print call can fail with
 * ECardPaymentPrinterException.
 */
package pl.com.galnolix.cardpayment;

import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData.TEFTDailyReportPrintableData;

// The printer of card-payment confirmations and day reports.
public interface ICardPaymentPrinter {

    // How confirmations are printed: not at all, original and copy, original and copy on request, or kept for self-checkout.
    enum PRINT_MODE {
        NONE, ORIGINAL_AND_COPY, ORIGINAL_AND_ASK_FOR_COPY, SCO
    }

    // Kind of confirmation: PIN-verified, signature, non-approval (customer copy) or decline.
    enum PRINT_TYPE {
        PIN, SIGNATURE, NON_APPROVAL, DECLINE
    }

    /**
     * UNKNOWN is the only value, so every call to printCardPaymentDailyReport passes it.
     */
    enum REPORT_MODE {
        UNKNOWN
    }

    // What a confirmation shows.
    interface IEFTPrintableData {

        /**
         * The enum is spelled AUTORIZATION_METHOD, and other code refers to it by that spelling.
         */
        enum AUTORIZATION_METHOD {
            PIN, SIGNATURE, CONTACTLESS, MOBILE, BLIK
        }

        String getMessageReceipt();

        AUTORIZATION_METHOD getAuthorizationMethod();

        String getCardName();

        String getPrimaryAccountNumber_Receipt();

        /**
         * An int, unlike the Amount objects used for other money values in the package.
         */
        int getAmountTransaction();

        String getTransactionType();
    }

    // Makes the printer ready for a confirmation (ends a pending receipt); signature: a signature line follows.
    void freePrinter(boolean cut, boolean signature, String pan) throws ECardPaymentPrinterException;

    /**
     * copy tells the printer whether data is the copy or the original; TCardPaymentTools always
     * sends the original first.
     */
    void printCardPaymentReceipt(IEFTPrintableData data, PRINT_TYPE type, boolean copy) throws ECardPaymentPrinterException;

    void printCardPaymentDailyReport(TEFTDailyReportPrintableData data, REPORT_MODE mode) throws ECardPaymentPrinterException;
}
