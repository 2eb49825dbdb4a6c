/*
 * Runs as one periodic check of a single database connection. It reconnects only when the
 * connection reports itself down, and logs the outcome either way.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.logging.Level;

import unnamed.DatabaseException;
import unnamed.DbConnection;

/**
 * The connection monitor's check of one database of the controller (main, auxiliary or remote):
 * a connection found down is reconnected; a failed attempt is logged and tried again at the next
 * check.
 */
class ConnectionStatus implements Runnable {

    private final PosPremiumController owner;
    private final DbConnection db;

    ConnectionStatus(PosPremiumController owner, DbConnection db) {
        this.owner = owner;
        this.db = db;
    }

    @Override
    public void run() {
        // A null database, or one still connected, needs no work, so the check ends here.
        if (db == null || db.isConnected()) {
            return;
        }
        try {
            // After a successful reconnect, an INFO entry names the database by its label.
            db.reconnect();
            PremiumRegistry.getLogger().log(Level.INFO, "[TPosPremiumDbController] Odnowiono po\u0142\u0105czenie " + db.getLabel());
        } catch (DatabaseException e) {
            PremiumRegistry.getLogger().log(Level.WARNING, "[TPosPremiumDbController] Brak po\u0142\u0105czenia " + db.getLabel()
                    + " (pr\u00f3b: " + db.getFailCount() + ")", e);
        }
    }
}
