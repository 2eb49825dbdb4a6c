/*
 * Names the two products; AppSettings.getAppMode matches the config value to these constant names
 * ignoring case.
 */
package pl.com.galnolix.pcpos7.application.main;

// The product the program runs as ([Application] AppMode of the config file).
public enum AppMode {
    MiniMarket, PcPos7GastronomNet
}
