package unnamed;

// A stock quantity of a product in one store, saved together with the product.
public interface StockEntry {
}
