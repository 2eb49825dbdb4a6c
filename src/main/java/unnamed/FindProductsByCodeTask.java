package unnamed;

// Finds the products with the given code (ProductManager.getProductsByCode). Runs on its own thread and always signals done.
class FindProductsByCodeTask implements Runnable {
    final ProductManager owner;
    private final String code;
    private final Callback done;
    ProductRef2[] result;
    DatabaseException error;
    DataAccessException error2;

    FindProductsByCodeTask(ProductManager owner, String code, Callback done) {
        this.owner = owner;
        this.code = code;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.findProducts(code, false);
        } catch (DatabaseException e) {
            error = e;
        } catch (DataAccessException e) {
            error2 = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
