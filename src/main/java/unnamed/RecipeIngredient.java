/*
 * A recipe tree entry holding a quantity and a product; getTemplate answers with that product, and
 * children are set through RecipeTemplateNode.
 */
package unnamed;

// One ingredient of a recipe template: a quantity of a product.
public class RecipeIngredient extends RecipeTemplateNode {

    private final Amount quantity;
    private final RecipeProduct product;

    public RecipeIngredient(Amount quantity, RecipeProduct product) {
        this.quantity = quantity;
        this.product = product;
    }

    @Override
    public RecipeProduct getTemplate() {
        return product;
    }
}
