/*
 * Builds TaxRates objects in three ways: empty, filled from a data record through updateFrom, or
 * set directly from an id, a rate and a tax-free flag.
 */
package unnamed;

// Makes VAT rate models.
public class TaxRatesFactory {

    public static TaxRates create() {
        return new TaxRates();
    }

    public static TaxRates create(DataRecord rec) throws RecordException {
        TaxRates rates = new TaxRates();
        // If updateFrom throws RecordException, the half-filled object is dropped and never
        // returned.
        rates.updateFrom(rec);
        return rates;
    }

    public static TaxRates of(ProductRef2 id, Amount rate, boolean taxFree) {
        TaxRates rates = new TaxRates();
        rates.setId(id);
        rates.setRate(rate);
        rates.setTaxFree(taxFree);
        return rates;
    }
}
