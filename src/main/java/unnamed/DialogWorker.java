/*
 * A Runnable that shows the terminal's question through the transaction's listener and records the
 * answer. It then marks itself done and wakes the waiter through DialogCallback.
 */
package unnamed;

import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.EVEAuthorityLevel;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.EVEDialogResult;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.EVEDialogType;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener.EVEInputMode;

/**
 * Asks the terminal's question (2820010: field 3 the text, field 4 its reference, field 5 the kind:
 * 1 yes/no, otherwise a text answer) and keeps the answer for the 2821000 reply: payload, response
 * code (0 answered, 1 cancelled) and reference.
 */
class DialogWorker implements Runnable {

    private final CardPaymentTransaction transaction;
    private final TerminalResponse question;
    private final DialogCallback callback;
    /**
     * The flag is volatile and set last in run, so a thread that sees isDone true also sees the
     * payload and response code written before it.
     */
    private volatile boolean done;
    private String payload = "";
    private String responseCode = "1";

    DialogWorker(CardPaymentTransaction transaction, TerminalResponse question, DialogCallback callback) {
        this.transaction = transaction;
        this.question = question;
        this.callback = callback;
    }

    @Override
    public void run() {
        ICardPaymentVisualEditorListener listener = transaction.listener;
        String text = question.getText(0, 3);
        // When field 5 is "1", the yes/no question is used, and it always counts as answered: yes
        // gives payload "1" and no gives "0".
        if ("1".equals(question.getText(0, 5))) {
            payload = listener.getYesNo(text) ? "1" : "0";
            responseCode = "0";
        } else {
            ICardPaymentVisualEditorListener.IVEExtInfo info = listener.getExtInfo(EVEDialogType.OkCancel,
                    "Płatność kartą", text, null, EVEInputMode.Text, 30, 60, EVEAuthorityLevel.CUSTOMER, null);
            // Only Ok or Yes counts as an answer. Cancel, any other result or a null info leave
            // the defaults, an empty payload with code "1".
            if (info != null && (info.getDialogResult() == EVEDialogResult.Ok || info.getDialogResult() == EVEDialogResult.Yes)) {
                payload = info.getResultText();
                responseCode = "0";
            }
        }
        // done is set before the notify, so a waiter that wakes and checks isDone finds it true.
        done = true;
        callback.dialogFinished();
    }

    boolean isDone() {
        return done;
    }

    String getPayload() {
        return payload;
    }

    String getResponseCode() {
        return responseCode;
    }

    String getReference() {
        return question.getText(0, 4);
    }
}
