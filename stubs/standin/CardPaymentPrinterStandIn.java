// Stand-in for the card-payment confirmation printer and the self-checkout print container, which
// can't be had here: every confirmation and day report is kept in memory, as one line of text each.
package standin;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.cardpayment.ICardPaymentPrintContainer;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData.TEFTDailyReportPrintableData;

public class CardPaymentPrinterStandIn implements ICardPaymentPrinter, ICardPaymentPrintContainer {

    public final List<String> printed = new ArrayList<String>();

    /**
     * The body is empty: cut, signature and pan are ignored, and printed gains no line.
     */
    @Override
    public void freePrinter(boolean cut, boolean signature, String pan) {
    }

    @Override
    public void printCardPaymentReceipt(IEFTPrintableData data, PRINT_TYPE type, boolean copy) {
        printed.add(type + (copy ? " copy " : " original ") + data.getTransactionType() + " " + data.getAmountTransaction()
                + " " + data.getCardName() + " " + data.getPrimaryAccountNumber_Receipt());
    }

    @Override
    public void printCardPaymentDailyReport(TEFTDailyReportPrintableData data, REPORT_MODE mode) {
        printed.add("REPORT " + data.getTID() + " sales " + data.getSaleCount() + " " + data.getSaleTotal().format("0.00")
                + " refunds " + data.getRefundCount() + " " + data.getRefundTotal().format("0.00"));
    }

    @Override
    public void add(IEFTPrintableData data, PRINT_TYPE type, boolean copy) {
        printCardPaymentReceipt(data, type, copy);
    }
}
