/*
 * Base of the proxy read tasks: subclasses supply call, and run turns its outcome into the result
 * and error fields.
 */
package unnamed;

/**
 * Single-use worker of ReceiptDbProxy on its own thread: the result goes to result, a failure to error
 * (any other exception wrapped in a DatabaseException), and the callback is released in every case.
 */
abstract class ReceiptDbTask<T> implements Runnable {
    final ReceiptDbProxy proxy;
    final Callback callback;
    /**
     * run sets result and error before completing the callback, so read them only after
     * completion.
     */
    T result;
    DatabaseException error;

    ReceiptDbTask(ReceiptDbProxy proxy, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
    }

    abstract T call() throws Exception;

    T getResult() {
        return result;
    }

    @Override
    public void run() {
        try {
            result = call();
        } catch (DatabaseException ex) {
            // A DatabaseException is kept as it is, so its message and cause reach the caller
            // unchanged.
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
