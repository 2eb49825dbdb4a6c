/*
 * Runs FirstDataService against FirstDataTerminal over a local socket. The test writes the
 * terminal's address, timeout and print mode into a Preferences node, which Settings reads. Each
 * operation goes through createTransaction(window).executePayment(editor). Editor supplies the
 * direction and amount and records acceptance, session end and decline text, while Window collects
 * messages. CardPaymentPrinterStandIn serves as both printers and keeps every printout in order,
 * so assertions index that list. The node is removed in finally, so later runs start without these
 * keys.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import standin.CardPaymentPrinterStandIn;
import standin.FirstDataTerminal;

// Card sale, a refused sale, a refund, the last transaction and the day report on the stand-in terminal over TCP.
class FirstDataServiceTest {

    /**
     * Answers the service with a fixed POS, transaction, cashier and shop, and keeps the values
     * the service sets back so the test can assert on them.
     */
    static class Editor implements ICardPaymentEditor {
        final CP_Direction direction;
        final Amount amount;
        boolean accepted;
        boolean finished;
        String declined;

        Editor(CP_Direction direction, String amount) {
            this.direction = direction;
            this.amount = AmountFactory.parse(amount);
        }

        public CP_Direction getDirection() { return direction; }
        public Amount getAmount() { return amount; }
        public int getPOSNumber() { return 1; }
        public int getPOSTransactionNumber() { return 17; }
        public int getCashierNumber() { return 3; }
        public String getShopInfo() { return "Sklep"; }
        public String getAppName() { return "PCPOS7"; }
        public String getAppVersion() { return "7.2"; }
        public DatePeriod getAppDate() { return DateUtils.now(); }
        public boolean getManualSale() { return false; }
        public void setAcceptance(boolean value) { accepted = value; }
        public void setSessionFinished(boolean value) { finished = value; }
        public void setDeclinedMessage(String message) { declined = message; }
        public void setAccountNumber(String number) { }
        public void setAmountCashback(Amount value) { }
    }

    /**
     * Keeps every message and error text in order. Prompts return empty text or refuse, and
     * getExtInfo returns null.
     */
    static class Window implements ICardPaymentVisualEditorListener {
        final List<String> messages = new ArrayList<String>();
        public void lockEditor() { }
        public void unlockEditor() { }
        public void closeEditor() { }
        public void setMessage(String message) { messages.add(message); }
        public String getMSRTrack2(String prompt) { return ""; }
        public boolean getYesNo(String question) { return false; }
        public IVEExtInfo getExtInfo(EVEDialogType type, String title, String prompt, String def, EVEInputMode mode,
                int maxLength, int timeoutSec, EVEAuthorityLevel level, Object owner) { return null; }
        public void showErrorMessage(String message) { messages.add(message); }
        public void showErrorMessage(String message, Throwable cause) { messages.add(message); }
    }

    @Test
    void saleRefusalAndDayReport() throws Exception {
        Preferences node = Preferences.userRoot().node("pcpos7-test-firstdata");
        File reports = Files.createTempDirectory("fda").toFile();
        TCardPaymentDailyReportData.setReportDir(reports);
        // Port 0 lets the terminal take a free port, which getPort reports for the settings below.
        try (FirstDataTerminal terminal = new FirstDataTerminal(0)) {
            // With this limit the 123.45 sale passes and the 900.00 sale is refused.
            terminal.setLimit(50000);
            node.put("FData_IP", "127.0.0.1");
            node.putInt("FData_Port", terminal.getPort());
            node.putInt("FData_WaitTimeoutSec", 5);
            node.put("FData_PrintMode", "ORIGINAL_AND_COPY");
            CardPaymentPrinterStandIn printer = new CardPaymentPrinterStandIn();
            Logger log = new Logger(java.util.logging.Logger.getLogger("fda-test"));
            FirstDataService service = new FirstDataService(null, new Settings(node), printer, printer, log, log, true,
                    "T1", new DefaultHandlerFactory());

            Editor sale = new Editor(ICardPaymentEditor.CP_Direction.CPD_Sale, "123.45");
            service.createTransaction(new Window()).executePayment(sale);
            assertTrue(sale.accepted && sale.finished);
            // With ORIGINAL_AND_COPY, index 0 is the sale's original and index 1 its copy, and the
            // amount 123.45 shows as 12345.
            assertEquals("PIN original S 12345 VISA ************1234", printer.printed.get(0));
            assertTrue(printer.printed.get(1).startsWith("PIN copy S 12345 VISA ****"));

            Editor tooMuch = new Editor(ICardPaymentEditor.CP_Direction.CPD_Sale, "900.00");
            service.createTransaction(new Window()).executePayment(tooMuch);
            assertFalse(tooMuch.accepted);
            assertTrue(tooMuch.declined.startsWith("Odmowa."));
            // The count stays 1 after the refusal, so the terminal counts only the accepted sale.
            assertEquals(1, terminal.getTransactionCount());

            Editor refund = new Editor(ICardPaymentEditor.CP_Direction.CPD_Refund, "23.45");
            service.createTransaction(new Window()).executePayment(refund);
            assertTrue(refund.accepted);
            // Index 3 leaves one printout between the sale's copy and the refund's original, and
            // that printout comes from the refused sale.
            assertEquals("PIN original R 2345 VISA ************1234", printer.printed.get(3));
            // the last transaction is fetched again and its copy printed
            Window last = new Window();
            // Last-transaction and day-report requests carry amount 0.
            service.createTransaction(last).executePayment(new Editor(ICardPaymentEditor.CP_Direction.CPD_LastTransaction, "0"));
            assertTrue(last.messages.get(last.messages.size() - 1).endsWith("Zaakceptowano "));
            // Index 5 follows the refund's copy at 4, and its " 2345 " shows the refund was the
            // transaction fetched.
            assertTrue(printer.printed.get(5).startsWith("PIN copy") && printer.printed.get(5).contains(" 2345 "));
            Window w = new Window();
            service.createTransaction(w).executePayment(new Editor(ICardPaymentEditor.CP_Direction.CPD_DayReport, "0"));
            // The report totals only accepted transactions: one sale of 123.45 and one refund of
            // 23.45.
            assertEquals("REPORT TID00001 sales 1 123.45 refunds 1 23.45", printer.printed.get(printer.printed.size() - 1));
            // The day report also leaves exactly one file in the folder given to setReportDir.
            assertEquals(1, reports.listFiles().length);
        } finally {
            node.removeNode();
        }
    }
}
