/*
 * Base for controller calls run as a Runnable: a subclass implements call, and the caller reads
 * result or error after the callback completes.
 */
package unnamed;

/**
 * One call of MarketPremiumDbController on its own thread: the result goes to result, a failure to
 * error (a runtime fault wrapped in a ServiceException), and the callback is released in every case.
 */
abstract class MarketDbTask<T> implements Runnable {
    final MarketPremiumDbController owner;
    final Callback callback;
    T result;
    ServiceException error;

    MarketDbTask(MarketPremiumDbController owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    abstract T call() throws ServiceException;

    @Override
    public void run() {
        try {
            result = call();
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            // Wrapping keeps error the single failure channel, so a runtime fault does not escape
            // run.
            error = new ServiceException(e.getMessage(), e);
        } finally {
            // Runs even when call throws an Error, which is not caught and still propagates after
            // the callback completes.
            callback.complete();
        }
    }
}
