/*
 * Runs submitted tasks one at a time, in submission order, on the thread that calls run, until the
 * controller reports it is closing. submit and next share the task queue under this object's lock,
 * and the notifyAll in submit wakes a waiting next early.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.logging.Level;
import unnamed.CacheMode;

// The "Aktualizacja" worker of a controller: runs the queued tasks (listener loads) until the
// controller closes, waking every refresh seconds.
class PosGroupRowMapper implements Runnable {

    private final PcmDbController controller;
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private final long refreshMillis;

    PosGroupRowMapper(PcmDbController controller, PcmDbController delegate, BigDecimal refreshSeconds, CacheMode scope,
            Boolean extendedQueries, Boolean autoCommit, Boolean includeHidden, boolean enabled) {
        this.controller = controller;
        // A null refreshSeconds gives 15000 ms. Fractions are dropped, so 0.5 gives 0, and the
        // floor then raises it to 100 ms.
        this.refreshMillis = Math.max(100L, refreshSeconds == null ? 15000L : refreshSeconds.longValue() * 1000L);
    }

    synchronized void submit(Runnable task) {
        tasks.add(task);
        notifyAll();
    }

    private synchronized Runnable next() throws InterruptedException {
        if (tasks.isEmpty()) {
            // Waits at most 200 ms, so isClosing is checked at least that often. If nothing
            // arrived, poll returns null.
            wait(Math.min(refreshMillis, 200L));
        }
        return tasks.poll();
    }

    public void run() {
        while (!controller.isClosing()) {
            try {
                Runnable task = next();
                if (task != null) {
                    task.run();
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // A task that throws is logged and the loop goes on with the next one. An
                // interrupt while waiting ends the worker.
                PcmDbController.getLogger().log(Level.INFO, "[TPcmDbController:Aktualizacja]", e);
            }
        }
    }
}
