/*
 * Runs a daemon thread that repeatedly polls the service for a CashierShiftsState owner and writes
 * into its count, entries, entryChanged, dirty and operatorsChanged fields. Each pass merges the
 * operator shift list into shiftIds, then fetches status and totals for every index below
 * owner.count. A failed pass is logged and the loop carries on.
 */
package pl.com.galnolix.pcpos7.application.main;

import java.util.logging.Level;

import unnamed.CashierProfile;
import unnamed.ProductRef2;
import unnamed.RecordList;
import unnamed.ShiftData;

/**
 * Reads the cashiers' shifts from the service every refresh interval: new shifts are merged in,
 * and the status and totals of the known ones are refreshed and flagged as changed.
 */
class ShiftUpdater extends Thread {

    private volatile boolean running = true;
    private final CashierShiftsState owner;
    /**
     * Kept parallel to owner.entries and owner.entryChanged: index i of all three refers to the
     * same shift, up to owner.count.
     */
    private ProductRef2[] shiftIds = new ProductRef2[0];

    ShiftUpdater(CashierShiftsState owner) {
        this.owner = owner;
        setName("TCashierShiftState.TUpdater");
        setDaemon(true);
    }

    void shutdown() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            try {
                update();
            } catch (Exception ex) {
                owner.logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
            long start = CashierShiftsState.currentTime();
            try {
                // Waits in 50 ms slices instead of one long sleep, so shutdown() ends the wait
                // within about 50 ms; the interval is read again on every pass.
                while (running && CashierShiftsState.currentTime() < start + owner.refreshInterval.getMillis()) {
                    sleep(50L);
                }
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    // One pass: merge new shifts, then refresh each known one.
    void update() throws Exception {
        RecordList operators = owner.service.getOperatorShifts();
        int before = owner.count;
        shiftIds = owner.mergeOperators(operators, shiftIds);
        if (owner.count != before) {
            owner.operatorsChanged = true;
        }
        // Checking running here lets shutdown stop a long pass between shifts.
        for (int i = 0; i < owner.count && running; i++) {
            CashierProfile status = owner.service.getShiftStatus(shiftIds[i]);
            ShiftData totals = owner.service.getShiftData(shiftIds[i], null);
            CashierEntry entry = owner.entries[i];
            entry.setStatus(status);
            entry.setTotals(totals);
            owner.entryChanged[i] = Boolean.TRUE;
        }
        owner.dirty = true;
        if (owner.isRunning()) {
            owner.setRunning(true);
        }
    }
}
