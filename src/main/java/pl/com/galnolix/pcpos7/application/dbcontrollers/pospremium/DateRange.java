/*
 * Turns a grouped result set, where consecutive rows with the same PosId and ReceiptId form one
 * group, into one 31-field record per receipt. isNewGroup marks where a group starts. mapRows
 * takes the header values from the group's first row and walks all its rows, building a
 * CurrencyInfo entry for each change of currency id and a payment entry for each row with a
 * payment form. paymentForm spreads the receipt's TotalBill over the payments in row order through
 * a one-element array that mapRows shares across the group. For pay-out receipts only, isRefund
 * runs one count query per receipt on the stored session.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;
import java.util.ArrayList;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.GroupRowMapper;
import unnamed.IdentifierFactory;
import unnamed.QueryParam2;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps the rows of OperatorShiftDb.receiptListSql (one per receipt, currency and payment, ordered by
 * receipt and currency) to one record per receipt for the shift clearing report: the receipt's
 * totals, the cash totals of its kind (TotalCashIn for a pay-in, TotalCashInOnOpen for the opening
 * document, TotalCashOut for a pay-out, TotalCashOutOnClose for the closing document, else 0), the
 * kind flags, the payment kinds it was paid with, and CurrencyInfo: per currency its id, IsDefault,
 * Total, CashOnDayOpen and PaymentForms with the per-form totals that buildShiftClearingReport sums.
 * Amounts of pay-outs and the closing document count against the drawer (negative Total).
 * Payment form types: 0 cash, 1 and 2 card, 3 cheque, 4 coupon, 5 transfer, others other.
 */
class DateRange implements GroupRowMapper {

    /**
     * mapRows returns its values in exactly this order, and describeColumns numbers the fields by
     * their position here, so the two must change together.
     */
    private static final String[] FIELDS = {"PosId", "ReceiptId", "Type", "ExtType", "docTime", "TotalToPay",
            "TotalDiscount", "ValueDiscount", "TotalDeposid", "TotalDeposidReturned", "TotalPrePaid", "TotalBill",
            "TotalCashIn", "TotalCashInOnOpen", "TotalCashOut", "TotalCashOutOnClose", "totalReceiptItemsCount",
            "totalPCLCouponUsed", "totalPCLCouponValue", "TotalDefaultCouponUsed", "totalDefaultCouponValue",
            "IsReceipt", "IsCancelReceipt", "isNOTAOBCIAZENIOWA", "IsReceiptWithCash", "isReceiptWithCard",
            "isReceiptWithCheque", "isReceiptWithCoupon", "isReceiptWithTransfer", "isReceiptWithOther",
            "CurrencyInfo"};

    // Receipt.Type codes (as ReceiptDbLib.docTypeToCode stores them)
    private static final int RECEIPT = 1;
    private static final int CANCEL_RECEIPT = 2;
    private static final int PAY_IN = 3;
    private static final int PAY_OUT = 4;
    private static final int SHIFT_OPEN = 5;
    private static final int SHIFT_CLOSE = 6;
    private static final int NOTA_OBCIAZENIOWA = 16;
    /**
     * INVOICE_VAT only feeds PaymentTotalInvoiceVat and its count; it sets none of the kind flags.
     */
    private static final int INVOICE_VAT = 31;

    // Per-form totals and counts no document of the query carries: the kind of a paid bill (PaySafeCard,
    // energy, NRB), pay-out to bank, cash back, bon and gift cards.
    private static final String[] NO_RULE_TOTALS = {"PaymentInForBillPaySafeCard", "PaymentInForBillEnergetyczne",
            "PaymentInForBillNrb", "PaymentTotalBillPaySafe", "PaymentTotalBillEnergy", "PaymentTotalBillNrb",
            "PaymentOutToBank", "PaymentTotalCashBack", "PaymentTotalBonCard", "PaymentTotalGiftCard"};
    /**
     * Every payment map gets these totals and counts with zero values, so each payment carries the
     * same keys.
     */
    private static final String[] NO_RULE_COUNTS = {"PaymentBillPaySafeCardCount", "PaymentBillEnergetyczneCount",
            "PaymentBillNrbCount", "PaymentOutToBankCount", "PaymentCashBackCount", "PaymentBonCardCount",
            "PaymentGiftCardCount"};

    // A pay-out linked to a return (link Type 3, as OperatorShiftDb.cashOutConnectedSql counts it).
    private static final String refundLinkSql = "select COUNT(*) as CountValue from ReceiptToReceipt"
            + " where ReceiptId = ? AND PosId = ? AND Type = 3";

    /**
     * Comes from the registered dialect and makes the currency and payment form identifiers.
     */
    private final IdentifierFactory ids;
    /**
     * Used only by isRefund.
     */
    private final DbConnection3 connection;

    // The rows are read from the given session; ids are made by the registered dialect.
    DateRange(DbConnection3 connection) {
        this.ids = PremiumRegistry.getDialect();
        this.connection = connection;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        for (int i = 0; i < FIELDS.length; i++) {
            result.put(FIELDS[i], new ColumnDef(i, typeOf(FIELDS[i])));
        }
        return result;
    }

    /**
     * The order of the checks matters: CurrencyInfo is a table and docTime a date. Names starting
     * with Is or is are booleans, such as isNOTAOBCIAZENIOWA. The id and type columns and any name
     * ending in Used, such as totalPCLCouponUsed, are integers. Everything else is a BigDecimal,
     * including totalReceiptItemsCount.
     */
    private static ValueType typeOf(String field) {
        if (field.equals("CurrencyInfo")) {
            return ValueType.TABLE;
        } else if (field.equals("docTime")) {
            return ValueType.DATE;
        } else if (field.startsWith("Is") || field.startsWith("is")) {
            return ValueType.BOOLEAN;
        } else if (field.equals("PosId") || field.equals("ReceiptId") || field.equals("Type")
                || field.equals("ExtType") || field.endsWith("Used")) {
            return ValueType.INTEGER;
        }
        return ValueType.BIGDECIMAL;
    }

    @Override
    public Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows) {
        // The group is never empty, so its first row is the header. Column names are matched as
        // the map resolves them; the mixed case is used as it stands.
        Object[] first = rows.get(0);
        int type = intOf(columns, first, "type");
        BigDecimal toPay = decimal(columns, first, "totaltopay");
        // The && keeps the link query for pay-outs only. Every other type skips the database.
        boolean refund = type == PAY_OUT && isRefund(intOf(columns, first, "ReceiptId"), intOf(columns, first, "posId"));
        // the receipt's TotalBill is spread over its payment forms in row order
        BigDecimal[] billLeft = {decimal(columns, first, "totalBill")};
        boolean[] paidWith = new boolean[7];
        DataList currencies = new DataList(ValueType.STRUCT);
        DataMap currency = null;
        Object currencyId = null;
        // Rows without a currency id carry no payment and are skipped entirely.
        for (Object[] row : rows) {
            Object id = RowCopyMapper.value(columns, row, "currencyid");
            if (id == null) {
                continue;
            }
            // A new currency entry starts whenever the currency id differs from the previous
            // counted row. Rows are ordered by currency, so each currency is normally grouped
            // once. The currency's Total comes from its first row alone.
            if (currency == null || RecordUtils.toInt(id) != RecordUtils.toInt(currencyId)) {
                currencyId = id;
                currency = new DataMap();
                currency.put("currencyid", ids.createIntIdentifier(RecordUtils.toInt(id)));
                currency.put("IsDefault", Boolean.valueOf(intOf(columns, row, "isDefaultCurrnecy") != 0));
                BigDecimal total = decimal(columns, row, "total");
                // Pay-outs and closing documents count against the drawer. For example, a closing
                // total of 200 becomes -200, while CashOnDayOpen is never negated.
                currency.put("Total", isOut(type) ? total.negate() : total);
                // the cash on day open is what the opening document brought in
                currency.put("CashOnDayOpen", type == SHIFT_OPEN ? total : BigDecimal.ZERO);
                currency.put("PaymentForms", new DataList(ValueType.STRUCT));
                currencies.add(currency);
            }
            Object form = RowCopyMapper.value(columns, row, "paymentformid");
            if (form != null) {
                int paymentType = intOf(columns, row, "PaymentType");
                // Payment types 0 to 5 each set their own slot; any other value, including
                // negatives, sets slot 6. For example, type 9 marks isReceiptWithOther and type 2
                // marks isReceiptWithCard.
                paidWith[paymentType >= 0 && paymentType < 6 ? paymentType : 6] = true;
                DataMap payment = paymentForm(columns, row, type, refund, billLeft);
                payment.put("PaymentFormId", ids.createIntIdentifier(RecordUtils.toInt(form)));
                payment.put("Type", Integer.valueOf(paymentType));
                Object description = RowCopyMapper.value(columns, row, "description");
                payment.put("Description", description == null ? "" : description.toString());
                ((DataList) currency.getList("PaymentForms")).add(payment);
            }
        }
        // All the paid-with flags below are true only for a plain receipt. Other document kinds
        // always report false, whatever payments they hold.
        boolean receipt = type == RECEIPT;
        // docTime takes the LastUpdate column and TotalDeposid takes DepositSold. The four cash
        // totals hold TotalToPay only for their own document kind and 0 otherwise.
        return new Object[] {
                Integer.valueOf(intOf(columns, first, "posId")),
                Integer.valueOf(intOf(columns, first, "ReceiptId")),
                Integer.valueOf(type),
                Integer.valueOf(intOf(columns, first, "ExtType")),
                RowCopyMapper.value(columns, first, "LastUpdate"),
                toPay,
                decimal(columns, first, "totaldiscount"),
                decimal(columns, first, "ValueDiscount"),
                decimal(columns, first, "DepositSold"),
                decimal(columns, first, "depositReturned"),
                decimal(columns, first, "totalprepaid"),
                decimal(columns, first, "totalBill"),
                type == PAY_IN ? toPay : BigDecimal.ZERO,
                type == SHIFT_OPEN ? toPay : BigDecimal.ZERO,
                type == PAY_OUT ? toPay : BigDecimal.ZERO,
                type == SHIFT_CLOSE ? toPay : BigDecimal.ZERO,
                decimal(columns, first, "TotalReceiptItemsCount"),
                Integer.valueOf(intOf(columns, first, "TotalPCLCouponUsed")),
                decimal(columns, first, "TotalPCLCouponValue"),
                Integer.valueOf(intOf(columns, first, "TotalDefaultCouponUsed")),
                // the query has no value of the default coupons
                BigDecimal.ZERO,
                Boolean.valueOf(receipt),
                Boolean.valueOf(type == CANCEL_RECEIPT),
                Boolean.valueOf(type == NOTA_OBCIAZENIOWA),
                Boolean.valueOf(receipt && paidWith[0]),
                Boolean.valueOf(receipt && (paidWith[1] || paidWith[2])),
                Boolean.valueOf(receipt && paidWith[3]),
                Boolean.valueOf(receipt && paidWith[4]),
                Boolean.valueOf(receipt && paidWith[5]),
                Boolean.valueOf(receipt && paidWith[6]),
                currencies};
    }

    // One payment of a receipt: its net amount (value less change) under the field of the receipt's kind.
    private static DataMap paymentForm(ColumnMap columns, Object[] row, int type, boolean refund, BigDecimal[] billLeft) {
        // Example: with TotalBill 50 and payments netting 30 and then 40, the first payment gets
        // forBill 30, leaving 20, and the second gets forBill 20, leaving 0. For a receipt, Sales
        // is then 0 and 20.
        BigDecimal change = decimal(columns, row, "changeInCurrency");
        BigDecimal net = decimal(columns, row, "valueinCurrency").subtract(change);
        // Clamped to at least 0, so a negative net, such as change larger than the value, never
        // adds back to the bill.
        BigDecimal forBill = net.min(billLeft[0]).max(BigDecimal.ZERO);
        billLeft[0] = billLeft[0].subtract(forBill);
        DataMap payment = new DataMap();
        payment.put("Counter", Integer.valueOf(1));
        // Total is negated for pay-outs and closing documents. The kind-specific fields below keep
        // the unsigned net.
        payment.put("Total", isOut(type) ? net.negate() : net);
        payment.put("Change", change);
        payment.put("Sales", type == RECEIPT ? net.subtract(forBill) : BigDecimal.ZERO);
        payment.put("PaymentOnShiftOpen", type == SHIFT_OPEN ? net : BigDecimal.ZERO);
        // PaymentOnShiftOpen and PaymentInOnOpen both take the opening net.
        payment.put("PaymentInOnOpen", type == SHIFT_OPEN ? net : BigDecimal.ZERO);
        payment.put("PaymentIn", type == PAY_IN ? net : BigDecimal.ZERO);
        payment.put("PaymentInCount", Integer.valueOf(type == PAY_IN ? 1 : 0));
        payment.put("PaymentInForBill", forBill);
        payment.put("PaymentBillCount", Integer.valueOf(forBill.signum() > 0 ? 1 : 0));
        payment.put("PaymentOut", type == PAY_OUT ? net : BigDecimal.ZERO);
        payment.put("PaymentOutCount", Integer.valueOf(type == PAY_OUT ? 1 : 0));
        payment.put("PaymentOutOnRefund", refund ? net : BigDecimal.ZERO);
        payment.put("PaymentOutOnRefundCount", Integer.valueOf(refund ? 1 : 0));
        payment.put("PaymentOnShiftClose", type == SHIFT_CLOSE ? net : BigDecimal.ZERO);
        payment.put("PaymentTotalInvoiceVat", type == INVOICE_VAT ? net : BigDecimal.ZERO);
        payment.put("PaymentInvoiceVatCount", Integer.valueOf(type == INVOICE_VAT ? 1 : 0));
        for (String name : NO_RULE_TOTALS) {
            payment.put(name, BigDecimal.ZERO);
        }
        for (String name : NO_RULE_COUNTS) {
            payment.put(name, Integer.valueOf(0));
        }
        return payment;
    }

    /**
     * Pay-outs and closing documents are the kinds whose amounts reduce the drawer.
     */
    private static boolean isOut(int type) {
        return type == PAY_OUT || type == SHIFT_CLOSE;
    }

    /**
     * The receipt id is bound as parameter 1 and the POS id as parameter 2, matching the order of
     * the placeholders in refundLinkSql. No row, or a count of 0, means this pay-out is not a
     * refund.
     */
    private boolean isRefund(int receiptId, int posId) {
        ArrayList<QueryParam2> params = new ArrayList<>();
        params.add(DbConnectionFactory.param(1, Integer.valueOf(receiptId)));
        params.add(DbConnectionFactory.param(2, Integer.valueOf(posId)));
        DataRecord links = DbConnectionFactory.querySingle(connection, refundLinkSql, params, new CountValueMapper(), false);
        return links != null && links.getInt("CountValue").intValue() > 0;
    }

    /**
     * A group ends when either the receipt id or the POS id changes; the same receipt number on
     * another POS starts a new receipt.
     */
    @Override
    public boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next) {
        return intOf(columns, previous, "ReceiptId") != intOf(columns, next, "ReceiptId")
                || intOf(columns, previous, "posId") != intOf(columns, next, "posId");
    }

    /**
     * A missing or null value counts as 0.
     */
    private static int intOf(ColumnMap columns, Object[] row, String column) {
        Object v = RowCopyMapper.value(columns, row, column);
        return v == null ? 0 : RecordUtils.toInt(v);
    }

    // A missing or null amount is 0.
    private static BigDecimal decimal(ColumnMap columns, Object[] row, String column) {
        Object v = RowCopyMapper.value(columns, row, column);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        // Values that are not already BigDecimal are parsed from their string form.
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
