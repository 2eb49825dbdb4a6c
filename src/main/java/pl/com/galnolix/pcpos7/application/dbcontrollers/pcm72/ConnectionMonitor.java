/*
 * Runs as a thread body whose job depends on the constructor used. With a Callback it copies
 * remote data once; without one it loops in rounds until MainDbController reports writing.
 * Monitors first block on a static gate, shared by all instances, until release is called. Each
 * monitor's own lock guards its task queue and its pause and refresh flags. pause, resume, refresh
 * and addTask change these and wake the sleeping loop, which then drains the queue in order and
 * checks the remote controller.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.LinkedList;
import java.util.logging.Level;

import unnamed.CacheHolder;
import unnamed.CacheMode;
import unnamed.Callback;
import unnamed.DataHolder;
import unnamed.DataRecord;
import unnamed.DataType;
import unnamed.DatabaseException;
import unnamed.DateUtils;
import unnamed.IdentifierFactory;
import unnamed.RecordCursor;
import unnamed.RequestStatus;
import unnamed.SynchronizationException;

/**
 * Background work of a MainDbController, in one of two forms.
 * <ul>
 * <li>The monitor ("Synchronizacja danych"): every refresh interval it runs the queued tasks,
 * marks the remote link lost when the remote controller stops answering (its first round switches
 * document writes to the remote database while it answers), and, when enabled,
 * passes the remote "close fiscal shift" and "period report" requests to their listeners.</li>
 * <li>A synchronization: copies every record of each data type from the remote database to the
 * local one (products too for a full one), then completes the caller's Callback. The outcome is
 * left in error or failure.</li>
 * </ul>
 */
class ConnectionMonitor implements Runnable {

    /**
     * Copied in this order, with one progress message per type.
     */
    private static final DataType[] DICTIONARIES = {DataType.UNIT_NAME, DataType.VAT_RATE, DataType.OPERATOR,
        DataType.PAYMENT_FORM, DataType.CURRENCY, DataType.PRODUCT_GROUP, DataType.CATEGORY, DataType.DISCOUNT_LEVEL,
        DataType.BARCODE_FORMAT, DataType.CUSTOMER_CARD_FORMAT, DataType.CUSTOMER};
    // the monitors wait for the first synchronization to end (release) before their first round
    private static final Object GATE = new Object();
    /**
     * Guarded by GATE. Nothing here resets it, so after release, monitors started later do not
     * wait at the gate.
     */
    private static boolean released = false;

    /**
     * Set only by a synchronization: error for a DatabaseException, failure for any other
     * exception. Both stay null when nothing failed, including a run that copied nothing.
     */
    DatabaseException error = null;
    SynchronizationException failure = null;

    private final MainDbController owner;
    private final Callback cache;
    private final boolean full;
    private final int refreshSeconds;
    private final boolean fiscalRequests;
    private final boolean periodRequests;
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private boolean paused = false;
    private boolean refreshNow = false;

    // The monitor; ids and mode are not used by this data layer.
    ConnectionMonitor(MainDbController owner, int refreshSeconds, Boolean fiscalRequests, Boolean periodRequests,
            boolean enabled, IdentifierFactory ids, int mode) {
        this.owner = owner;
        this.cache = null;
        this.full = false;
        this.refreshSeconds = Math.max(1, refreshSeconds);
        this.fiscalRequests = enabled && fiscalRequests.booleanValue();
        this.periodRequests = enabled && periodRequests.booleanValue();
    }

    // A synchronization; full also copies the products.
    ConnectionMonitor(MainDbController owner, IdentifierFactory ids, Callback cache, boolean full, int mode) {
        this.owner = owner;
        this.cache = cache;
        this.full = full;
        // Never read by a synchronization, which does not enter the round loop.
        this.refreshSeconds = 0;
        this.fiscalRequests = false;
        this.periodRequests = false;
    }

    // Lets the monitors start their rounds.
    static void release() {
        synchronized (GATE) {
            released = true;
            GATE.notifyAll();
        }
    }

    /**
     * Takes effect at the sleeping loop's next check; a task already running finishes first.
     */
    synchronized void pause() {
        paused = true;
    }

    synchronized void resume() {
        paused = false;
        notifyAll();
    }

    // Starts the next round now.
    synchronized void refresh() {
        refreshNow = true;
        notifyAll();
    }

    /**
     * The notify wakes waitForRound, whose wait ends as soon as the queue is not empty.
     */
    synchronized void addTask(Runnable task) {
        tasks.add(task);
        notifyAll();
    }

    @Override
    public void run() {
        if (cache != null) {
            synchronize();
        } else {
            monitor();
        }
    }

    private void synchronize() {
        PcmDbController remote = owner.getSyncController();
        PcmDbController local = (PcmDbController) owner.getLocalController();
        try {
            // When the controller is local-only or the remote does not answer, nothing is copied,
            // but the callback still completes.
            if (!owner.isLocalOnly() && remote.isValid()) {
                for (int i = 0; i < DICTIONARIES.length; i++) {
                    cache.setMessage("Synchronizacja: " + DICTIONARIES[i]);
                    copy(remote, local, DICTIONARIES[i]);
                }
                if (full) {
                    cache.setMessage("Synchronizacja: " + DataType.PRODUCT);
                    // every product, whatever part of them the program caches (CacheMode)
                    local.synchronizeProducts(remote.getProducts(CacheMode.ALL, true), cache, DateUtils.fromMillis(0L), remote,
                            Boolean.FALSE, 100, 0);
                }
            }
        } catch (DatabaseException e) {
            error = e;
        } catch (Exception e) {
            failure = new SynchronizationException("[TMainDbController:synchronizacja] " + e.getMessage(), e);
        } finally {
            // Runs on every path, after error or failure has been set, so a caller waiting on the
            // Callback is always released.
            cache.complete();
        }
    }

    private void copy(PcmDbController from, PcmDbController to, DataType type) throws Exception {
        RecordCursor cursor = DataTypeNotifier.readAll(from, type);
        // A null cursor means the type has nothing to copy.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.next()) {
                NotifyTask.save(to, type, cursor.getRecord());
            }
        } finally {
            // The cursor is closed even when a save throws; that exception then aborts the whole
            // synchronization.
            cursor.close();
        }
    }

    private void monitor() {
        synchronized (GATE) {
            // The timed wait rechecks isWriting every second even without a notify. An interrupt
            // ends the thread before its first round.
            while (!released && !MainDbController.isWriting()) {
                try {
                    GATE.wait(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        // the first round: the controller starts writing locally; while the remote answers, it writes there
        if (!owner.isLocalOnly() && owner.getRemoteController().isValid()) {
            // Done only once, before the first round.
            owner.setRemoteWrite(true);
        }
        // The loop, and with it the thread, ends once isWriting is true.
        while (!MainDbController.isWriting()) {
            if (!waitForRound()) {
                return;
            }
            Runnable task;
            // Tasks run outside the lock, so addTask can queue more in the meantime; those run in
            // this same drain.
            while ((task = nextTask()) != null) {
                task.run();
            }
            checkRemote();
        }
    }

    // Sleeps until the next round (the interval, refresh or a new task); false when interrupted.
    private synchronized boolean waitForRound() {
        // Example with 30 seconds: the loop sleeps in slices of at most 1000 ms until 30 s pass,
        // refresh is called or a task is queued. While paused, the deadline moves forward with
        // each slice, so close to a full interval passes again after resume. Math.max keeps the
        // wait at least 1 ms, since wait(0) would block until notified.
        long end = System.currentTimeMillis() + refreshSeconds * 1000L;
        try {
            while ((paused || (!refreshNow && tasks.isEmpty() && System.currentTimeMillis() < end))
                    && !MainDbController.isWriting()) {
                wait(Math.max(1, Math.min(1000, end - System.currentTimeMillis())));
                if (paused) {
                    end = System.currentTimeMillis() + refreshSeconds * 1000L;
                }
            }
        } catch (InterruptedException e) {
            return false;
        }
        // Cleared so that one refresh call causes one early round.
        refreshNow = false;
        return true;
    }

    private synchronized Runnable nextTask() {
        // Tasks run first in, first out, in the order addTask received them.
        return tasks.isEmpty() ? null : tasks.removeFirst();
    }

    private void checkRemote() {
        if (owner.isLocalOnly()) {
            return;
        }
        PcmDbController remote = owner.getRemoteController();
        if (!remote.isValid()) {
            // Reports the link lost and skips the request checks for this round.
            owner.setRemoteConnection(false);
            return;
        }
        try {
            CacheHolder fiscal = owner.getFiscalListener();
            if (fiscalRequests && fiscal != null && owner.getRemoteStatus().booleanValue()) {
                // The request is acknowledged before its listener runs, so it stays acknowledged
                // even if the listener throws.
                owner.setRemoteFiscalReport(RequestStatus.ACK, "");
                fiscal.closeShiftRequested();
            }
            DataHolder period = owner.getPeriodListener();
            if (periodRequests && period != null && owner.getRemoteFlag().booleanValue()) {
                // The request data is read before the acknowledgement is sent.
                DataRecord request = owner.getRemotePeriodReportData();
                owner.setRemotePeriodReport(RequestStatus.ACK, "");
                period.periodReportRequested(request);
            }
        } catch (Exception e) {
            // Logged at INFO only; the round ends and the loop goes on.
            MainDbController.getLogger().log(Level.INFO, "[TMainDbController:monitor]", e);
        }
    }
}
