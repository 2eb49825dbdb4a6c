/*
 * Creates three PcmDbController instances that share the config, the logger, the cash desk name,
 * the identifier factory, the date range and the version string. They differ in their location and
 * in the flags passed, and are then given, with the remaining options, to the MainDbController
 * that is returned. Constructing the controllers may throw StorageException, which reaches the
 * caller.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.Config;
import unnamed.DatePeriod;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.StorageException;

/**
 * Builds the data layer over a pcm72 database: a remote controller (config section
 * "Database"), a local one ("LocalDatabase") and a second remote connection for the background
 * synchronization, joined by a MainDbController. Nothing is started; call start and
 * firstSynchronization on the result.
 */
public final class PcmDbControllerFactory {

    /**
     * Passed to every controller as the version argument.
     */
    static final String APP_VERSION = "7.1.4.0";

    private PcmDbControllerFactory() {
    }

    /**
     * @param posName       name of this cash desk (Kasa.Nazwa); also the key of its settings
     * @param localOnly     work on the local database only
     * @param useDbSettings read the Application options from the database instead of the file
     * @param dirty         start without the remote report checks of the connection monitor
     * @param mode          synchronization mode passed to the connection monitors
     */
    public static MainDbController create(Config config, Logger logger, String posName, IdentifierFactory ids,
            DatePeriod dateRange, boolean localOnly, boolean useDbSettings, boolean dirty, int mode)
            throws StorageException {
        // The remote controller may be missing at start (silent when local-only work is allowed).
        PcmDbController remote = new PcmDbController(config, logger, Boolean.FALSE, posName, Boolean.valueOf(localOnly),
                useDbSettings, false, true, APP_VERSION, ids, DbLocation.REMOTE_DB, dateRange, false, false);
        // The local controller always gets TRUE for the third and fifth arguments and false for
        // useDbSettings, whatever the caller passed.
        PcmDbController local = new PcmDbController(config, logger, Boolean.TRUE, posName, Boolean.TRUE,
                false, false, true, APP_VERSION, ids, DbLocation.LOCAL_DB, dateRange, false, false);
        // The backup controller takes useDbSettings like the remote one, but its seventh and
        // eighth flags are true and false, the reverse of the other two controllers.
        PcmDbController backup = new PcmDbController(config, logger, Boolean.FALSE, posName, Boolean.TRUE,
                useDbSettings, true, false, APP_VERSION, ids, DbLocation.BACKUP_DB, dateRange, false, false);
        // localOnly and useDbSettings reach MainDbController directly as well as through the
        // controllers; dirty and mode go only to it.
        return new MainDbController(config, remote, local, backup, logger, dirty, localOnly, ids, useDbSettings, mode);
    }
}
