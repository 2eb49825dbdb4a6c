/*
 * Runs a subclass's run pass on one daemon thread named worker- followed by its id. start does
 * nothing while a thread already exists. stop sets the volatile flag and also interrupts the
 * thread, so a loop that is sleeping ends at once, while a pass that is running finishes first.
 */
package unnamed;

/**
 * A background worker: start runs one pass (run) after another, the given pause apart, until
 * stop.
 */
public abstract class WorkerThread {

    private final int threadId;
    private Thread thread;
    private volatile boolean stopped;

    protected WorkerThread(int threadId) {
        this.threadId = threadId;
    }

    /** One pass of the work. */
    protected abstract void run();

    public synchronized void start(final long pauseMillis) {
        if (thread != null) {
            return;
        }
        stopped = false;
        thread = new Thread(new Runnable() {
            public void run() {
                while (!stopped) {
                    WorkerThread.this.run();
                    try {
                        Thread.sleep(pauseMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "worker-" + threadId);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
            // Clearing the field lets a later start create a fresh thread, even though the old one
            // may still be finishing its current pass.
            thread = null;
        }
    }
}
