/*
 * Runnable that saves one customer record through the base database. It leaves either the id in
 * result or a ServiceException in error, for the caller to read once the callback completes.
 */
package unnamed;

// Saves a customer (with its cards) in the base database; result is its id. Runs on its own thread and always signals the callback.
class SaveCustomerTask implements Runnable {
    final BaseDatabase owner;
    private final DataRecord record;
    private final Callback callback;
    ProductRef2 result;
    ServiceException error;

    SaveCustomerTask(BaseDatabase owner, DataRecord record, Callback callback) {
        this.owner = owner;
        this.record = record;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.saveCustomer(record);
        } catch (DbException e) {
            // Database and runtime failures both become a ServiceException with the same message
            // and the original as cause; result then stays null.
            error = new ServiceException(e.getMessage(), e);
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            // The finally block releases the waiting caller even when something not caught above
            // is thrown, and then both result and error stay null.
            callback.complete();
        }
    }
}
