/*
 * Reads and writes values of the program configuration by section and key, always through
 * AppSettings.getConfig. Each call fetches the configuration again and turns a ConfigException2
 * into a ConfigAccessException that keeps its message and cause.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

// Options of the program configuration (AppSettings.getConfig), read and written by section and key.
public class TextMatcher {

    private TextMatcher() {
    }

    // Sets section/key to value; true once stored.
    public static boolean matches(String section, String value, String key, boolean unused) throws ConfigAccessException {
        try {
            // Mind the argument order: this method takes value before key, while setValue takes
            // key before value.
            config().setValue(section, key, value);
            return true;
        } catch (ConfigException2 e) {
            throw new ConfigAccessException(e.getMessage(), e);
        }
    }

    // The value of section/key; ConfigAccessException when it is missing.
    public static String convert(String section, String key) throws ConfigAccessException {
        try {
            return config().getValue(section, key);
        } catch (ConfigException2 e) {
            throw new ConfigAccessException(e.getMessage(), e);
        }
    }

    /**
     * A missing configuration raises ConfigAccessException here instead of a NullPointerException
     * later at the caller.
     */
    private static Config config() throws ConfigAccessException {
        Config c = AppSettings.getConfig();
        if (c == null) {
            throw new ConfigAccessException("Brak konfiguracji programu");
        }
        return c;
    }
}
