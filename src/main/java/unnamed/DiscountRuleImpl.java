/*
 * Checks its inputs once in the constructor and then only holds them; the form and the maximum
 * stay fixed, while setAmount may replace the amount.
 */
package unnamed;

// One payment of an invoice: a payment form, the amount it takes and the most it may take.
class DiscountRuleImpl implements DiscountRule {

    private final PaymentForm form;
    private final Amount maxAmount;
    private Amount amount;

    // DiscountException for no form or an amount above the maximum
    DiscountRuleImpl(PaymentForm form, Amount amount, Amount maxAmount) throws DiscountException {
        if (form == null) {
            throw new DiscountException("Brak formy p\u0142atno\u015bci");
        }
        // compareTo lets an amount equal to the maximum pass: 50.00 against a maximum of 50.00 is
        // accepted, 50.01 is refused.
        if (amount.compareTo(maxAmount) > 0) {
            throw new DiscountException("Kwota p\u0142atno\u015bci " + amount + " ponad " + maxAmount);
        }
        this.form = form;
        this.amount = amount;
        this.maxAmount = maxAmount;
    }

    @Override
    public PaymentForm getForm() {
        return form;
    }

    @Override
    public Amount getAmount() {
        return amount;
    }

    @Override
    public Amount getMaxAmount() {
        return maxAmount;
    }

    @Override
    public void setAmount(Amount amount) {
        // No comparison with maxAmount is made here; only the constructor checks the two against
        // each other.
        this.amount = amount;
    }
}
