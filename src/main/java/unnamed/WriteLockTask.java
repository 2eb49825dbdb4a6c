/*
 * Runs owner.storage.checkAvailability with the product, quantity and recipe flag captured at
 * construction. It returns that boolean, boxed, as the task's result.
 */
package unnamed;

// Locks a quantity of one product in stock, the recipe too when asked (ProductManager.lockStock).
class WriteLockTask extends ProductManagerTask<Boolean> {
    private final ProductRef2 product;
    private final Amount quantity;
    private final boolean enableRecipe;

    WriteLockTask(ProductManager owner, ProductRef2 product, Amount quantity, boolean enableRecipe, Callback done) {
        super(owner, done);
        this.product = product;
        this.quantity = quantity;
        this.enableRecipe = enableRecipe;
    }

    @Override
    Boolean call() throws Exception {
        return Boolean.valueOf(owner.storage.checkAvailability(product, quantity, enableRecipe));
    }
}
