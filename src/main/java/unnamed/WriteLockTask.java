package unnamed;

// Locks a quantity of one product in stock, the recipe too when asked (ProductManager.lockStock). Runs on its own thread and always signals done.
class WriteLockTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2 product;
    private final Amount quantity;
    private final boolean enableRecipe;
    private final Callback done;
    Boolean result;
    DatabaseException error;

    WriteLockTask(ProductManager owner, ProductRef2 product, Amount quantity, boolean enableRecipe, Callback done) {
        this.owner = owner;
        this.product = product;
        this.quantity = quantity;
        this.enableRecipe = enableRecipe;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = Boolean.valueOf(owner.storage.checkAvailability(product, quantity, enableRecipe));
        } catch (DatabaseException e) {
            error = e;
        } catch (ConfigException e) {
            error = new DatabaseException(e.getMessage(), e);
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
