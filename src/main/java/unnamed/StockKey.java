/*
 * A plain final pair of a product reference and an amount, read directly through its
 * package-visible fields.
 */
package unnamed;

// A product and a quantity of it, as the recipe and stock lookups take them.
public class StockKey {

    final ProductRef2 product;
    final Amount quantity;

    public StockKey(ProductRef2 product, Amount quantity) {
        this.product = product;
        this.quantity = quantity;
    }
}
