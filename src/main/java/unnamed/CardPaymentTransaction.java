/*
 * Runs one card-terminal operation for a POS editor and reports the outcome back to that editor.
 * executePayment locks the UI, builds a receipt and hands control to runTerminalTransaction. That
 * method opens a TerminalConnection and sends an initialization request. It then either delegates
 * to fetchDayReport or fetchLastTransaction, or registers a sale, cashback sale or refund and
 * reads terminal messages until a final result arrives. Outcomes reach executePayment as a normal
 * return or as an ECardPaymentException, and it copies them into the editor. The cashback field is
 * shared across the cashback prompt, the terminal-result checks and the final copy into the
 * editor.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentEditor.CP_Direction;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter.PRINT_MODE;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter.PRINT_TYPE;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter.REPORT_MODE;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData.TDailyReportTransaction;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData.TEFTDailyReportPrintableData;
import pl.com.galnolix.cardpayment.TCardPaymentTools;

/**
 * Definicja transakcji platniczej kartami
 */
class CardPaymentTransaction implements ICardPaymentTransaction
{

    /**
     * UI callbacks used throughout: locking and unlocking the editor, status messages, yes/no and
     * input dialogs, error boxes and closing the editor.
     */
    final ICardPaymentVisualEditorListener listener;
    /**
     * Session object that supplies the connection parameters, the loggers, the printer and print
     * container, the print mode and the behaviour flags read in this class.
     */
    private final FirstDataService tfdaSession;
    /**
     * Null means no cashback. It is set from the cashier's dialog in runTerminalTransaction, then
     * cleared or replaced by the amount the terminal confirms, and copied into the editor by
     * executePayment after success.
     */
    private Amount cashback = null;
    /**
     * Set to false when waitForCardholderResponse starts. Set to true when the terminal signals it
     * has moved on, or when the cardholder question times out.
     */
    boolean cardholderConfirmed;

    /**
     * Only stores its collaborators; no terminal connection exists until executePayment runs.
     */
    CardPaymentTransaction(ICardPaymentVisualEditorListener aListener, FirstDataService aServic)
    {
        listener = aListener;
        tfdaSession = aServic;
    }

    /**
     * Zainicjowanie transakcji
     */
    @Override
    public void executePayment(ICardPaymentEditor aEditor)
    {
        // The success path later unlocks or closes the editor, and the ECardPaymentException path
        // unlocks it, so the cashier cannot edit while the terminal is in use.
        listener.lockEditor();
        listener.setMessage("Komunikacja z terminalem...");  //$NON-NLS-1$
        try {
            // Only the log text depends on the direction here; the actual branching between
            // report, last transaction, refund and sale happens in runTerminalTransaction.
            if (aEditor.getDirection() == CP_Direction.CPD_DayReport) {
                tfdaSession.fdaSettings.log(Level.FINE, "-> Rozpoczęcie operacji pobrania raportu zamknięcia dnia");
            } else if (aEditor.getDirection() == CP_Direction.CPD_LastTransaction) {
                tfdaSession.fdaSettings.log(Level.FINE, "-> Rozpoczęcie operacji pobrania ostatniej transakcji");
            } else if (aEditor.getDirection() == CP_Direction.CPD_Refund){
                tfdaSession.fdaSettings.log(Level.FINE, String.format("-> Rozpoczęcie transakcji zwrotu na kwotę %szł", aEditor.getAmount().format("0.00")));
            }
            else
            {
                tfdaSession.fdaSettings.log(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %szł", aEditor.getAmount().format("0.00")));
            }

            listener.getMSRTrack2(""); //$NON-NLS-1$

            // This receipt object is filled later from the TLVs of the terminal's final response
            // and is the source for every printout of this operation.
            CardPaymentReceipt receipt = new CardPaymentReceipt(aEditor);

            // runTerminalTransaction wraps any other throwable from its exchange into
            // ECardPaymentException. The catch below therefore handles declines, terminal errors
            // and communication failures alike.
            runTerminalTransaction(
                aEditor.getAmount(),
                aEditor.getPOSNumber(),
                aEditor.getDirection(),
                aEditor.getPOSTransactionNumber(),
                aEditor.getCashierNumber(),
                receipt,
                aEditor);

            if (aEditor.getDirection() == CP_Direction.CPD_DayReport || aEditor.getDirection() == CP_Direction.CPD_LastTransaction) {
                tfdaSession.fdaSettings.log(Level.FINE, String.format("<- Zakończono operację"));
            } else {
                tfdaSession.fdaSettings.log(Level.FINE, String.format("<- Zakończono transakcję"));
            }

            // Reaching this line also covers a paid sale whose receipt failed to print, and a
            // last-transaction fetch whose stored result was a decline. fetchLastTransaction
            // reports that decline as a message, not as an exception.
            aEditor.setAcceptance(true);
            aEditor.setSessionFinished(true);
            aEditor.setDeclinedMessage(""); //$NON-NLS-1$
            aEditor.setAccountNumber(""); //$NON-NLS-1$
            // After a successful exchange this holds the cashback confirmed by the terminal, not
            // necessarily the amount typed by the cashier.
            if (cashback != null) {
                aEditor.setAmountCashback(cashback);
            }

            // Report and last-transaction fetches leave the editor open so the result message set
            // by the fetch methods stays readable. A payment shows acceptance for 1.5 s and then
            // closes the editor.
            if (aEditor.getDirection() == CP_Direction.CPD_DayReport || aEditor.getDirection() == CP_Direction.CPD_LastTransaction) {
                listener.unlockEditor();
            } else {
                listener.setMessage("Transakcja zaakceptowana."); //$NON-NLS-1$
                CommonTools.sleep(1500);
                listener.closeEditor();
            }

        } catch (ECardPaymentException e) {
            // On failure the editor stays open and shows the exception text, e.g. a decline
            // message with the terminal's receipt text appended. The session is still marked
            // finished, with acceptance false.
            tfdaSession.fdaSettings.log(Level.WARNING, "<- " + e.getMessage());
            aEditor.setAcceptance(false);
            aEditor.setSessionFinished(true);
            aEditor.setDeclinedMessage(e.getMessage());
            aEditor.setAccountNumber(""); //$NON-NLS-1$
            CommonTools.sleep(250);
            listener.setMessage(e.getMessage());
            listener.unlockEditor();
        }
    }

    /**
     * Obsługa transakcji
     */
    private void runTerminalTransaction(Amount aAmount, int aPOSNumber, ICardPaymentEditor.CP_Direction aTransactionType, int aPOSTransactionNumber, int aCashierNumber,
        CardPaymentReceipt aReceipt, ICardPaymentEditor editor)
        throws ECardPaymentException
    {
        String AmountString;
        String AmountCashbackString;
        String TransactionType;
        // A new connection is built for each call from the session's settings. The finally block
        // below closes it. The fetch methods also close it, and cancelPayment closes and reopens
        // it.
        TerminalConnection connection = new TerminalConnection(tfdaSession.serialPort, tfdaSession.fdaSettings, tfdaSession.connectionType, tfdaSession.rs232ConnectString,
            tfdaSession.waitTimeoutMillis, tfdaSession.ipAddress, tfdaSession.port);

        try {
            connection.open();

            /* 
             * RQ - inicjalizacja
             */
            List<TlvEntry> lv = new ArrayList<TlvEntry>();

            // The initialization request carries four TLVs: application name, application version,
            // application date in the given pattern, and a fixed value under tag 1C19.
            TlvEntry tlv1 = new TlvEntry();
            tlv1.setTagValue("1C10", editor.getAppName());
            lv.add(tlv1);

            TlvEntry tlv2 = new TlvEntry();
            tlv2.setTagValue("1C11", editor.getAppVersion());
            lv.add(tlv2);

            TlvEntry tlv3 = new TlvEntry();
            tlv3.setTagValue("1C12", editor.getAppDate().format("yyyy/MM/dd hh:mm:ss"));
            lv.add(tlv3);

            TlvEntry tlv4 = new TlvEntry();
            tlv4.setTagValue("1C19", "0046010");
            lv.add(tlv4);

            // Initialization request of type 2841111 with the TLV list attached; fields 0 and 2 of
            // the reply are read below.
            connection.sendWithTlvs(lv, "2841111", "0", "", "", "", "", "0"); //$NON-NLS-1$ //$NON-NLS-2$

            /*
             * RS - inicjalizacja
             */
            TerminalResponse response = connection.receive(true);
            // The catch takes any Exception, so both an unparsable reply and a non-zero code reach
            // the caller with the communication-error text.
            try {
                if (Integer.parseInt(response.getText(0, 2)) != 0) {
                    throw new ECardPaymentException("Terminal odrzuca inicjalizację transakcji"); //$NON-NLS-1$
                }
            } catch (Exception e) {
                throw new ECardPaymentException("Błąd komunikacji z terminalem."); //$NON-NLS-1$
            }
            // Fixed two-second pause between the accepted initialization and the next request on
            // the same connection.
            CommonTools.sleep(2000);
            // Report and last-transaction requests return here, before any cashback prompt or
            // registration. The finally below still closes the connection after the fetch method
            // has done so.
            if (aTransactionType == CP_Direction.CPD_DayReport) {
                fetchDayReport(connection);
                return; // exit here
            }
            if (aTransactionType == CP_Direction.CPD_LastTransaction) {
                fetchLastTransaction(aReceipt, connection);
                return; // exit here
            }

            /*
             * Sprawdzenie czy wyplata gotowki
             */
            if (tfdaSession.printAfterTransaction && aTransactionType != CP_Direction.CPD_Refund && !editor.getManualSale()) {
                if (listener.getYesNo("Czy zapłata z wypłatą gotówki (CashBack)?")) {
                    ICardPaymentVisualEditorListener.IVEExtInfo getGivenFunds = null;
                    // The dialog is shown again while it returns a result other than Ok, Cancel or
                    // Yes. A null result ends the loop at once.
                    do {
                        getGivenFunds =
                            listener.getExtInfo(ICardPaymentVisualEditorListener.EVEDialogType.OkCancel, "Płatność kartą", "Podaj kwotę wypłaty CashBack", //$NON-NLS-1$ //$NON-NLS-2$
                    		null, ICardPaymentVisualEditorListener.EVEInputMode.Amount, 7, 30,
                    		ICardPaymentVisualEditorListener.EVEAuthorityLevel.CUSTOMER, null);
                    } while (getGivenFunds != null
                        && getGivenFunds.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Ok
                        && getGivenFunds.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Cancel
                        && getGivenFunds.getDialogResult() != ICardPaymentVisualEditorListener.EVEDialogResult.Yes);
                    // Ok or Yes take the entered text as the cashback amount. Cancel or a null
                    // result leave the field as it was.
                    if (getGivenFunds != null
                        && (getGivenFunds.getDialogResult() == ICardPaymentVisualEditorListener.EVEDialogResult.Ok || getGivenFunds.getDialogResult() == ICardPaymentVisualEditorListener.EVEDialogResult.Yes)) {
                        cashback = AmountFactory.parse(getGivenFunds.getResultText());
                    }
                }
            }

            /*
             * RQ - rejestracja transakcji
             */
            AmountString = aAmount.multiply(AmountFactory.SCALE).format("000000000000");
            AmountCashbackString = ""; //$NON-NLS-1$
            TransactionType = "00";
            // With cashback, the amount field carries only the purchase part and the cashback goes
            // in its own field under type code 09. For example, a total of 100.00 with cashback
            // 20.00 sends 80.00 and 20.00, each scaled.
            if (cashback != null) {
                AmountCashbackString = cashback.multiply(AmountFactory.SCALE).format("000000000000");
                AmountString = aAmount.multiply(AmountFactory.SCALE).subtract(cashback.multiply(AmountFactory.SCALE)).format("000000000000");
                TransactionType = "09";
            }
            // Refund code 20 takes precedence over the cashback code. These codes 00, 09 and 20
            // are the same ones parseReportRecord maps back to SALE and REFUND.
            if (aTransactionType == CP_Direction.CPD_Refund) {
                TransactionType = "20";
            }
            
            // Registration request of type 2811011. cancelPayment resends the same type and amount
            // fields with the last field 1 instead of 0.
            connection.send("2811011", TransactionType, AmountString, AmountCashbackString, "", "", "", "", "", "", "0"); //$NON-NLS-1$

            listener.setMessage("Proszę czekać..."); //$NON-NLS-1$

            /*
             * RS - rejestracja transakcji
             */
            boolean transactionEnd = false;
            TerminalResponse response1;
            do {
                response1 = connection.receive(true);
                switch (response1.getMessageType()) {
                    case 2810000: {

                        transactionEnd = true;

                        // The 9999 start value means that a reply whose code cannot be parsed is
                        // treated as a failure by the catch below and rethrown.
                        int responseCode = 9999;
                        // Marks the signature-mismatch rejection so the catch below does not
                        // mistake it for a mere print problem after a code 0.
                        boolean bUnSign = false;
                        String seq = "";
                        try {
                            responseCode = Integer.parseInt(response1.getText(0, 4));

                            if (response1.getTlvList() != null) {
                                // The receipt is filled before any printing so that both approval
                                // and decline printouts use the terminal's data.
                                aReceipt.fillFromTlv(response1.getTlvList());
                            }

                            switch (responseCode) {
                                case 0: {

                                    // printTransactionReceipt returns false only when the cashier
                                    // rejected the signature and the void succeeded. The sale is
                                    // then reported as rejected.
                                    if (!printTransactionReceipt(connection, response1, aReceipt, false, TransactionType, AmountString, AmountCashbackString)) {
                                        bUnSign = true;
                                        throw new ECardPaymentException("Transakcja odrzucona. Niezgodność podpisu.");
                                    }

                                    // Tag 40707 carries the cashback the terminal actually paid,
                                    // in scaled units. Both 0 and -1 are treated as no cashback,
                                    // so the field is cleared and the cashier is warned.
                                    if (cashback != null && (response1.getTagInt(40707) == 0 || response1.getTagInt(40707) == -1)) {
                                        cashback = null;
                                        listener.showErrorMessage("Płatność wykonana poprawnie jednak karta nie obsługuje funkcji" //$NON-NLS-1$
                                            + " CashBack lub brak potwierdzenia z terminala. Transakcja bez wypłaty gotówki."); //$NON-NLS-1$
                                    }

                                    if (cashback != null
                                        && (response1.getTagInt(40707) != 0 && response1.getTagInt(40707) != -1)) {
                                        // The confirmed value is scaled back to two decimals. If
                                        // it differs from the requested amount the cashier is
                                        // warned, and in every case the terminal's value replaces
                                        // the requested one.
                                        Amount otrzymanoKwotaCashBack = AmountFactory.of(response1.getTagInt(40707));
                                        otrzymanoKwotaCashBack = otrzymanoKwotaCashBack.divide(AmountFactory.SCALE, 2);
                                        if (cashback.compareTo(otrzymanoKwotaCashBack) != 0) {
                                            listener.showErrorMessage("Płatność wykonana poprawnie, wartość CashBack uległa zmianie." //$NON-NLS-1$
                                                + " Kwota cashback " + otrzymanoKwotaCashBack.format("0.00")); //$NON-NLS-1$
                                        }
                                        cashback = otrzymanoKwotaCashBack;
                                    }
                                 
                                    // Returning here ends both the loop and the method; the
                                    // finally below closes the connection.
                                    return;
                                }

                                // Code 1000 is a decline. The terminal's message text from the
                                // receipt, if any, is appended on a new line before the decline
                                // slip is printed and the exception is thrown.
                                case 1000: {
                                    String errorMessage = "Odmowa."; //$NON-NLS-1$

                                    String messageReceipt = aReceipt.getPrintData(false).getMessageReceipt();
                                    if (messageReceipt != null && messageReceipt.length() > 0) {
                                        errorMessage += "\n" + messageReceipt;
                                    }

                                    printDeclinedReceipt(aReceipt);

                                    throw new ECardPaymentException(errorMessage);
                                }

                                // Codes 4400 to 4403 concern the original transaction of a refund.
                                // Each prints a decline slip and aborts with its own message.
                                case 4400: {
                                    String errorMessage = "Oryginalna transakcja nie znaleziona."; //$NON-NLS-1$

                                    printDeclinedReceipt(aReceipt);

                                    throw new ECardPaymentException(errorMessage);
                                }

                                case 4401: {
                                    String errorMessage = "Oryginalna transakcja rozliczona."; //$NON-NLS-1$

                                    printDeclinedReceipt(aReceipt);

                                    throw new ECardPaymentException(errorMessage);
                                }

                                case 4402: {
                                    String errorMessage = "Oryginalna transakcja nie zatwierdzona"; //$NON-NLS-1$

                                    printDeclinedReceipt(aReceipt);

                                    throw new ECardPaymentException(errorMessage);
                                }

                                case 4403: {
                                    String errorMessage = "Typ lub kwota transakcji pierwotnej oraz zwrotu nie są zgodne."; //$NON-NLS-1$

                                    printDeclinedReceipt(aReceipt);

                                    throw new ECardPaymentException(errorMessage);
                                }

                                // The only failure code that prints no decline slip.
                                case 4407: {
                                    String errorMessage = "Transakcja wstrzymana na urządzeniu."; //$NON-NLS-1$

                                    throw new ECardPaymentException(errorMessage);
                                }

                                // Any other code aborts with the numeric code in the message, e.g.
                                // "Kod błędu: 5" for code 5.
                                default: {
                                    String errorMessage = "Transakcja przerwana. Kod błędu: " + responseCode; //$NON-NLS-1$

                                    printDeclinedReceipt(aReceipt);

                                    throw new ECardPaymentException(errorMessage);
                                }
                            }
                        } catch (Throwable f) {
                            // A failure after code 0 that is not the signature rejection, such as
                            // a print error, is logged and shown. The method then returns
                            // normally, so the payment still counts as accepted. Declines have a
                            // non-zero code and are rethrown.
                            if (responseCode == 0 && !bUnSign) {
                                tfdaSession.fdaSettings.log(Level.SEVERE, "Płatność wykonana poprawnie jednak wystąpił probem z wydrukiem potwierdzenia.", f);
                                listener.showErrorMessage("Płatność wykonana poprawnie jednak wystąpił probem z wydrukiem potwierdzenia.");
                                return;
                            }
                            throw f;
                        }
                    }
                    // Progress notice from the terminal; only the status text changes.
                    case 2820110: {
                        listener.setMessage("Proszę czekać..."); //$NON-NLS-1$
                        break;
                    }
                    // Display message from the terminal. When skipMobilePaymentQuestion is set and
                    // field 3 holds the mobile-payment question, the message is skipped without an
                    // answer.
                    case 2820010: {
                        if (tfdaSession.skipMobilePaymentQuestion) {
                            String msg = response1.getText(0, 3);
                            if (msg.contains("Czy uzyc platnosci mobilnej?")) { //$NON-NLS-1$
                                break;
                            }
                        }
                        // A field 5 other than "0" means the terminal expects an answer, which
                        // waitForCardholderResponse collects. "0" means the text in field 3 is
                        // only displayed.
                        if (!response1.getText(0, 5).equals("0")) { //$NON-NLS-1$
                            waitForCardholderResponse(connection, response1);
                        } else {
                            listener.setMessage(response1.getText(0, 3));
                        }
                        break;
                    }
                    // The terminal asks for a longer wait. Field 2 is in seconds and becomes the
                    // read timeout in milliseconds, e.g. "45" gives 45000.
                    case 2830110: {
                        int iTicks = Integer.parseInt(response1.getText(0, 2));
                        connection.setTimeout(iTicks * 1000);
                        break;
                    }
                    // Here a terminal error is only logged and the loop keeps reading.
                    // cancelPayment, fetchLastTransaction and fetchDayReport abort on the same
                    // message type.
                    case 2830010: {
                        tfdaSession.fdaSettings.log(Level.WARNING, "Terminal zgłasza błąd."); //$NON-NLS-1$
                        break;
                    }
                    default: {
                        tfdaSession.fdaSettings.log(Level.WARNING, "Nierozpoznany typ wiadomości: " + response1.getMessageType()); //$NON-NLS-1$
                        break;
                    }
                }
            } while (!transactionEnd);
        } catch (ECardPaymentException e) {
            throw e;
        } catch (Throwable e) {
            tfdaSession.fdaSettings.log(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", e); //$NON-NLS-1$
            throw new ECardPaymentException("Poważny błąd podczas komunikacji z terminalem.", e); //$NON-NLS-1$
        } finally {
            // Runs on every exit, including the early returns for the report and last-transaction
            // branches.
            connection.close();
        }
    }

    /**
     * Drukowanie przebiegu transakcji
     *
     * @return false jezeli transakcja zostala uniewazniona z powodu niezgodnosci podpisu
     */
    private boolean printTransactionReceipt(
        TerminalConnection connection, TerminalResponse response, CardPaymentReceipt aReceipt, boolean nobuffer,
        String TransactionType, String AmountString, String AmountCashbackString)
    {
        // With print mode NONE nothing is printed and the result is true, so the payment is not
        // affected.
        if (tfdaSession.printMode != PRINT_MODE.NONE) {
            try {
                // Tag 6920 is read as a string of flag characters. A '1' at index 3 or 4 means a
                // signature is needed; a '1' at index 5 or 6 means a customer receipt. For example
                // "0001001" asks for both.
                String sbitmap = response.getTag(6920);

                boolean bPrintCustomerReceipt = false;
                boolean ClientSign = false; // okazuje się, że podpis ewentualnie jest tu umiejscowiony
                if (sbitmap != null) {
                    // Indices 3 and 4 are read without a length check, so a non-null bitmap must
                    // have at least five characters.
                    if (sbitmap.charAt(3) == '1' || sbitmap.charAt(4) == '1') {
                        ClientSign = true;
                    }
                    if (sbitmap.length() >= 6 && sbitmap.charAt(5) == '1') {
                        bPrintCustomerReceipt = true;
                    }
                    if (sbitmap.length() >= 7 && sbitmap.charAt(6) == '1') {
                        bPrintCustomerReceipt = true;
                    }
                }

                // nobuffer is false for a live payment and true when reprinting the last
                // transaction. Only the live case flushes the printer's pending data first.
                if (!nobuffer) {
                    listener.setMessage("Trwa wydruk paragonu..."); //$NON-NLS-1$
                    // oprozniamy bufor 
                    // nastepuje wydruk, ewentualne dokladanie paraonu przez
                    // kasjera

                    String sPAN = response.getTag(24372);
                    // A missing or one-character PAN sequence tag is passed to the printer as an
                    // empty string.
                    if (sPAN == null || sPAN.length() == 1) {
                        sPAN = new String();
                    }

                    // The second argument is true only when no signature is required.
                    tfdaSession.printer.freePrinter(false, false == ClientSign, sPAN);
                }

                listener.setMessage("Trwa wydruk pokwitowania..."); //$NON-NLS-1$

                // Text field 3 equal to "9" or "0", or the customer-receipt flag, selects the
                // NON_APPROVAL printout and returns true without any signature check.
                if (response.getText(0, 3).equals("9") || response.getText(0, 3).equals("0") || bPrintCustomerReceipt) {
                    if (!nobuffer) {
                        TCardPaymentTools.print(
                            tfdaSession.printMode, PRINT_TYPE.NON_APPROVAL, tfdaSession.printer, tfdaSession.printContainer, aReceipt,
                            listener);
                    } else {
                        TCardPaymentTools.print(PRINT_TYPE.NON_APPROVAL, tfdaSession.printer, aReceipt.getPrintData(true), true);
                    }

                    return true;
                }

                // Signature path: a copy from getPrintData(false) is printed first, to the
                // printer, or to the print container in SCO mode. The cashier then compares
                // signature, sex and card number.
                if (ClientSign) {
                    if (tfdaSession.printMode != PRINT_MODE.SCO) {
                        TCardPaymentTools.print(PRINT_TYPE.SIGNATURE, tfdaSession.printer, aReceipt.getPrintData(false), false);
                    } else {
                        TCardPaymentTools.print(PRINT_TYPE.SIGNATURE, tfdaSession.printContainer, aReceipt.getPrintData(false), false);
                    }
                    // On "no" the sale is voided. A successful void prints a decline slip and
                    // returns false. A failed void prints the final signature copy, warns the
                    // cashier and returns true, so the payment stands.
                    if (!listener.getYesNo("Czy zgadza się podpis, płeć właściciela i numer karty?")) {
                        tfdaSession.fdaSettings.log(Level.FINE, String.format("-> Rozpoczęcie transakcji unieważnienia"));

                        if (cancelPayment(connection, TransactionType, AmountString, AmountCashbackString)) {
                            tfdaSession.fdaSettings.log(Level.FINE, String.format("<- Zakończono transakcję unieważnienia"));
                            TCardPaymentTools.print(PRINT_TYPE.DECLINE, tfdaSession.printer, aReceipt.getPrintData(true), true);
                            return false;
                        }
                        tfdaSession.fdaSettings.log(Level.FINE, String.format("<- Zakończono transakcję unieważnienia niepowodzeniem"));

                        TCardPaymentTools.print(PRINT_TYPE.SIGNATURE, tfdaSession.printer, aReceipt.getPrintData(true), true);
                        listener.showErrorMessage("Transakcja zakończona pomyślnie! Nie udało się unieważnienie transakcji."); //$NON-NLS-1$
                        return true;
                    }
                    // Signature accepted: the final copy from getPrintData(true) is printed.
                    TCardPaymentTools.print(PRINT_TYPE.SIGNATURE, tfdaSession.printer, aReceipt.getPrintData(true), true);
                } else if (!nobuffer) {
                    TCardPaymentTools.print(tfdaSession.printMode, PRINT_TYPE.PIN, tfdaSession.printer, tfdaSession.printContainer, aReceipt, listener);
                } else {
                    TCardPaymentTools.print(PRINT_TYPE.PIN, tfdaSession.printer, aReceipt.getPrintData(true), true);
                }

            } catch (ECardPaymentPrinterException e) {
                // Printer failures are logged and shown, but the method still returns true. Other
                // exceptions propagate to the caller's catch.
                tfdaSession.fdaSettings.log(Level.SEVERE, "Transakcja zakończona pomyślnie! Nie udało się tylko wydruk " +
                    "z powodu problemu z drukarką.", e); //$NON-NLS-1$
                listener.showErrorMessage("Transakcja zakończona pomyślnie! Nie udało się tylko wydruk " +
                    "z powodu problemu z drukarką.", e); //$NON-NLS-1$
            }
        }
        return true;
    }

    /**
     * Anulowanie transakcji
     *
     * @return true jezeli anulowanie sie powiodlo
     */
    private boolean cancelPayment(TerminalConnection connection, String TransactionType, String AmountString, String AmountCashbackString)
    {
        // The void runs on a fresh session: the connection is closed, and reopened after a
        // two-second pause.
        try {
            connection.close();
            CommonTools.sleep(2000);
            connection.open();
            // Initialization for the void uses type 2841011 and carries no TLVs, unlike the live
            // initialization.
            connection.send("2841011", "0", "", "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$

            /*
             * RS - potwierdzenie transakcji
             */
            TerminalResponse response = connection.receive(true);
            // Same check as the live initialization. Any failure ends in the catch below and makes
            // the result false.
            try {
                if (Integer.parseInt(response.getText(0, 2)) != 0) {
                    throw new ECardPaymentException("Terminal odrzuca inicjalizację transakcji"); //$NON-NLS-1$
                }
            } catch (Exception e) {
                throw new ECardPaymentException("Błąd komunikacji z terminalem."); //$NON-NLS-1$
            }

            listener.setMessage("Wykonywanie anulowania płatności..."); //$NON-NLS-1$

            /*
             * RQ - anulowanie transakcji
             */
            connection.send("2811011", TransactionType, AmountString, AmountCashbackString, "", "", "", "", "", "", "1");

            listener.setMessage("Proszę czekać..."); //$NON-NLS-1$

            /*
             * RS - anulowanie transakcji
             */
            boolean transactionEnd = false;
            TerminalResponse response1;
            int responseCode;
            // Only a final code 0 counts as a successful void. Any other code, a terminal error or
            // any exception gives false, and the original sale then stands.
            do {
                response1 = connection.receive(true);
                switch (response1.getMessageType()) {
                    case 2810000: {
                        transactionEnd = true;
                        responseCode = Integer.parseInt(response1.getText(0, 4));

                        switch (responseCode) {
                            case 0: {
                                return true;
                            }
                            default: {
                                return false;
                            }
                        }
                    }
                    case 2820110: {
                        listener.setMessage("Proszę czekać..."); //$NON-NLS-1$
                        break;
                    }
                    case 2820010: {
                        listener.setMessage(response1.getText(0, 3));
                        break;
                    }
                    // Same timeout extension as in the payment loop: field 2 seconds to
                    // milliseconds.
                    case 2830110: {
                        int iTicks = Integer.parseInt(response1.getText(0, 2));
                        connection.setTimeout(iTicks * 1000);
                        break;
                    }
                    case 2830010: {
                        // A terminal error aborts the void; the catch below turns it into false.
                        throw new ECardPaymentException("Błąd na terminalu - transakcja wstrzymana."); //$NON-NLS-1$
                    }
                    default: {
                        tfdaSession.fdaSettings.log(Level.WARNING, "Nierozpoznany typ wiadomości: " + response1.getMessageType()); //$NON-NLS-1$
                        break;
                    }
                }
            } while (!transactionEnd);

        } catch (ECardPaymentException e) {
            return false;
        } catch (Throwable e) {
            tfdaSession.fdaSettings.log(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", e); //$NON-NLS-1$
            return false;
        }

        return true;
    }

    /**
     * Wydruk nieudanej transakcji
     */
    private void printDeclinedReceipt(CardPaymentReceipt aReceipt)
    {
        // Skipped with print mode NONE. Printer errors are only logged, so the decline exception
        // the caller throws next still reaches the cashier.
        if (tfdaSession.printMode != PRINT_MODE.NONE) {
            try {
                // Pending printer data is flushed with no PAN before the decline slip from
                // getPrintData(true) is printed.
                tfdaSession.printer.freePrinter(false, false, "");
                TCardPaymentTools.print(PRINT_TYPE.DECLINE, tfdaSession.printer, aReceipt.getPrintData(true), true);
            } catch (ECardPaymentPrinterException e) {
                tfdaSession.fdaSettings.log(Level.SEVERE, "Wystapił błąd podczas wydruku potwierdzenia odmowy: " + e.toString()); //$NON-NLS-1$
            }

    	}
    }

    /**
     * Pobranie ostatniej transakcji
     */
    private void fetchLastTransaction(CardPaymentReceipt aReceipt, TerminalConnection connection) throws ECardPaymentException
    {
        try {
            // Request 2811211 carries no fields. The printer is flushed before waiting so the
            // reprint starts clean.
            listener.setMessage("Pobieranie ostatniej transakcji..."); //$NON-NLS-1$

            /* 
             * RQ - inicjalizacja
             */
            connection.send("2811211");
            
            listener.setMessage("Proszę czekać..."); //$NON-NLS-1$

            tfdaSession.printer.freePrinter(false, false, "");

            /*
             * RS - pobranie ostatniej transakcji
             */
            boolean waitForResponse = true;
            while (waitForResponse) {
                TerminalResponse response = connection.receive(true);
                switch (response.getMessageType()) {
                    // The single final message for this request. Its code is parsed from field 4,
                    // and a parse failure is wrapped by the Throwable catch below.
                    case 2810200: {
                        waitForResponse = false;

                        int responseCode = 9999;
                        String resultText = "";

                        responseCode = Integer.parseInt(response.getText(0, 4));

                        if (response.getTlvList() != null) {
                            aReceipt.fillFromTlv(response.getTlvList());
                        }

                        switch (responseCode) {
                            // Approved: reprints with nobuffer true. The empty strings fill the
                            // type and amount parameters, which printTransactionReceipt passes
                            // only to cancelPayment.
                            case 0: {
                                resultText = "Zaakceptowano "; //$NON-NLS-1$

                                printTransactionReceipt(connection, response, aReceipt, true, "", "", "");

                                break;
                            }

                            // Unlike the payment loop, no outcome here is thrown. Each case only
                            // sets resultText and may print a decline slip, and the method then
                            // returns normally.
                            case 1000: {
                                resultText = "Odmowa."; //$NON-NLS-1$

                                String messageReceipt = aReceipt.getPrintData(false).getMessageReceipt();
                                if (messageReceipt != null && messageReceipt.length() > 0) {
                                    resultText += "\n" + messageReceipt;
                                }

                                printDeclinedReceipt(aReceipt);

                                break;
                            }

                            case 4400: {
                                resultText = "Oryginalna transakcja nie znaleziona."; //$NON-NLS-1$

                                printDeclinedReceipt(aReceipt);

                                break;
                            }

                            case 4401: {
                                resultText = "Oryginalna transakcja rozliczona."; //$NON-NLS-1$

                                printDeclinedReceipt(aReceipt);

                                break;
                            }

                            case 4402: {
                                resultText = "Oryginalna transakcja nie zatwierdzona"; //$NON-NLS-1$

                                printDeclinedReceipt(aReceipt);

                                break;
                            }

                            case 4403: {
                                resultText = "Typ lub kwota transakcji pierwotnej oraz zwrotu nie są zgodne."; //$NON-NLS-1$

                                printDeclinedReceipt(aReceipt);

                                break;
                            }

                            case 4407: {
                                resultText = "Transakcja wstrzymana na urządzeniu."; //$NON-NLS-1$
                                break;
                            }

                            default: {
                                resultText = "Transakcja przerwana. Kod błędu: " + responseCode; //$NON-NLS-1$

                                printDeclinedReceipt(aReceipt);

                                break;
                            }
                        }

                        // The stored result is reported only through the status message, e.g.
                        // "Wynik: Odmowa." for code 1000.
                        String sFinalMessage =
                            "Pobieranie ostatniej transakcji zakończone." +
                                "\nWynik: " + resultText; //$NON-NLS-1$

                        listener.setMessage(sFinalMessage);
                        return;
                    }
                    // A terminal error aborts the fetch.
                    case 2830010: {
                        throw new ECardPaymentException("Błąd na terminalu - transakcja wstrzymana."); //$NON-NLS-1$
                    }
                    // Every other message type, including progress notices, is logged and ignored.
                    default: {
                        tfdaSession.fdaSettings.log(Level.WARNING, "Nierozpoznany typ wiadomości: " + response.getMessageType()); //$NON-NLS-1$
                        break;
                    }
                }
            }
        } catch (ECardPaymentException e) {
            throw e;
        } catch (Throwable e) {
            tfdaSession.fdaSettings.log(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", e); //$NON-NLS-1$
            throw new ECardPaymentException("Poważny błąd podczas komunikacji z terminalem.", e); //$NON-NLS-1$
        } finally {
            // Closes the connection; runTerminalTransaction's finally closes it again afterwards.
            connection.close();
        }
    }

    /**
     * Pobranie raportu zamkniecia dnia
     */
    private void fetchDayReport(TerminalConnection connection) throws ECardPaymentException
    {
        try {
            listener.setMessage("Pobieranie raportu zamknięcia dnia..."); //$NON-NLS-1$
            // Report activity goes to the common log at INFO, starting with the current timestamp.
            tfdaSession.commonSettings.log(Level.INFO, String.format("RAPORT ZAMKNIECIA DNIA Z: {%s}", DateUtils.now().format("dd.MM.yyyy HH:mm:ss")));
            // Day-report request 2881111 carries no fields.
            connection.send("2881111");
            listener.setMessage("Proszę czekać..."); //$NON-NLS-1$

            // Report object filled by parseReportRecord, then saved and printed.
            TCardPaymentDailyReportData dailyReportData = new TCardPaymentDailyReportData(tfdaSession.settings);

            /*
             * RS - raport zamkniecia dnia
             */
            boolean waitForResponse = true;
            TEFTDailyReportPrintableData pdata;
            while (waitForResponse) {
                TerminalResponse response = connection.receive(true);
                switch (response.getMessageType()) {
                    case 2820010: {
                        listener.setMessage(response.getText(0, 3));
                        break;
                    }
                    case 2820110: {
                        listener.setMessage("Proszę czekać..."); //$NON-NLS-1$
                        break;
                    }
                    // Timeout extension, as in the payment loop: field 2 seconds to milliseconds.
                    case 2830110: {
                        int iTicks = Integer.parseInt(response.getText(0, 2));
                        connection.setTimeout(iTicks * 1000);
                        break;
                    }
                    // A terminal error aborts the report.
                    case 2830010: {
                        throw new ECardPaymentException("Błąd na terminalu - transakcja wstrzymana."); //$NON-NLS-1$
                    }
                    // Message 2880300 carries the terminal's transaction file. Fields 3 and 4 are
                    // logged as counts, and each TLV record array is parsed into the report.
                    case 2880300: {
                        listener.setMessage("Pobieranie bazy transakcji z terminala..."); //$NON-NLS-1$
                        tfdaSession.commonSettings.log(Level.INFO, "Number of transaction file: " + response.getText(0, 3));
                        tfdaSession.commonSettings.log(Level.INFO, "Number of transaction in transaction file: " + response.getText(0, 4));
                        tfdaSession.commonSettings.log(Level.INFO, "---------------------------------------------------");

                        // The report date is the moment of download, not a value taken from the
                        // terminal.
                        dailyReportData.setDate(DateUtils.now());

                        for (TlvEntry[] record : response.getTlvList()) {
                            parseReportRecord(record, dailyReportData);
                        }

                        tfdaSession.commonSettings.log(Level.INFO, "---------------------------------------------------");

                        // Save report
                        try {
                            dailyReportData.saveXML(tfdaSession.terminalName);
                        } catch (Exception e) {
                            tfdaSession.fdaSettings.log(Level.SEVERE, "Wystapił błąd podczas zapisu raportu zakmnięcia dnia: " + e.toString());
                        }

                        // Extract printable data and print it
                        pdata = dailyReportData.getAsPrintableData();
                        printDailyReport(pdata);

                        listener.setMessage("Pobieranie raportu zamknięcia dnia zakończone."); //$NON-NLS-1$

                        // One 2880300 message completes the report and ends the loop.
                        waitForResponse = false;
                        break;
                    }
                    default: {
                        tfdaSession.fdaSettings.log(Level.WARNING, "Nierozpoznany typ wiadomości: " + response.getMessageType()); //$NON-NLS-1$
                        break;
                    }
                }
            }
        } catch (ECardPaymentException e) {
            throw e;
        } catch (Throwable e) {
            tfdaSession.fdaSettings.log(Level.SEVERE, "Wystapił błąd typu \"Throwable\"", e); //$NON-NLS-1$
            throw new ECardPaymentException("Poważny błąd podczas komunikacji z terminalem.", e); //$NON-NLS-1$
        } finally {
            connection.close();
        }
    }

    /**
     * Parsowanie rekordu raportu
     */
    private void parseReportRecord(TlvEntry[] record, TCardPaymentDailyReportData dailyReportData)
    {
        // One record can hold several transactions. Tag 40737, the time, starts each new one, so
        // tags that write into tx must come after the first 40737 in the record.
        TDailyReportTransaction tx = null;
        // Default date and time parts. dt is set by tag 154 and tm by tag 40737, and both are
        // combined when tag 6913 arrives. Tag 6913 must therefore follow them to get the current
        // transaction's values.
        String dt = "000101";
        String tm = "000000";
        // DCC amount and exponent are reset at each 40737, so they apply to one transaction only.
        Amount dccAmount = AmountFactory.ZERO;
        int dccAmountExponent = 2;

        for (TlvEntry tag : record) {
            switch (tag.getTagNumber()) {
                case 79: {
                    tfdaSession.commonSettings.log(Level.INFO, "AID: " + tag.getValueHex());
                    break;
                }
                case 132: {
                    tfdaSession.commonSettings.log(Level.INFO, "Df name (AID): " + tag.getValueHex());
                    break;
                }
                case 6682: {
                    tfdaSession.commonSettings.log(Level.INFO, "Cashier ID from POS: " + tag.getValueText());
                    break;
                }
                case 6683: {
                    tfdaSession.commonSettings.log(Level.INFO, "Transaction currency code (alpha): " + tag.getValueText());
                    break;
                }
                case 6660: {
                    tfdaSession.commonSettings.log(Level.INFO, "Card's name (VISA, MC, etc.): " + tag.getValueText());
                    // Text tags such as the card name, card read method and authorization data are
                    // logged and stored on the current transaction.
                    tx.setCardName(tag.getValueText());
                    break;
                }
                case 6661: {
                    tfdaSession.commonSettings.log(Level.INFO, "Masked card number (in according to rules defined in terminal): " + tag.getValueText());
                    // Spaces are removed from the masked card number before storing it.
                    tx.setCardNumber(tag.getValueText().replace(" ", ""));
                    break;
                }
                case 6662: {
                    tfdaSession.commonSettings.log(Level.INFO, "Way of read card: " + tag.getValueText());
                    tx.setCardReadMethod(tag.getValueText());
                    break;
                }
                case 6663:
                    tfdaSession.commonSettings.log(Level.INFO, "Authorization code source: " + tag.getValueText());
                    tx.setAuthorizationMethod(tag.getValueText());
                    break;
                case 6664: {
                    tfdaSession.commonSettings.log(Level.INFO, "Authorization code: " + tag.getValueText());
                    tx.setAuthorizationCode(tag.getValueText());
                    break;
                }
                case 154: {
                    tfdaSession.commonSettings.log(Level.INFO, "Transaction date in YYMMDD format: " + tag.getValueInt());
                    // The date is rebuilt from its integer value, not from the raw text.
                    dt = Integer.toString(tag.getValueInt());
                    break;
                }
                case 6666: {
                    tfdaSession.commonSettings.log(Level.INFO, "DCC exchange rate: " + tag.getValueText());
                    tx.setCurrencyConversionRate(AmountFactory.parse(tag.getValueText()));
                    break;
                }
                case 6668: {
                    tfdaSession.commonSettings.log(Level.INFO, "DCC amount: " + tag.getValueText());
                    try {
                        // An unparsable DCC amount is ignored and leaves the previous value.
                        dccAmount = AmountFactory.parse(tag.getValueText());
                    } catch (Exception e) {

                    }
                    break;
                }
                case 6667: {
                    tfdaSession.commonSettings.log(Level.INFO, "DCC currency code (alpha): " + tag.getValueText());
                    tx.setCurrencyName(tag.getValueText());
                    break;
                }
                case 6669: {
                    tfdaSession.commonSettings.log(Level.INFO, "Masked expiry date of a card: " + tag.getValueText());
                    break;
                }
                case 6913: {
                    tfdaSession.commonSettings.log(Level.INFO, "Acceptor Transaction identifier (invoice number): " + tag.getValueText());
                    tx.setTransactionNumber(tag.getValueText());

                    try {
                        // Parses the combined twelve characters with yyMMddHHmmss. A failure is
                        // only logged and the transaction keeps no date.
                        tx.setDate(DateUtils.parse("yyMMddHHmmss", dt + tm));
                    } catch (Exception e) {
                        tfdaSession.commonSettings.log(Level.SEVERE, "Error parsing date (yyMMddHHmmss): " + dt + " " + tm);
                    }

                    // Begin and end are both set to each invoice number seen; how the report
                    // object keeps the range is decided by its setters.
                    dailyReportData.setReceiptBegin(tag.getValueText());
                    dailyReportData.setReceiptEnd(tag.getValueText());
                    break;
                }
                case 6919: {
                    tfdaSession.commonSettings.log(Level.INFO, "Commercial Code: " + tag.getValueText());
                    break;
                }
                case 6921: {
                    tfdaSession.commonSettings.log(Level.INFO, "Transaction reference number : " + tag.getValueText());
                    break;
                }
                case 6928: {
                    tfdaSession.commonSettings.log(Level.INFO, "OTC value : " + tag.getValueText());
                    // Tag 6928 overwrites the card number, so when it follows 6661 the OTC value
                    // replaces the masked number.
                    tx.setCardNumber(tag.getValueText());
                    break;
                }
                case 6929: {
                    tfdaSession.commonSettings.log(Level.INFO, "OTC entry mode (2-digit value) : " + tag.getValueText());
                    break;
                }
                case 7175: {
                    // Sets the power of ten that divides the DCC amount for the current
                    // transaction.
                    dccAmountExponent = CommonTools.parseInt(tag.getValueText(), 1);
                    break;
                }
                case 6673: {
                    tfdaSession.commonSettings.log(Level.INFO, "Surcharge Fee: " + tag.getValueInt());
                    break;
                }
                case 6676: {
                    tfdaSession.commonSettings.log(Level.INFO, "DCC surcharge fee: " + tag.getValueInt());
                    break;
                }
                case 6672: {
                    tfdaSession.commonSettings.log(Level.INFO, "TIP amount: " + tag.getValueInt());
                    break;
                }
                case 6675: {
                    tfdaSession.commonSettings.log(Level.INFO, "DCC tip amount: " + tag.getValueInt());
                    break;
                }
                case 40706: {
                    tfdaSession.commonSettings.log(Level.INFO, "Transaction amount: " + tag.getValueInt());
                    // Transaction and cashback amounts arrive in scaled units and are divided by
                    // AmountFactory.SCALE to two decimals.
                    tx.setAmount(AmountFactory.of(tag.getValueInt()).divide(AmountFactory.SCALE, 2));
                    break;
                }
                case 40707: {
                    tfdaSession.commonSettings.log(Level.INFO, "Other amount - Cashback amount: " + tag.getValueInt());
                    tx.setCashback(AmountFactory.of(tag.getValueInt()).divide(AmountFactory.SCALE, 2));
                    break;
                }
                // Before a new transaction starts, the previous one is finished. A non-zero DCC
                // amount is divided by 10 to the exponent, e.g. 12345 with exponent 2 gives
                // 123.45, and the transaction is added.
                case 40737: {
                    // znacznik czasu rozpoczyna kolejna transakcje w rekordzie
                    if (tx != null) {
                        if (!dccAmount.isZero()) {
                            try {
                                tx.setCurrencyAmount(dccAmount.divide(AmountFactory.of(Math.pow(10.0, dccAmountExponent)), 2));
                            } catch (Exception e) {
                            }
                        }
                        dailyReportData.addTransaction(tx);
                    }
                    tx = new TDailyReportTransaction();
                    dccAmount = AmountFactory.ZERO;
                    dccAmountExponent = 2;
                    tfdaSession.commonSettings.log(Level.INFO, "-------------------TRANSACTION---------------------");
                    tfdaSession.commonSettings.log(Level.INFO, "Transaction time in HHMMSS format: " + tag.getValueInt());
                    // The time is zero-padded to six digits, e.g. 93005 becomes "093005", to match
                    // the HHmmss part of the parse pattern.
                    tm = String.format("%06d", tag.getValueInt());
                    break;
                }
                case 156: {
                    tfdaSession.commonSettings.log(Level.INFO, "Transaction Type: " + tag.getValueInt());
                    // Codes 0 and 9, sale and cashback sale, map to SALE and 20 maps to REFUND.
                    // These match the codes sent at registration; other codes leave the type
                    // unset.
                    if (tag.getValueInt() == 0) {
                        tx.setType(TCardPaymentDailyReportData.TransactionType.SALE);
                    } else if (tag.getValueInt() == 9) {
                        tx.setType(TCardPaymentDailyReportData.TransactionType.SALE);
                    } else if (tag.getValueInt() == 20) {
                        tx.setType(TCardPaymentDailyReportData.TransactionType.REFUND);
                    }
                    break;
                }
                case 138: {
                    tfdaSession.commonSettings.log(Level.INFO, "Authorization Response Code: " + tag.getValueInt());
                    break;
                }
                case 6684: {
                    tfdaSession.commonSettings.log(Level.INFO, "Card Acceptor Name: " + tag.getValueText());
                    break;
                }
                case 6685: {
                    tfdaSession.commonSettings.log(Level.INFO, "Card Acceptor Street Address: " + tag.getValueText());
                    break;
                }
                case 6686: {
                    tfdaSession.commonSettings.log(Level.INFO, "Card Acceptor Postal Code, City and Country: " + tag.getValueText());
                    break;
                }
                case 24372: {
                    tfdaSession.commonSettings.log(Level.INFO, "PAN sequence number: " + tag.getValueInt());
                    break;
                }
                case 6687: {
                    tfdaSession.commonSettings.log(Level.INFO, "MID: " + tag.getValueText());
                    // MID and TID are stored on the report itself, not on the current transaction.
                    dailyReportData.setMID(tag.getValueText());
                    break;
                }
                case 6688: {
                    tfdaSession.commonSettings.log(Level.INFO, "TID: " + tag.getValueText());
                    dailyReportData.setTID(tag.getValueText());
                    break;
                }
                default:
                    break;
            }
        }
        // The last transaction of a record has no following 40737, so it is finished and added
        // here the same way.
        if (tx != null) {
            if (!dccAmount.isZero()) {
                try {
                    tx.setCurrencyAmount(dccAmount.divide(AmountFactory.of(Math.pow(10.0, dccAmountExponent)), 2));
                } catch (Exception e) {

                }
            }
            dailyReportData.addTransaction(tx);
        }
    }

    /**
     * Wydruk raportu zamkniecia dnia
     */
    private void printDailyReport(TEFTDailyReportPrintableData pData)
    {
        // Skipped with print mode NONE. Pending printer data is flushed first, and printer errors
        // are only logged.
        if (tfdaSession.printMode != PRINT_MODE.NONE) {
            try {
                tfdaSession.printer.freePrinter(false, false, "");
                tfdaSession.printer.printCardPaymentDailyReport(pData, REPORT_MODE.UNKNOWN);
            } catch (ECardPaymentPrinterException e) {
                tfdaSession.fdaSettings.log(Level.SEVERE, "Wystapił błąd podczas wydruku raportu zakmnięcia dnia: " + e.toString()); //$NON-NLS-1$
            }
        }
    }

    /**
     * Oczekiwanie na odpowiedz karticy w trakcie transakcji
     *
     * @throws ECardPaymentException przerwanie operacji
     */
    private synchronized void waitForCardholderResponse(
        TerminalConnection connection, TerminalResponse response)
        throws ECardPaymentException
    {
        // The cardholder's answer is obtained by a dialog in another thread,
        // while the connection with the terminal is kept alive here.
        DialogCallback callback = new DialogCallback(this, this);
        // The worker runs the cardholder dialog for this terminal message on its own thread. Its
        // isDone, payload, response code and reference are read below.
        DialogWorker w = new DialogWorker(this, response, callback);
        Thread th = new Thread(w, "TFirstDataTransactionDialogTread"); //$NON-NLS-1$
        th.start();
        cardholderConfirmed = false;
        boolean dontexit = true;
        // The current timeout is saved, and reads switch to 20 ms polls so the loop can check the
        // dialog between messages.
        int iTimeout = connection.getTimeout();
        connection.setTimeout(20);
        long startMillis = DateUtils.now().toDate().getTime();
        do {
            try {
                response = connection.receive(false);
                // The catch below takes every Exception, including the ones thrown in this switch.
                // A quiet poll, a terminal error or an unexpected type therefore all lead to the
                // same worker and deadline checks.
                switch (response.getMessageType()) {
                    // The terminal moved on without waiting for the dialog. The original timeout
                    // is restored and the wait ends.
                    case 2820110: {
                        listener.setMessage("Proszę czekać..."); //$NON-NLS-1$
                        connection.setTimeout(iTimeout);
                        cardholderConfirmed = true;
                        dontexit = false;
                        break;
                    }
                    case 2830010: {
                        throw new ECardPaymentException("Błąd na terminalu - transakcja wstrzymana."); //$NON-NLS-1$
                    }
                    // The terminal extends the wait: the deadline becomes field 2 seconds from
                    // now, e.g. "60" gives 60000 ms from this moment.
                    case 2830110: {
                        int iTicks = Integer.parseInt(response.getText(0, 2));
                        iTimeout = iTicks * 1000;
                        startMillis = DateUtils.now().toDate().getTime();
                        break;
                    }
                    default: {
                        throw new ECardPaymentException("Niepoprawna odpowiedź: " + response.getMessageType()); //$NON-NLS-1$
                    }
                }
            } catch (Exception e) {
                // Once the dialog has finished, the original timeout is restored and answer
                // 2821000 is sent with the worker's payload, code and reference. This ends the
                // wait.
                if (w.isDone()) {
                    connection.setTimeout(iTimeout);
                    connection.send("2821000", w.getPayload(), w.getResponseCode(), //$NON-NLS-1$
                        w.getReference());
                    dontexit = false;
                } else if (((int) (DateUtils.now().toDate().getTime() - startMillis)) > iTimeout) {
                    cardholderConfirmed = true;
                    dontexit = false;
                    throw new ECardPaymentException("Przekroczono czas obsługi pytania do użytkownika", e); //$NON-NLS-1$
                }
            }
        } while (dontexit);
    }

    /**
     * Answered entirely by the session object; this class keeps no last-transaction state of its
     * own.
     */
    @Override
    public boolean isLastTransactionAvailable() {
    	return tfdaSession.isLastTransactionAvailable();
    }

}
