/*
 * Static readers of two settings in the Application section; each call reads the Config again, and
 * nothing is cached.
 */
package unnamed;

/**
 * Stock options of the [Application] config section.
 */
public class StockOptions {

    /** DocumentMode: PELNA or BEZ_PARAGONOW (any case); anything else, or none, is NORMALNA. */
    public static DocumentMode readMode(Config config) {
        String mode = config.getValue("Application", "DocumentMode", "");
        // Compares against the enum constant names, so the setting has to spell PELNA or
        // BEZ_PARAGONOW: "pelna" gives PELNA, while "full" gives NORMALNA.
        if (mode.equalsIgnoreCase(DocumentMode.PELNA.name())) {
            return DocumentMode.PELNA;
        } else if (mode.equalsIgnoreCase(DocumentMode.BEZ_PARAGONOW.name())) {
            return DocumentMode.BEZ_PARAGONOW;
        }
        return DocumentMode.NORMALNA;
    }

    /** OnlineStockCheck: the stock is checked on the server while selling; off by default. */
    public static boolean isOnlineCheckEnabled(Config config) {
        return config.getBoolean("Application", "OnlineStockCheck", false);
    }
}
