/*
 * Two static readers of boolean switches in the Application section, each defaulting to false.
 * Unlike StationConfig they take the Config directly and do not guard against null, so a null
 * config throws NullPointerException.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.Config;

/**
 * Options of the cash station read from the [Application] config section.
 */
public class StationOptions {

    /** StockQuantities: products are read with their stock quantities; off by default. */
    public static boolean readStationOption(Config config) {
        return config.getBoolean("Application", "StockQuantities", false);
    }

    /** StockOption: products are read with their stock details and promotions give way; off by default. */
    public static boolean readStockOption(Config config) {
        return config.getBoolean("Application", "StockOption", false);
    }
}
