package pl.com.galnolix.pcpos7.application.main;

import unnamed.ShiftTotalsSource;

/**
 * The running POS application, set up by the program's start.
 */
public class PosApplication {

    /** The running application; null until the program's start sets it. */
    public static PosApplication instance;

    private static volatile boolean administrationMode;

    private final Runnable refreshAction;

    /** refreshAction reloads what the application shows from the database. */
    public PosApplication(Runnable refreshAction) {
        this.refreshAction = refreshAction;
    }

    public static boolean isAdministrationMode() {
        return administrationMode;
    }

    public static void setAdministrationMode(boolean value) {
        administrationMode = value;
    }

    /** Reloads what the application shows after a synchronization has changed the data. */
    public void refreshAfterSynchronization() {
        refreshAction.run();
    }

    private static volatile ApplicationMode mode = ApplicationMode.Pos;
    private static final Settings settings = new Settings();

    public static ApplicationMode getMode() {
        return mode;
    }

    public static void setMode(ApplicationMode value) {
        mode = value;
    }

    public static Settings getSettings() {
        return settings;
    }

    /** Station settings read at logout: where shift totals come from and whether this is the sysadmin station. */
    public static class Settings {
        private volatile ShiftTotalsSource shiftTotalsSource = ShiftTotalsSource.Database;
        private volatile boolean posSysadmin;

        public ShiftTotalsSource getShiftTotalsSource() {
            return shiftTotalsSource;
        }

        public void setShiftTotalsSource(ShiftTotalsSource value) {
            shiftTotalsSource = value;
        }

        public boolean isPosSysadmin() {
            return posSysadmin;
        }

        public void setPosSysadmin(boolean value) {
            posSysadmin = value;
        }
    }
}
