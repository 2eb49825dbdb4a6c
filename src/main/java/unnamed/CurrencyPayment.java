/*
 * Read-only view. Totals and change come in pairs: one value in the currency itself and one
 * without that qualifier.
 */
package unnamed;

/**
 * The payments of a receipt in one currency: totals, change and rate, and the entries per payment
 * form.
 */
public interface CurrencyPayment {

    ProductRef2 getCurrencyId();

    Amount getRate();

    Amount getTotal();

    Amount getTotalInCurrency();

    Amount getChange();

    Amount getChangeInCurrency();

    /**
     * Number of payment-form entries reachable through getEntry.
     */
    int getEntryCount();

    PaymentEntry getEntry(int index);
}
