/*
 * Gives access to the package's localized texts; getBundle looks the bundle up through
 * ResourceBundle on every call, for the default locale.
 */
package pl.com.galnolix.pcpos7.application.main;

import java.util.ResourceBundle;

/**
 * Localized texts of this package, from pl/com/galnolix/pcpos7/application/main/messages.properties.
 */
public final class Messages {

    private static final String BUNDLE_NAME = "pl.com.galnolix.pcpos7.application.main.messages";

    private Messages() {
    }

    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(BUNDLE_NAME);
    }
}
