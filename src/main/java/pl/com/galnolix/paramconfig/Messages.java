/*
 * Holder that cannot be instantiated, giving the package's message bundle; getBundle loads it for
 * the default locale, and ResourceBundle throws MissingResourceException if no bundle matches.
 */
package pl.com.galnolix.paramconfig;

import java.util.ResourceBundle;

/**
 * Localized texts of this package, from pl/com/galnolix/paramconfig/messages.properties.
 */
public final class Messages {

    private static final String BUNDLE_NAME = "pl.com.galnolix.paramconfig.messages";

    private Messages() {
    }

    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(BUNDLE_NAME);
    }
}
