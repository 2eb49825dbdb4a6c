/*
 * One-shot completion signal built on a CountDownLatch of one, plus the latest progress text and
 * values for display. complete(), run(), await() and showAndWait() all reduce to counting the
 * latch down or waiting on it. It cannot be reset, so each operation needs a new Callback.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;

/**
 * Completion latch and progress callback of one background operation: the task reports its
 * progress here and calls complete() when it ends; the caller blocks in waitForCompletion() until
 * then.
 */
public class Callback implements Runnable {

    private final CountDownLatch latch = new CountDownLatch(1);
    private final String label;
    /**
     * These fields are volatile so a waiting or displaying thread sees values set from the task's
     * thread.
     */
    private volatile String message;
    private volatile Object progressKind;
    private volatile Object progressValue;

    public Callback() {
        this("");
    }

    public Callback(String label) {
        this.label = label;
    }

    /** Signals the end of the operation and releases every waiting thread. */
    public void complete() {
        // Further calls have no effect once the count is zero, and a wait that starts after
        // completion returns at once.
        latch.countDown();
    }

    /** As a task handed to a cache: signals completion. */
    @Override
    public void run() {
        complete();
    }

    // Alias of waitForCompletion() kept for its many callers.
    public void await() throws InterruptedOperationException {
        waitForCompletion();
    }

    // Alias of waitForCompletion() for the callers that wait on a progress dialog's callback.
    public void showAndWait() throws InterruptedOperationException {
        waitForCompletion();
    }

    /** Blocks until complete() has been called; InterruptedOperationException when interrupted. */
    public void waitForCompletion() throws InterruptedOperationException {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing so that code further up still sees
            // the interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedOperationException("Przerwano oczekiwanie na zakończenie operacji " + label, e);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The latest progress: its kind (unit, type or level) and value. */
    public void setProgress(Object kind, Object value) {
        this.progressKind = kind;
        this.progressValue = value;
    }

    public void setProgress(Object kind, Object value, String text) {
        setProgress(kind, value);
        this.message = text;
    }

    @Override
    public String toString() {
        // For example, label L, message saving, kind % and value 40 give "L: saving (% 40)".
        // Progress appears only when a value has been set.
        return label + (message != null ? ": " + message : "")
                + (progressValue != null ? " (" + progressKind + " " + progressValue + ")" : "");
    }
}
