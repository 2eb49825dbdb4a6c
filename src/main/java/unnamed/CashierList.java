/*
 * In-memory list of Cashier objects filled from operator cursors through DeviceManager.toCashier.
 * load either reads the cursor on the calling thread or hands the read to the executor, and
 * applyChanges hands its callback to that same executor. Every access to the list is synchronized
 * on the instance.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * The station's cashiers as last loaded from the Operator table; a row loaded again replaces the
 * cashier of the same OperatorId. Asynchronous loads run on the executor, in order.
 */
class CashierList {

    private final ArrayList<Cashier> cashiers = new ArrayList<Cashier>();
    private final ExecutorService executor;
    private final Logger logger;

    CashierList(ExecutorService executor, Logger logger) {
        this.executor = executor;
        this.logger = logger;
    }

    synchronized int size() {
        return cashiers.size();
    }

    synchronized Cashier get(int i) {
        return cashiers.get(i);
    }

    void load(final RecordCursor records, boolean synchronous) {
        // Without an executor, the load always runs inline whatever synchronous says.
        if (synchronous || executor == null) {
            loadNow(records);
        } else {
            // On this path the cursor is read later on the executor thread, so the caller must
            // leave it open.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadNow(records);
                }
            });
        }
    }

    /**
     * The lock is held for the whole cursor, so readers never see a load half applied.
     */
    private synchronized void loadNow(RecordCursor records) {
        int count = 0;
        try {
            while (records.next()) {
                Cashier c = DeviceManager.toCashier(records.getRecord());
                // Matching is by id through compareTo: a row whose OperatorId already sits at
                // index 2 replaces index 2 instead of being appended.
                int i = indexOf(c.getId());
                if (i < 0) {
                    cashiers.add(c);
                } else {
                    cashiers.set(i, c);
                }
                count++;
            }
        } finally {
            // The cursor is closed even when a conversion throws; the count is then not logged.
            records.close();
        }
        logger.log(Level.INFO, "Wczytano operatorów: " + count);
    }

    private int indexOf(ProductRef2 id) {
        for (int i = 0; i < cashiers.size(); i++) {
            if (cashiers.get(i).getId().compareTo(id) == 0) {
                return i;
            }
        }
        return -1;
    }

    // Completes the callback once the loads queued so far have run.
    void applyChanges(Callback callback) {
        if (executor == null) {
            // Without an executor the loads already ran inline, so the callback completes at once
            // on the caller's thread.
            callback.complete();
        } else {
            executor.execute(callback);
        }
    }
}
