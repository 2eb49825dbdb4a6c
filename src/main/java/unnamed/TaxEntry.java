package unnamed;

// A VAT entry of an order, kept while the order's lots are released and handed back after.
public interface TaxEntry {
}
