package pl.com.galnolix.pcpos7.application.main;

/**
 * The totals a cashier declares at logout, passed to CashierService.logOut. Its one reader
 * (CashierOperatorService.applyCashierTotals, never called) asks for getCurrencyTotals() returning
 * the unnamed-package CashierCurrencyTotal[], which a class in this package cannot name, so no
 * member is declared here.
 */
public class CashierTotals {
}
