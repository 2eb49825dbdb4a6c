package pl.com.galnolix.pcpos7.application.main;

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
}
