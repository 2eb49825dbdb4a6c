/*
 * Accumulates a running total for one tax rate: value starts at zero and addValue adds to it.
 */
package unnamed;

// The active lines of a sale summed per VAT rate (gastro invoices print one line per rate).
public class MergedItem {

    private final TaxRates taxRates;
    private Amount value = AmountFactory.ZERO;

    public MergedItem(TaxRates taxRates) {
        this.taxRates = taxRates;
    }

    public TaxRates getTaxRates() {
        return taxRates;
    }

    public Amount getValue() {
        return value;
    }

    void addValue(Amount amount) {
        // value is reassigned with the result of add rather than changed in place.
        value = value.add(amount);
    }
}
