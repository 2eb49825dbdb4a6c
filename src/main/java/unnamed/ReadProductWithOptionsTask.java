package unnamed;

// Reads the record of one product as it was at the given time (ProductManager.getProductRecord). Runs on its own thread and always signals done.
class ReadProductWithOptionsTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2 product;
    private final Callback done;
    private final DatePeriod period;
    DataRecord result;
    DatabaseException error;

    ReadProductWithOptionsTask(ProductManager owner, ProductRef2 product, Callback done, DatePeriod period) {
        this.owner = owner;
        this.product = product;
        this.done = done;
        this.period = period;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.readReceiptProductByIdAndTime(product, period);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
