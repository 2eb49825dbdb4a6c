/*
 * Collects named amounts and named counts for one shift, plus a separate summary count and amount,
 * and a second group of report fields (cashier, times, currencies) that ShiftReportBuilder fills.
 * Named entries live in two insertion-ordered maps, and an unknown name reads as zero, so the
 * fixed getters at the end are just lookups by field name. merge builds a fresh object by adding
 * both sides entry by entry, and copy is a merge with an empty object.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Totals of one cashier shift (or the sum of several): named values and counts, plus the summary
 * count and amount.
 */
public class ShiftData {

    /** The shift the totals belong to. */
    public static class Shift {
        private final ProductRef2 shiftId;
        private final ProductRef2 operatorId;

        public Shift(ProductRef2 shiftId, ProductRef2 operatorId) {
            this.shiftId = shiftId;
            this.operatorId = operatorId;
        }

        public ProductRef2 getShiftId() {
            return shiftId;
        }

        public ProductRef2 getOperatorId() {
            return operatorId;
        }
    }

    private final Shift shift;
    /**
     * Keys are whatever names setValue was given (ShiftReportBuilder uses the record's field
     * names); insertion order is kept, so a merged result lists this side's names first.
     */
    private final Map<String, Amount> values = new LinkedHashMap<>();
    private final Map<String, Integer> counts = new LinkedHashMap<>();
    private int count;
    /**
     * Starts at ZERO rather than null, so merge can add to it without a check.
     */
    private Amount amount = AmountFactory.ZERO;

    public ShiftData(Shift shift) {
        this.shift = shift;
    }

    // null for totals summed over several shifts.
    public Shift getShift() {
        return shift;
    }

    public Amount getValue(String name) {
        // A missing name and a stored zero look the same to callers.
        Amount v = values.get(name);
        return v == null ? AmountFactory.ZERO : v;
    }

    public void setValue(String name, Amount value) {
        values.put(name, value);
    }

    public int getCount(String name) {
        Integer c = counts.get(name);
        return c == null ? 0 : c.intValue();
    }

    public void setCount(String name, int value) {
        counts.put(name, value);
    }

    public int getCount() {
        return count;
    }

    public Amount getAmount() {
        return amount;
    }

    /**
     * Overwrites both summary numbers; they are kept apart from the named maps, and merge adds
     * them separately.
     */
    public void setSummary(int count, Amount amount) {
        this.count = count;
        this.amount = amount;
    }

    public ShiftData copy() {
        // Merging with an empty ShiftData for the same shift gives a new object with equal values,
        // counts and summary, but with no cashier, times or currencies.
        return merge(new ShiftData(shift), true);
    }

    // A new ShiftData with every value, count and summary of both added; keepShift keeps this shift.
    public ShiftData merge(ShiftData other, boolean keepShift) {
        // Worked example: this has TotalCashIn 10, TotalBillCount 2 and summary 3 / 50; other has
        // TotalCashIn 5, ReceiptItemCount 4 and summary 1 / 20. The sum has TotalCashIn 15,
        // TotalBillCount 2, ReceiptItemCount 4 and summary 4 / 70. A name present on only one side
        // is carried over because getValue and getCount give zero for the other. With keepShift
        // false the sum has no shift.
        ShiftData sum = new ShiftData(keepShift ? shift : null);
        for (ShiftData part : new ShiftData[] { this, other }) {
            for (Map.Entry<String, Amount> e : part.values.entrySet()) {
                sum.values.put(e.getKey(), sum.getValue(e.getKey()).add(e.getValue()));
            }
            for (Map.Entry<String, Integer> e : part.counts.entrySet()) {
                sum.counts.put(e.getKey(), sum.getCount(e.getKey()) + e.getValue());
            }
            sum.count += part.count;
            sum.amount = sum.amount.add(part.amount);
        }
        return sum;
    }

    // The shift report view (ShiftReportBuilder): shift times, cashier, currencies and the named totals.
    private Cashier cashier;
    private DatePeriod shiftStart;
    private DatePeriod shiftStop;
    private final java.util.List<ShiftCurrency> shiftCurrencies = new java.util.ArrayList<ShiftCurrency>();

    /**
     * Sets all three at once; start or stop may be null when the record had no such date.
     */
    public void setShiftInfo(Cashier cashier, DatePeriod start, DatePeriod stop) {
        this.cashier = cashier;
        this.shiftStart = start;
        this.shiftStop = stop;
    }

    public void addShiftCurrency(ShiftCurrency currency) {
        shiftCurrencies.add(currency);
    }

    /**
     * Reads through shift, so on totals merged with keepShift false it throws
     * NullPointerException; check getShift first.
     */
    public ProductRef2 getShiftId() {
        return shift.getShiftId();
    }

    public ProductRef2 getOperatorId() {
        return shift.getOperatorId();
    }

    public Cashier getCashier() {
        return cashier;
    }

    public DatePeriod getShiftStart() {
        return shiftStart;
    }

    public DatePeriod getShiftStop() {
        return shiftStop;
    }

    public int getShiftCurrencyCount() {
        return shiftCurrencies.size();
    }

    /**
     * i runs from 0 to getShiftCurrencyCount() - 1, in the order the currencies were added.
     */
    public ShiftCurrency getShiftCurrency(int i) {
        return shiftCurrencies.get(i);
    }

    /**
     * Each getter looks up a value by its exact record field name; a name that was never set reads
     * as ZERO or 0.
     */
    public Amount getTotalBillValue() { return getValue("TotalBillValue"); }
    public Amount getTotalPrepaidValue() { return getValue("TotalPrepaidValue"); }
    public Amount getTotalPercentDiscount() { return getValue("TotalPercentDiscount"); }
    public Amount getTotalValueDiscount() { return getValue("TotalValueDiscount"); }
    public Amount getTotalCashOut() { return getValue("TotalCashOut"); }
    public Amount getTotalDiscountReceipt() { return getValue("TotalDiscountReceipt"); }
    public Amount getTotalDiscountInvoice() { return getValue("TotalDiscountInvoice"); }
    public Amount getTotalCanceledReceiptValue() { return getValue("TotalCanceledReceiptValue"); }
    public Amount getTotalStornoValue() { return getValue("TotalStornoValue"); }
    public Amount getTotalDeposit() { return getValue("TotalDeposit"); }
    public Amount getTotalDepositReturned() { return getValue("TotalDepositReturned"); }
    /**
     * Read from the amounts map, so it is filled only when the field arrived as a decimal;
     * ShiftReportBuilder puts integer fields into the counts.
     */
    public Amount getTotalReceiptItemsCount() { return getValue("TotalReceiptItemsCount"); }
    public Amount getTotalPclCouponValue() { return getValue("TotalPclCouponValue"); }
    public Amount getTotalDefaultCouponValue() { return getValue("TotalDefaultCouponValue"); }
    public Amount getTotalInvoiceVat() { return getValue("TotalInvoiceVat"); }
    public Amount getTotalInvoiceToReceipt() { return getValue("TotalInvoiceToReceipt"); }
    public Amount getTotalCashIn() { return getValue("TotalCashIn"); }
    /**
     * Counts are filled from integer fields whose names do not end in "Id".
     */
    public int getTotalBillCount() { return getCount("TotalBillCount"); }
    public int getTotalPrepaidCount() { return getCount("TotalPrepaidCount"); }
    public int getTotalReceiptCount() { return getCount("TotalReceiptCount"); }
    public int getTotalCanceledReceiptCount() { return getCount("TotalCanceledReceiptCount"); }
    public int getTotalStornoCount() { return getCount("TotalStornoCount"); }
    public int getTotalDrawerOpenCount() { return getCount("TotalDrawerOpenCount"); }
    public int getReceiptWithCashCount() { return getCount("ReceiptWithCashCount"); }
    public int getReceiptWithCouponCount() { return getCount("ReceiptWithCouponCount"); }
    public int getReceiptWithChequeCount() { return getCount("ReceiptWithChequeCount"); }
    public int getReceiptWithCardCount() { return getCount("ReceiptWithCardCount"); }
    public int getReceiptWithTransferCount() { return getCount("ReceiptWithTransferCount"); }
    public int getReceiptWithOtherPaymentFormCount() { return getCount("ReceiptWithOtherPaymentFormCount"); }
    public int getReceiptWithNonDefaultCurrencyCount() { return getCount("ReceiptWithNonDefaultCurrencyCount"); }
    public int getReceiptItemCount() { return getCount("ReceiptItemCount"); }
    public int getReceiptReturnedPackageItemCount() { return getCount("ReceiptReturnedPackageItemCount"); }
    public int getReceiptWithDiscountCount() { return getCount("ReceiptWithDiscountCount"); }
    public int getInvoiceWithDiscountCount() { return getCount("InvoiceWithDiscountCount"); }
    public int getTotalPclCouponUsed() { return getCount("TotalPclCouponUsed"); }
    public int getTotalDefaultCouponUsed() { return getCount("TotalDefaultCouponUsed"); }
    public int getTotalInvoiceVatCount() { return getCount("TotalInvoiceVatCount"); }
    public int getTotalRefundToReceiptCount() { return getCount("TotalRefundToReceiptCount"); }
    public int getTotalInvoiceToReceiptCount() { return getCount("TotalInvoiceToReceiptCount"); }
    public int getBreakInSec() { return getCount("BreakInSec"); }
}
