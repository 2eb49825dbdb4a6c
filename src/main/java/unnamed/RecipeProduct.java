/*
 * Wraps a product record; getId reads the ProductId reference from that record on each call.
 */
package unnamed;

// The product a recipe template entry stands for: its product record (field ProductId).
public class RecipeProduct {

    private final DataRecord product;

    public RecipeProduct(DataRecord product) {
        this.product = product;
    }

    public ProductRef2 getId() {
        return product.getRef("ProductId");
    }
}
