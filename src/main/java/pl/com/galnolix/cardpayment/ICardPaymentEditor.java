/*
 * Two-way contract for one card operation: the getters describe the requested operation, its
 * amount and the point of sale, and the setters take back the outcome.
 */
package pl.com.galnolix.cardpayment;

import unnamed.Amount;
import unnamed.DatePeriod;

// The card operation the cash desk asks for (sale, refund, last transaction, day report) and its outcome.
public interface ICardPaymentEditor {

    enum CP_Direction {
        CPD_Sale, CPD_Refund, CPD_LastTransaction, CPD_DayReport
    }

    CP_Direction getDirection();

    Amount getAmount();

    int getPOSNumber();

    int getPOSTransactionNumber();

    int getCashierNumber();

    String getShopInfo();

    String getAppName();

    String getAppVersion();

    DatePeriod getAppDate();

    // A sale keyed by hand (no cashback question).
    boolean getManualSale();

    /**
     * executePayment returns nothing, so these setters are the only way a transaction's outcome
     * reaches the cash desk.
     */
    void setAcceptance(boolean accepted);

    void setSessionFinished(boolean finished);

    void setDeclinedMessage(String message);

    void setAccountNumber(String number);

    void setAmountCashback(Amount amount);
}
