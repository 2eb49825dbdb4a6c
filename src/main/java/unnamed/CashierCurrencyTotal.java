/*
 * Immutable value objects for one currency of a cashier's logout count. Each holds a total and a
 * total in the currency, and a PaymentFormTotal holds the same pair for one payment form.
 * Constructors set every field and only getters follow, so instances never change after creation.
 */
package unnamed;

// What a cashier counted in one currency at logout: the total, in the currency and per payment form.
public class CashierCurrencyTotal {

    // What the cashier counted for one payment form.
    public static class PaymentFormTotal {
        private final PaymentFormEntry paymentForm;
        private final Amount total;
        private final Amount totalInCurrency;

        public PaymentFormTotal(PaymentFormEntry paymentForm, Amount total, Amount totalInCurrency) {
            this.paymentForm = paymentForm;
            this.total = total;
            this.totalInCurrency = totalInCurrency;
        }

        public PaymentFormEntry getPaymentForm() {
            return paymentForm;
        }

        public Amount getTotal() {
            return total;
        }

        public Amount getTotalInCurrency() {
            return totalInCurrency;
        }
    }

    private final Currency currency;
    private final Amount total;
    private final Amount totalInCurrency;
    /**
     * The array is stored as given and getPaymentFormTotals returns that same array, so callers
     * share it with this object.
     */
    private final PaymentFormTotal[] paymentFormTotals;

    public CashierCurrencyTotal(Currency currency, Amount total, Amount totalInCurrency,
            PaymentFormTotal[] paymentFormTotals) {
        this.currency = currency;
        this.total = total;
        this.totalInCurrency = totalInCurrency;
        this.paymentFormTotals = paymentFormTotals;
    }

    public Currency getCurrency() {
        return currency;
    }

    public Amount getTotal() {
        return total;
    }

    public Amount getTotalInCurrency() {
        return totalInCurrency;
    }

    public PaymentFormTotal[] getPaymentFormTotals() {
        return paymentFormTotals;
    }
}
