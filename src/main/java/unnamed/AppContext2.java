package unnamed;

/**
 * Static locator of application services.
 */
public final class AppContext2 {

    private AppContext2() {
    }

    public static Logger getLogger() {
        return AppContext.getLogger();
    }
}
