/*
 * A template for background work: a subclass supplies call(), and run() stores the outcome in
 * package-visible fields that the waiting side reads after done completes. When call throws,
 * result stays null and exactly one error field is set.
 */
package unnamed;

/**
 * One read or write of ProductManager on its own thread: the result goes to result, a DataAccessException
 * to error2, any other failure to error (wrapped in a DatabaseException), and done is released in every case.
 */
abstract class ProductManagerTask<T> implements Runnable {
    final ProductManager owner;
    final Callback done;
    T result;
    DatabaseException error;
    DataAccessException error2;

    ProductManagerTask(ProductManager owner, Callback done) {
        this.owner = owner;
        this.done = done;
    }

    abstract T call() throws Exception;

    @Override
    public void run() {
        try {
            result = call();
        } catch (DatabaseException e) {
            error = e;
        } catch (DataAccessException e) {
            error2 = e;
        } catch (Exception e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            // Completing done in finally releases the waiter even when call throws.
            done.complete();
        }
    }
}
