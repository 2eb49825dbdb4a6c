/*
 * Base for service calls run as a Runnable: subclasses implement call, and the caller reads result
 * or error once the connection callback completes.
 */
package unnamed;

/**
 * One call of CashierOperatorService on its own thread: the result goes to result, a DatabaseException
 * to error, a checked failure of the engine (ConfigException, RecordException) wrapped into error; a
 * runtime fault is not caught. The connection callback is released in every case.
 */
abstract class OperatorTask<T> implements Runnable {
    final CashierOperatorService service;
    final Callback connection;
    T result;
    DatabaseException error;

    OperatorTask(CashierOperatorService service, Callback connection) {
        this.service = service;
        this.connection = connection;
    }

    abstract T call() throws Exception;

    @Override
    public void run() {
        try {
            result = call();
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            // Caught before the generic Exception clause below, so runtime faults leave run
            // unwrapped instead of landing in error.
            throw e;
        } catch (Exception e) {
            // Any other checked exception is wrapped with its message and kept as the cause.
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            // Runs even when a runtime fault is rethrown.
            connection.complete();
        }
    }
}
