/*
 * Runs synchronization rounds between the owner's main connection and the database from
 * getLocalDb, either once or in a loop. Each round holds the object's lock, drains the queued
 * tasks, then copies data both ways and merges documents. begin, end and isHeld use the same lock,
 * so begin waits while a round is running. The continuous loop sleeps on the wake monitor, which
 * submit, resume and refresh notify to cut the wait short.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import unnamed.Callback;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.DbType;
import unnamed.DocSynchronizer;
import unnamed.PosPremiumException;
import unnamed.ProductRef2;
import unnamed.RecordCursor;

/**
 * Synchronization of a controller working on its local database (local-sync mode) with the
 * central one (the controller's getLocalDb()). A round runs the submitted tasks, copies the central
 * operators and the master data changed since the previous round to the local database
 * (DataSync.copyDocumentsToTarget, copyMasterDataToTarget), copies the local operator shifts and
 * sessions newer than the central ones to the central database, sends every local document changed since
 * the previous round (DocSynchronizer.synchronizeDocument, whose mark the local database keeps, with the
 * rows it parked) and merges the newest documents both ways (DocumentMerger). The first and the full
 * synchronization run one round on their own thread, the full one then the rebuild of the central copy
 * (DataSync.rebuildDatabase); they keep a failure in error and then complete the dialog's callback; the continuous one
 * repeats a round every refresh interval until the controller is closed, except while paused or
 * between begin() and end().
 */
class SyncTask implements Runnable {

    /**
     * Written only by the one-shot run before dialog.complete(). It is volatile so the thread
     * handling the callback sees it.
     */
    volatile DatabaseException error = null;
    private final PosPremiumController owner;
    private final ProductRef2 station;
    private final Callback dialog;
    /**
     * At least one second: an interval of 0 or -5 gives 1000 ms, and 30 gives 30000 ms.
     */
    private final long intervalMs;
    private final boolean continuous;
    /**
     * Set only by createFull before the task runs; it makes a one-shot run rebuild after its
     * round.
     */
    private boolean full = false;
    /**
     * A concurrent queue, so submit can be called from any thread while a round drains it.
     */
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
    private final Object wake = new Object();
    private volatile boolean paused = false;
    /**
     * Nesting depth of begin calls, guarded by this object's lock.
     */
    private int held = 0;

    private SyncTask(PosPremiumController owner, ProductRef2 station, Callback dialog, int intervalSeconds, boolean continuous) {
        this.owner = owner;
        this.station = station;
        this.dialog = dialog;
        this.intervalMs = Math.max(1, intervalSeconds) * 1000L;
        this.continuous = continuous;
    }

    static SyncTask createContinuous(PosPremiumController owner, int refreshIntervalSeconds, ProductRef2 station) {
        return new SyncTask(owner, station, null, refreshIntervalSeconds, true);
    }

    /** The first synchronization (also the recovery job of DataSync); the flag is not used by a round. */
    static SyncTask createInitial(PosPremiumController owner, boolean unused, Callback dialog, ProductRef2 station) {
        // The interval is not used here, since only the continuous loop waits.
        return new SyncTask(owner, station, dialog, 1, false);
    }

    static SyncTask create(PosPremiumController owner, boolean unused, Callback dialog, ProductRef2 station) {
        return createInitial(owner, unused, dialog, station);
    }

    static SyncTask createFull(PosPremiumController owner, Callback dialog, ProductRef2 station) {
        SyncTask task = new SyncTask(owner, station, dialog, 1, false);
        task.full = true;
        return task;
    }

    /** Runs the task in the next round of the continuous synchronization. */
    void submit(Runnable task) {
        tasks.add(task);
        // Wakes the loop so the task does not wait a full interval. On a one-shot task, a
        // submitted task runs only if a later round does.
        refresh();
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
        refresh();
    }

    /** Holds the rounds until end() (nested calls count). */
    synchronized void begin() {
        held++;
    }

    synchronized void end() {
        if (held > 0) {
            // An unmatched end() leaves held at 0 instead of going negative.
            held--;
        }
    }

    /** Asks the continuous synchronization for a round now. */
    void refresh() {
        synchronized (wake) {
            // A notify with no thread waiting is lost; the loop then runs at its next interval.
            wake.notifyAll();
        }
    }

    /** Runs one round on the calling thread. */
    void synchronizeNow() throws DatabaseException {
        // Blocks while the loop's round is running, because round holds the same lock.
        round();
    }

    @Override
    public void run() {
        if (!continuous) {
            try {
                round();
                if (full) {
                    // The rebuild runs only after a round that threw nothing.
                    DataSync.rebuildDatabase(owner, owner.getStationName(), true, true, true);
                }
            } catch (DatabaseException e) {
                error = e;
            } catch (PosPremiumException e) {
                error = new DatabaseException(e.getMessage(), e);
            } catch (RuntimeException e) {
                error = new DatabaseException(e.getMessage(), e);
            } finally {
                if (dialog != null) {
                    // Called in every case, after error has been set, so the callback can check
                    // error.
                    dialog.complete();
                }
            }
            return;
        }
        // The loop ends once owner.isPaused() is true, whereas pause() only skips rounds and keeps
        // the thread alive.
        while (!owner.isPaused()) {
            synchronized (wake) {
                try {
                    wake.wait(intervalMs);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread at once, without a last round.
                    return;
                }
            }
            // A skipped round is not made up; the loop simply waits again.
            if (paused || isHeld() || owner.isPaused()) {
                continue;
            }
            try {
                round();
            } catch (Exception e) {
                // In continuous mode a failure is only logged; error stays untouched and the next
                // interval tries again.
                owner.getLogger().log(Level.WARNING, "Synchronizacja z bazą centralną nie powiodła się", e);
            }
        }
    }

    private synchronized boolean isHeld() {
        return held > 0;
    }

    private synchronized void round() throws DatabaseException {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            // Tasks run on this thread under the round's lock. A RuntimeException from one ends
            // the round before any copying.
            task.run();
        }
        DbConnection3 local = owner.getMainConnection();
        DbConnection3 central = owner.getLocalDb().openSession();
        try {
            // Central data is copied into the local database before the local shifts and sessions
            // go the other way.
            DataSync.copyDocumentsToTarget(central, local, owner.getStationName(), false, false);
            DataSync.copyMasterDataToTarget(central, local, owner.getStationName());
            // Only local shifts newer than the central database's latest shift start are sent. The
            // sessions below use the central last logon the same way.
            RecordCursor shifts = OperatorShiftDb.queryShiftsSince(local, OperatorShiftDb.getLastShiftStart(central, false), false);
            while (shifts.next()) {
                OperatorShiftDb.saveOperatorShift(central, shifts.getRecord(), true, true, false);
            }
            shifts.close();
            RecordCursor sessions = OperatorShiftDb.loadSessionsSince(local, OperatorShiftDb.getLastLogOn(central, false), false);
            while (sessions.next()) {
                OperatorShiftDb.saveSession(central, sessions.getRecord(), true, true, false);
            }
            sessions.close();
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            // Both sessions are released even when a copy fails.
            local.release();
            central.release();
        }
        boolean msSql = owner.getBackupDb().getDbType() == DbType.MS_SQL_SERVER;
        try {
            DocSynchronizer.synchronizeDocument(owner.getMainConnection(), owner.getLocalDb().openSession(),
                    owner.isInitialized() ? owner.getCachedRet() : owner.getCurrency(), station, PremiumRegistry.getDialect(),
                    false, msSql, true, false, false);
        } catch (PosPremiumException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        // the newest local document goes to the central database, then a newer central one comes back
        DocumentMerger.mergeDocuments(owner.getMainConnection(), owner.getLocalDb().openSession(), station,
                owner.getStationName(), msSql, true);
        DocumentMerger.mergeDocuments(owner.getLocalDb().openSession(), owner.getMainConnection(), station,
                owner.getStationName(), msSql, true);
    }
}
