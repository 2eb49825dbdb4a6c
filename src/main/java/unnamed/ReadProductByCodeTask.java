package unnamed;

// Builds the view item of the first product with the given code (ProductManager.getProductByCode). Runs on its own thread and always signals done.
class ReadProductByCodeTask implements Runnable {
    final ProductManager owner;
    private final String code;
    private final Callback done;
    ProductItem result;
    DatabaseException error;
    DataAccessException error2;

    ReadProductByCodeTask(ProductManager owner, String code, Callback done) {
        this.owner = owner;
        this.code = code;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            ProductRef2[] refs = owner.storage.findProducts(code, false);
            if (refs == null || refs.length == 0) {
                error2 = new DataAccessException("Nie ma towaru o kodzie: " + code);
                return;
            }
            result = owner.buildProductItem(refs[0]);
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
