/*
 * Runs on a thread that the caller starts. The handler fields are volatile, so handlers can be set
 * or replaced while the loop runs, and a null handler is skipped.
 */
package unnamed;

import java.util.logging.Level;

/**
 * Watches the database connections of a controller in the background: every interval it runs the
 * handler set for the main, the auxiliary and the remote connection (each checks its connection
 * and reports a change), until stopped. A failing handler is logged and does not stop the others.
 */
public class ConnectionMonitor implements Runnable {

    /**
     * Interval in milliseconds, never below 1000.
     */
    private final long intervalMs;
    private volatile Runnable mainHandler;
    private volatile Runnable auxHandler;
    private volatile Runnable remoteHandler;
    /**
     * Volatile so that a stop() from another thread is seen by both the loop and the sleep steps.
     */
    private volatile boolean stopped = false;

    public ConnectionMonitor(int intervalSeconds) {
        // Values below 1 are raised to 1 before scaling, so 0 or -5 gives 1000 ms and 30 gives
        // 30000 ms. The long literal makes the product a long.
        this.intervalMs = Math.max(1, intervalSeconds) * 1000L;
    }

    public void setMainHandler(Runnable handler) {
        mainHandler = handler;
    }

    public void setAuxHandler(Runnable handler) {
        auxHandler = handler;
    }

    public void setRemoteHandler(Runnable handler) {
        remoteHandler = handler;
    }

    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        while (!stopped) {
            check(mainHandler);
            check(auxHandler);
            check(remoteHandler);
            try {
                // waits the interval in short steps, so that it ends soon after it is stopped
                for (long end = System.currentTimeMillis() + intervalMs; !stopped && System.currentTimeMillis() < end;) {
                    Thread.sleep(50L);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the monitor at once, without another round of checks.
                return;
            }
        }
    }

    /**
     * Only RuntimeException is caught; an Error thrown by a handler still ends the loop and the
     * thread.
     */
    private void check(Runnable handler) {
        if (handler == null) {
            return;
        }
        try {
            handler.run();
        } catch (RuntimeException e) {
            AppContext.getLogger().log(Level.WARNING, "Sprawdzenie połączenia nie powiodło się", e);
        }
    }
}
