package unnamed;

// Sets the active flag of one product (ProductManager.activateProduct). Runs on its own thread and always signals done.
class ActivateProductTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2 product;
    private final boolean active;
    private final Callback done;
    DatabaseException error;

    ActivateProductTask(ProductManager owner, ProductRef2 product, boolean active, Callback done) {
        this.owner = owner;
        this.product = product;
        this.active = active;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            owner.storage.setActivateProduct(product, active);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
