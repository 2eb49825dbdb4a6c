/*
 * Wraps the declared currency totals in a final reference. The array itself is stored and returned
 * as given, so the caller and every reader share it.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.CashierCurrencyTotal;

/**
 * The totals a cashier declares at logout, passed to CashierService.logOut: one entry a currency.
 */
public class CashierTotals {

    private final CashierCurrencyTotal[] currencyTotals;

    public CashierTotals(CashierCurrencyTotal[] currencyTotals) {
        this.currencyTotals = currencyTotals;
    }

    public CashierCurrencyTotal[] getCurrencyTotals() {
        return currencyTotals;
    }
}
