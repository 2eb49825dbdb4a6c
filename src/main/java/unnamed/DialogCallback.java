/*
 * Wakes every thread waiting on the shared lock object, so the waiter must wait on that same
 * object.
 */
package unnamed;

// Tells a transaction waiting for the cardholder that the question dialog has ended.
class DialogCallback {

    private final CardPaymentTransaction transaction;
    private final Object lock;

    DialogCallback(CardPaymentTransaction transaction, Object lock) {
        this.transaction = transaction;
        this.lock = lock;
    }

    void dialogFinished() {
        // notifyAll needs the monitor held, otherwise Java throws IllegalMonitorStateException.
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
