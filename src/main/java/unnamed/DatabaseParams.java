/*
 * The three static accessors all return the same context.getConfig() object, so store, terminal
 * and price settings share one configuration; the private constructor blocks instances.
 */
package unnamed;

// The settings a back-office database's product filter is built with (all from its configuration).
public final class DatabaseParams {

    private DatabaseParams() {
    }

    public static Config storeSettings(AppContext context) {
        return context.getConfig();
    }

    public static Config terminalSettings(AppContext context) {
        return context.getConfig();
    }

    public static Config priceSettings(AppContext context) {
        return context.getConfig();
    }
}
