/*
 * Pairs two sums for one currency with the currency's name. The amounts have setters so a holder
 * can replace them as totals change, while the name is fixed at construction.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;

/**
 * The sum of the payments in one currency (in the base currency and in the currency) with the
 * currency's name.
 */
class PaymentTotals {
    /**
     * In the base currency; valueInCurrency holds the same sum in the currency itself.
     */
    private Amount value;
    private Amount valueInCurrency;
    private final String name;

    PaymentTotals(Amount value, Amount valueInCurrency, String name) {
        this.value = value;
        this.valueInCurrency = valueInCurrency;
        this.name = name;
    }

    Amount getValue() {
        return value;
    }

    void setValue(Amount value) {
        this.value = value;
    }

    Amount getValueInCurrency() {
        return valueInCurrency;
    }

    void setValueInCurrency(Amount valueInCurrency) {
        this.valueInCurrency = valueInCurrency;
    }

    String getName() {
        return name;
    }
}
