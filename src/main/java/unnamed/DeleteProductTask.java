package unnamed;

// Deletes one product (ProductManager.deleteProduct). Runs on its own thread and always signals done.
class DeleteProductTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2 product;
    private final Callback done;
    DatabaseException error;

    DeleteProductTask(ProductManager owner, ProductRef2 product, Callback done) {
        this.owner = owner;
        this.product = product;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            owner.storage.productDeleteById(product);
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
