/*
 * Collects one sale (totals, payment sums per type, currencies, lines, texts) and writes it in one
 * save call. save first inserts the header with keyQuery to get its DokId, then uses that id for
 * the register row, one row per line and one text row per non-empty text. Payment sums and
 * currencies exist only in memory until save joins them into text rows. The id is known only after
 * save, and the connection is closed there only when asked.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sales document written to the back-office tables: the header (Dok), its lines (PozDok), the
 * register (DokKasa) and its texts (TekstDok): customer code, operator, payment sums per type and
 * currencies.
 */
public class SalesDocument {

    /**
     * Znaczenie values of the text rows written by text; the customer code uses
     * ContractorDocuments.CUSTOMER_KIND instead.
     */
    public static final int OPERATOR_KIND = 66;
    public static final int PAYMENT_SUM_KIND = 64;
    public static final int CURRENCY_KIND = 65;
    // Payment sums, in the order they are stored.
    static final String[] PAYMENT_TYPES = {"cash", "card", "credit", "voucher", "transfer", "coupon", "foreign"};

    private final String keyQuery;
    /**
     * Index i holds the sum for PAYMENT_TYPES[i]; the constructor fills it with zero so pay can
     * always add.
     */
    private final Amount[] payments = new Amount[PAYMENT_TYPES.length];
    private final List<String> currencies = new ArrayList<String>();
    private final List<DocumentLine> lines = new ArrayList<DocumentLine>();
    private int documentType;
    private int printerId;
    private int documentId = -1;
    /**
     * Empty by default, and text skips empty strings, so an unset code writes no row.
     */
    private String customerCode = "";
    private String operatorInfo = "";
    private String receiptNumber = "";
    private DatePeriod dateTime;
    private Amount totalDiscount = AmountFactory.ZERO;
    private Amount totalToPay = AmountFactory.ZERO;
    private Amount totalNet = AmountFactory.ZERO;
    private Amount totalVat = AmountFactory.ZERO;
    private Amount depositSold = AmountFactory.ZERO;
    private Amount depositReturned = AmountFactory.ZERO;

    public SalesDocument(String keyQuery) {
        this.keyQuery = keyQuery;
        Arrays.fill(payments, AmountFactory.ZERO);
    }

    private void pay(int type, Amount value) {
        // Repeated payments of a type add up: cash of 10 and then 5.50 gives a cash sum of 15.50.
        payments[type] = payments[type].add(value);
    }

    public void addCashPayment(Amount value) {
        pay(0, value);
    }

    public void addCardPayment(Amount value) {
        pay(1, value);
    }

    public void addCreditPayment(Amount value) {
        pay(2, value);
    }

    public void addVoucherPayment(Amount value) {
        pay(3, value);
    }

    public void addTransferPayment(Amount value) {
        pay(4, value);
    }

    public void addCouponPayment(Amount value) {
        pay(5, value);
    }

    public void addForeignCurrencyPayment(Amount value) {
        pay(6, value);
    }

    // Currency id;rate;total in currency;total in the base currency.
    public void addCurrency(int currencyId, Amount rate, Amount totalInCurrency, Amount total) {
        // The values are joined with their string forms in the order id;rate;total in
        // currency;total, one entry per call.
        currencies.add(currencyId + ";" + rate + ";" + totalInCurrency + ";" + total);
    }

    public void addLine(DocumentLine line) {
        lines.add(line);
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public void setPrinterId(int printerId) {
        this.printerId = printerId;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setDateTime(DatePeriod dateTime) {
        this.dateTime = dateTime;
    }

    public void setOperatorInfo(String operatorInfo) {
        this.operatorInfo = operatorInfo;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setTotalDiscount(Amount totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    public void setTotalDiscount(BigDecimal totalDiscount) {
        this.totalDiscount = AmountFactory.of(totalDiscount);
    }

    public void setTotalToPay(BigDecimal totalToPay) {
        this.totalToPay = AmountFactory.of(totalToPay);
    }

    public void setTotalNet(Amount totalNet) {
        this.totalNet = totalNet;
    }

    public void setTotalVat(Amount totalVat) {
        this.totalVat = totalVat;
    }

    public void setDepositSold(BigDecimal depositSold) {
        this.depositSold = AmountFactory.of(depositSold);
    }

    public void setDepositReturned(BigDecimal depositReturned) {
        this.depositReturned = AmountFactory.of(depositReturned);
    }

    // The DokId given by save, -1 before.
    public int getDocumentId() {
        return documentId;
    }

    public void save(DbConnection3 conn, boolean close) throws DbException {
        try {
            // With no date set, the current time is stored.
            DatePeriod when = dateTime == null ? DateUtils.now() : dateTime;
            // The insert with keyQuery returns the new DokId, which the register, line and text
            // inserts that follow all use.
            documentId = DbConnectionFactory.execute(conn,
                    "INSERT INTO Dok (TypDok, Aktywny, NrDok, Data, Param3, Razem, DoZaplaty, Netto, Podatek, Kwota1, Kwota6,"
                            + " Zaplacono) VALUES (?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    Arrays.asList(DbConnectionFactory.param(1, documentType), DbConnectionFactory.param(2, receiptNumber),
                            DbConnectionFactory.param(3, DateUtils.fromMillis(when.getTime()).dateOnly()),
                            DbConnectionFactory.param(4, when.getHour() * 3600 + when.getMinute() * 60 + when.getSecond()),
                            DbConnectionFactory.param(5, totalToPay.add(totalDiscount)), DbConnectionFactory.param(6, totalToPay),
                            DbConnectionFactory.param(7, totalNet), DbConnectionFactory.param(8, totalVat),
                            DbConnectionFactory.param(9, depositSold), DbConnectionFactory.param(10, depositReturned),
                            DbConnectionFactory.param(11, totalToPay)),
                    keyQuery, false);
            DbConnectionFactory.execute(conn, "INSERT INTO DokKasa (DokId, KasaId) VALUES (?, ?)",
                    Arrays.asList(DbConnectionFactory.param(1, documentId), DbConnectionFactory.param(2, printerId)), null, false);
            // Kolejnosc and NrPozycji both get the position in the list plus one, so the lines are
            // numbered 1..n in the order they were added.
            for (int i = 0; i < lines.size(); i++) {
                DocumentLine l = lines.get(i);
                DbConnectionFactory.execute(conn, "INSERT INTO PozDok (DokId, Kolejnosc, NrPozycji, TypPoz, TowId, Stawka,"
                        + " IloscPlus, RabatProc, Wartosc) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        Arrays.asList(DbConnectionFactory.param(1, documentId), DbConnectionFactory.param(2, i + 1),
                                DbConnectionFactory.param(3, i + 1), DbConnectionFactory.param(4, l.lineType),
                                DbConnectionFactory.param(5, l.productId), DbConnectionFactory.param(6, l.vatRate),
                                DbConnectionFactory.param(7, l.quantity), DbConnectionFactory.param(8, l.discount),
                                DbConnectionFactory.param(9, l.value)), null, false);
            }
            // Writes every type, zeros included, in PAYMENT_TYPES order, as cash=...;card=... and
            // so on, so this text is never empty.
            StringBuilder sums = new StringBuilder();
            for (int i = 0; i < payments.length; i++) {
                sums.append(i == 0 ? "" : ";").append(PAYMENT_TYPES[i]).append('=').append(payments[i]);
            }
            // Each text becomes its own row, and each currency entry one more.
            text(conn, ContractorDocuments.CUSTOMER_KIND, customerCode);
            text(conn, OPERATOR_KIND, operatorInfo);
            text(conn, PAYMENT_SUM_KIND, sums.toString());
            for (String c : currencies) {
                text(conn, CURRENCY_KIND, c);
            }
        } catch (DateException e) {
            // Date failures leave as DbException, so callers handle a single exception type.
            throw new DbException(e.getMessage(), e);
        } finally {
            // Runs in finally, so when asked the connection is closed after a failure too.
            if (close) {
                conn.close();
            }
        }
    }

    private void text(DbConnection3 conn, int kind, String text) {
        // Null or empty texts write no row.
        if (text != null && !text.isEmpty()) {
            DbConnectionFactory.execute(conn, "INSERT INTO TekstDok (DokId, Znaczenie, Tekst) VALUES (?, ?, ?)",
                    Arrays.asList(DbConnectionFactory.param(1, documentId), DbConnectionFactory.param(2, kind),
                            DbConnectionFactory.param(3, text)), null, false);
        }
    }
}
