/*
 * Builds the POS database controller and starts what it needs to keep running. The [Database]
 * Refresh value sets up a connection monitor. The controller is created on that monitor and the
 * monitor runs on a daemon thread. The controller is then registered as the rule counter in
 * AppSettings. A second factory method wraps a shared back-office connection in a document
 * handler.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.ApplicationMode;
import pl.com.galnolix.pcpos7.application.main.PosApplication;
import unnamed.Callback;
import unnamed.Config;
import unnamed.ConnectionMonitor;
import unnamed.DataAccess2;
import unnamed.DatabaseException;
import unnamed.DbConnection;
import unnamed.IdentifierFactory;
import unnamed.StorageException;

/**
 * Creates the POS database controller (PosPremiumController, package-private): the connection of
 * [LocalDatabase] ([Database] in PosAdmin mode) as the POS named posCode, synchronised with
 * [Database] when both are configured, watched by a connection
 * monitor every [Database] Refresh seconds; the controller also counts the promotion rules for the
 * rule cache (AppSettings' RuleCounter).
 */
public final class PosPremiumControllerFactory {

    private PosPremiumControllerFactory() {
    }

    public static DataAccess2 create(Config config, boolean useDbSettings, String posCode, Callback latch) throws StorageException {
        // Refresh defaults to 15 when [Database] has no such key.
        ConnectionMonitor monitor = new ConnectionMonitor(config.getInt("Database", "Refresh", 15));
        // with both [LocalDatabase] and [Database] the POS works on the local one and keeps it in step
        // with the remote one (PosAdmin works on [Database] alone)
        boolean localSync = !config.getValue("LocalDatabase", "ConnectString", "").isEmpty()
                && !config.getValue("Database", "ConnectString", "").isEmpty() && PosApplication.getMode() != ApplicationMode.PosAdmin;
        // The controller is built before the monitor thread starts, so the monitor is already
        // attached to it when it first runs.
        final PosPremiumController controller = new PosPremiumController(monitor, config, useDbSettings, posCode, false, localSync, latch);
        Thread thread = new Thread(monitor, "Monitor połączeń PosPremium");
        // As a daemon, the monitor thread does not keep the JVM alive after the application's own
        // threads end.
        thread.setDaemon(true);
        thread.start();
        // The lambda holds the controller, so the rule counter stays tied to the last controller
        // this method created.
        AppSettings.getInstance().setRuleCounter((useIndex, mode) -> {
            try {
                return controller.countItems(useIndex, mode);
            } catch (DatabaseException e) {
                // the count is only the progress denominator of the rule cache
                controller.getLogger().log(Level.WARNING, "Nie można policzyć reguł promocji", e);
                // A failed count is logged and reported as 0 instead of being thrown to the rule
                // cache.
                return 0;
            }
        });
        return controller;
    }

    // The POS document handler over sessions of db (the back office's shared database, MiniMarketDatabase).
    public static PospremiumDbController createDocumentHandler(final DbConnection db, IdentifierFactory dialect, String branch, int mode) {
        // The supplier opens a new session of db each time the handler asks for one, instead of
        // holding a single session.
        return new PosPremiumDocumentHandler(() -> db.openSession(), dialect, branch, mode);
    }
}
