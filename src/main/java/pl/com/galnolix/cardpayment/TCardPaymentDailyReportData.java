/*
 * Collects one terminal's day of card transactions and turns them into two outputs. Callers fill
 * it through the setters and addTransaction. They then call saveXML to write a file into the
 * report folder, or getAsPrintableData to get the counted summary for printCardPaymentDailyReport.
 * Both outputs read the same transaction list, so a transaction added after a save appears only in
 * later outputs. The report folder is static and shared by every instance, and the XML is written
 * by a handler from the HandlerFactory given to the constructor.
 */
package pl.com.galnolix.cardpayment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DatePeriod;
import unnamed.HandlerFactory;
import unnamed.MultipartMessage;

/**
 * The day report of a card terminal: its transactions, the terminal and merchant ids and the
 * receipt range; saved as XML and printed as a summary.
 */
public class TCardPaymentDailyReportData {

    public enum TransactionType {
        SALE, REFUND
    }

    // One transaction of the day.
    public static class TDailyReportTransaction {
        /**
         * The String fields start as "" and amount and cashback as ZERO, so saveXML formats them
         * directly; date, currencyAmount and currencyConversionRate start null, and saveXML checks
         * each of them.
         */
        private String cardName = "";
        private String cardNumber = "";
        private String cardReadMethod = "";
        private String authorizationMethod = "";
        private String authorizationCode = "";
        private Amount currencyConversionRate;
        private String currencyName = "";
        private String transactionNumber = "";
        private DatePeriod date;
        private Amount amount = AmountFactory.ZERO;
        private Amount cashback = AmountFactory.ZERO;
        private Amount currencyAmount;
        /**
         * A transaction whose type is never set counts as a sale, both in the XML and in the
         * printed totals.
         */
        private TransactionType type = TransactionType.SALE;

        public void setCardName(String value) {
            cardName = value;
        }

        public void setCardNumber(String value) {
            cardNumber = value;
        }

        public void setCardReadMethod(String value) {
            cardReadMethod = value;
        }

        public void setAuthorizationMethod(String value) {
            authorizationMethod = value;
        }

        public void setAuthorizationCode(String value) {
            authorizationCode = value;
        }

        public void setCurrencyConversionRate(Amount value) {
            currencyConversionRate = value;
        }

        public void setCurrencyName(String value) {
            currencyName = value;
        }

        public void setTransactionNumber(String value) {
            transactionNumber = value;
        }

        public void setDate(DatePeriod value) {
            date = value;
        }

        public void setAmount(Amount value) {
            amount = value;
        }

        public void setCashback(Amount value) {
            cashback = value;
        }

        public void setCurrencyAmount(Amount value) {
            currencyAmount = value;
        }

        public void setType(TransactionType value) {
            type = value;
        }
    }

    // The printed summary: sales and refunds counted and summed.
    public static class TEFTDailyReportPrintableData {
        /**
         * Fixed at construction; the constructor is package-private, so only code in this package,
         * such as getAsPrintableData, creates one.
         */
        private final String tid;
        private final String mid;
        private final DatePeriod date;
        private final int saleCount;
        private final Amount saleTotal;
        private final int refundCount;
        private final Amount refundTotal;

        TEFTDailyReportPrintableData(String tid, String mid, DatePeriod date, int saleCount, Amount saleTotal,
                int refundCount, Amount refundTotal) {
            this.tid = tid;
            this.mid = mid;
            this.date = date;
            this.saleCount = saleCount;
            this.saleTotal = saleTotal;
            this.refundCount = refundCount;
            this.refundTotal = refundTotal;
        }

        public String getTID() {
            return tid;
        }

        public String getMID() {
            return mid;
        }

        public DatePeriod getDate() {
            return date;
        }

        public int getSaleCount() {
            return saleCount;
        }

        public Amount getSaleTotal() {
            return saleTotal;
        }

        public int getRefundCount() {
            return refundCount;
        }

        public Amount getRefundTotal() {
            return refundTotal;
        }
    }

    // Folder of the saved day reports.
    private static File reportDir = new File("reports");

    private final HandlerFactory handlers;
    /**
     * Kept in insertion order, which is the order of the Transaction elements in the XML; no
     * method of this class removes entries.
     */
    private final List<TDailyReportTransaction> transactions = new ArrayList<TDailyReportTransaction>();
    private DatePeriod date;
    private String receiptBegin;
    private String receiptEnd;
    private String mid = "";
    private String tid = "";

    public TCardPaymentDailyReportData(HandlerFactory handlers) {
        this.handlers = handlers;
    }

    public static void setReportDir(File dir) {
        reportDir = dir;
    }

    public void setDate(DatePeriod value) {
        date = value;
    }

    // The first receipt number seen is kept as the beginning of the range.
    public void setReceiptBegin(String value) {
        // A null value leaves the begin unset, so the first non-null number wins:
        // setReceiptBegin("12") then setReceiptBegin("15") keeps "12", while setReceiptEnd always
        // takes the latest value.
        if (receiptBegin == null) {
            receiptBegin = value;
        }
    }

    public void setReceiptEnd(String value) {
        receiptEnd = value;
    }

    public void setMID(String value) {
        mid = value;
    }

    public void setTID(String value) {
        tid = value;
    }

    public void addTransaction(TDailyReportTransaction tx) {
        transactions.add(tx);
    }

    // Writes <terminal>_<yyyyMMdd_HHmmss>.xml into the report folder.
    public void saveXML(String terminalName) throws Exception {
        // The root attributes hold the report header; a null date or receipt bound becomes an
        // empty attribute instead of a missing one.
        MultipartMessage root = new MultipartMessage("DailyReport", null);
        root.setAttribute("Terminal", terminalName);
        root.setAttribute("TID", tid);
        root.setAttribute("MID", mid);
        root.setAttribute("Date", date == null ? "" : date.format("yyyy-MM-dd HH:mm:ss"));
        root.setAttribute("ReceiptBegin", receiptBegin == null ? "" : receiptBegin);
        root.setAttribute("ReceiptEnd", receiptEnd == null ? "" : receiptEnd);
        for (TDailyReportTransaction tx : transactions) {
            MultipartMessage t = root.addElement("Transaction", null);
            t.setAttribute("Type", tx.type.toString());
            t.setAttribute("Number", tx.transactionNumber);
            t.setAttribute("Date", tx.date == null ? "" : tx.date.format("yyyy-MM-dd HH:mm:ss"));
            // Amounts are written with two decimals, and the conversion rate further down with
            // four.
            t.setAttribute("Amount", tx.amount.format("0.00"));
            t.setAttribute("Cashback", tx.cashback.format("0.00"));
            t.setAttribute("Card", tx.cardName);
            t.setAttribute("CardNumber", tx.cardNumber);
            t.setAttribute("ReadMethod", tx.cardReadMethod);
            t.setAttribute("AuthorizationMethod", tx.authorizationMethod);
            t.setAttribute("AuthorizationCode", tx.authorizationCode);
            // The currency attributes appear only when a currency amount was set; ConversionRate
            // is then written even when the rate is missing, as an empty string.
            if (tx.currencyAmount != null) {
                t.setAttribute("Currency", tx.currencyName);
                t.setAttribute("CurrencyAmount", tx.currencyAmount.format("0.00"));
                t.setAttribute("ConversionRate", tx.currencyConversionRate == null ? "" : tx.currencyConversionRate.format("0.0000"));
            }
        }
        // mkdirs creates missing folders before the first save, and its result is not checked, so
        // a folder that cannot be created shows up as the FileOutputStream exception.
        reportDir.mkdirs();
        // The file name uses the report date; with no date, terminal "T1" gets T1_.xml, and any
        // later save under the same name overwrites the earlier file.
        String stamp = date == null ? "" : date.format("yyyyMMdd_HHmmss");
        // try-with-resources closes the stream even when the handler's write throws, and the
        // exception still reaches the caller.
        try (OutputStream out = new FileOutputStream(new File(reportDir, terminalName + "_" + stamp + ".xml"))) {
            handlers.createHandler().write(root, out, "UTF-8");
        }
    }

    public TEFTDailyReportPrintableData getAsPrintableData() {
        // Every transaction that is not a refund counts as a sale, and cashback is left out of
        // both totals. For example, sales of 10.00 and 5.00 (one with cashback 2.00) plus a refund
        // of 3.00 give saleCount 2, saleTotal 15.00, refundCount 1 and refundTotal 3.00.
        int sales = 0;
        int refunds = 0;
        Amount saleTotal = AmountFactory.ZERO;
        Amount refundTotal = AmountFactory.ZERO;
        for (TDailyReportTransaction tx : transactions) {
            if (tx.type == TransactionType.REFUND) {
                refunds++;
                // The running total is reassigned from the result of add instead of relying on add
                // to change it in place.
                refundTotal = refundTotal.add(tx.amount);
            } else {
                sales++;
                saleTotal = saleTotal.add(tx.amount);
            }
        }
        return new TEFTDailyReportPrintableData(tid, mid, date, sales, saleTotal, refunds, refundTotal);
    }
}
