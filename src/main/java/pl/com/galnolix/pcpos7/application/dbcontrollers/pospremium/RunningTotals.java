/*
 * A mutable accumulator: add replaces each total with its sum with the new amount, and the getters
 * return the current sums.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.Amount;

// Running gross and VAT totals of one VAT rate in PosPremiumController.calculateFiscalReportFromDB.
class RunningTotals {

    private Amount gross;
    private Amount vat;

    RunningTotals(PosPremiumController owner, Amount gross, Amount vat) {
        this.gross = gross;
        this.vat = vat;
    }

    /**
     * Both starting amounts must be non-null, since add is called on them.
     */
    void add(Amount grossAmount, Amount vatAmount) {
        gross = gross.add(grossAmount);
        vat = vat.add(vatAmount);
    }

    Amount getGross() {
        return gross;
    }

    Amount getVat() {
        return vat;
    }
}
