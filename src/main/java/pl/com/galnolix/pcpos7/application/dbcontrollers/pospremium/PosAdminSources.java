/*
 * Registers with ConnectionSource the single way this package opens a PosAdmin data source.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ConnectionSource;

/** Hands the PosAdmin data source of this package (PosAdminDbController) to unnamed.ConnectionSource. */
public final class PosAdminSources {

    private PosAdminSources() {
    }

    /** Called once at start-up: ConnectionSource.open then opens a PosAdminDbController on the config section. */
    public static void register() {
        // Every open builds a new PosAdminDbController from the config and section. The dialect
        // argument is not passed to it.
        ConnectionSource.setOpener((dialect, config, section) -> new PosAdminDbController(config, section));
    }
}
