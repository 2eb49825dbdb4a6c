/*
 * Wraps one payment-form record and reads it afresh on every call, caching nothing. Two private
 * helpers turn a named decimal field into an Amount and a named integer field into an int, and
 * both give zero when the field has no value; the public getters only choose the field name.
 */
package unnamed;

// Totals of one payment form within one currency of a shift, read from its record (fields named as the getters).
public class ShiftPaymentForm {

    private final DataRecord rec;

    public ShiftPaymentForm(DataRecord rec) {
        this.rec = rec;
    }

    public PaymentFormEntry getPaymentForm() {
        // Built anew on each call from the PaymentFormId ref and the description, so a record
        // without a description gives an entry with an empty string.
        return new PaymentFormEntry(rec.getRef("PaymentFormId"), getDescription());
    }

    public String getDescription() {
        return rec.hasValue("Description") ? rec.getString("Description") : "";
    }

    private Amount amount(String name) {
        // hasValue is checked first, so an absent field reads as AmountFactory.ZERO instead of
        // reaching getDecimal.
        return rec.hasValue(name) ? AmountFactory.of(rec.getDecimal(name)) : AmountFactory.ZERO;
    }

    private int count(String name) {
        // Counts follow the same rule: an absent field gives 0, and a present one is unboxed with
        // intValue.
        return rec.hasValue(name) ? rec.getInteger(name).intValue() : 0;
    }


    /**
     * Field names must match the record exactly; a name the record lacks silently reads as zero.
     */
    public Amount getBalance() { return amount("Balance"); }
    public Amount getPaymentOutOnClose() { return amount("PaymentOutOnClose"); }
    public Amount getPaymentInOnOpen() { return amount("PaymentInOnOpen"); }
    public Amount getPaymentOutToBank() { return amount("PaymentOutToBank"); }
    public Amount getPaymentOutOnRefund() { return amount("PaymentOutOnRefund"); }
    public Amount getPaymentIn() { return amount("PaymentIn"); }
    public Amount getAdditionalPaymentIn() { return amount("AdditionalPaymentIn"); }
    public Amount getPaymentOut() { return amount("PaymentOut"); }
    public Amount getTotalCashBack() { return amount("TotalCashBack"); }
    public Amount getTotalBonCard() { return amount("TotalBonCard"); }
    public Amount getTotalGiftCard() { return amount("TotalGiftCard"); }
    public Amount getTotalInvoiceVat() { return amount("TotalInvoiceVat"); }
    public Amount getTotalBill() { return amount("TotalBill"); }
    public Amount getTotalBillNrb() { return amount("TotalBillNrb"); }
    public Amount getTotalBillPaySafe() { return amount("TotalBillPaySafe"); }
    public Amount getTotalBillEnergy() { return amount("TotalBillEnergy"); }
    /**
     * Most counts sit beside the amount of the same name with a Count suffix, for example
     * TotalBill and TotalBillCount.
     */
    public int getCounter() { return count("Counter"); }
    public int getPaymentOutCount() { return count("PaymentOutCount"); }
    public int getPaymentInCount() { return count("PaymentInCount"); }
    public int getPaymentOutToBankCount() { return count("PaymentOutToBankCount"); }
    public int getPaymentOutOnRefundCount() { return count("PaymentOutOnRefundCount"); }
    public int getTotalCashBackCount() { return count("TotalCashBackCount"); }
    public int getTotalBonCardCount() { return count("TotalBonCardCount"); }
    public int getTotalGiftCardCount() { return count("TotalGiftCardCount"); }
    public int getTotalInvoiceVatCount() { return count("TotalInvoiceVatCount"); }
    public int getTotalBillCount() { return count("TotalBillCount"); }
    public int getTotalBillNrbCount() { return count("TotalBillNrbCount"); }
    public int getTotalBillPaySafeCount() { return count("TotalBillPaySafeCount"); }
    public int getTotalBillEnergyCount() { return count("TotalBillEnergyCount"); }
}
