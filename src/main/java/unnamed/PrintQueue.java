/*
 * Static, process-wide queue: add appends a job and poll removes the oldest one.
 * ConcurrentLinkedQueue lets several threads add and poll without locking.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

// The queue of invoice PDF jobs; the host program's PDF writer takes them off with poll().
public final class PrintQueue {

    /**
     * Unbounded, so add never blocks. The queue rejects a null job with NullPointerException.
     */
    private static final ConcurrentLinkedQueue<InvoicePdfJob> JOBS = new ConcurrentLinkedQueue<InvoicePdfJob>();

    private PrintQueue() {
    }

    public static void add(InvoicePdfJob job) {
        JOBS.add(job);
    }

    // the oldest job, or null when the queue is empty
    public static InvoicePdfJob poll() {
        return JOBS.poll();
    }
}
