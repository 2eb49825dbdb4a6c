package unnamed;

// A line of the sale document an editor works on, as the line sorters see it: its VAT rate.
public interface SaleItem {

    TaxRates getTaxRates();
}
