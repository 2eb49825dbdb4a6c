/*
 * Callbacks that a terminal integration uses to reach people during a card operation: messages,
 * yes/no questions, track-2 reads and typed input.
 */
package pl.com.galnolix.cardpayment;

// The card-payment window: messages, questions and input for the cashier or the customer.
public interface ICardPaymentVisualEditorListener {

    enum EVEDialogType {
        Ok, OkCancel, YesNo
    }

    enum EVEInputMode {
        None, Text, Amount
    }

    enum EVEAuthorityLevel {
        CASHIER, CUSTOMER
    }

    enum EVEDialogResult {
        Ok, Cancel, Yes, No
    }

    // The answer to an input dialog.
    interface IVEExtInfo {
        EVEDialogResult getDialogResult();

        String getResultText();
    }

    void lockEditor();

    void unlockEditor();

    void closeEditor();

    void setMessage(String message);

    String getMSRTrack2(String prompt);

    boolean getYesNo(String question);

    /**
     * The answer carries both the pressed button and the typed text; level says whether the
     * cashier or the customer is expected to answer.
     */
    IVEExtInfo getExtInfo(EVEDialogType type, String title, String prompt, String defaultText, EVEInputMode mode,
            int maxLength, int timeoutSec, EVEAuthorityLevel level, Object owner);

    void showErrorMessage(String message);

    void showErrorMessage(String message, Throwable cause);
}
