package unnamed;

// Builds the view item of one product (ProductManager.getProduct). Runs on its own thread and always signals done.
class ReadProductByIdTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2 product;
    private final Callback done;
    ProductItem result;
    DatabaseException error;
    DataAccessException error2;

    ReadProductByIdTask(ProductManager owner, ProductRef2 product, Callback done) {
        this.owner = owner;
        this.product = product;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.buildProductItem(product);
        } catch (DatabaseException e) {
            error = e;
        } catch (DataAccessException e) {
            error2 = e;
        } catch (Exception e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
