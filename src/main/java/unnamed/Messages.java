/*
 * Looks the bundle up on every call; ResourceBundle caches loaded bundles, and the default locale
 * picks the variant.
 */
package unnamed;

import java.util.ResourceBundle;

/**
 * Localized texts of this package, from unnamed/messages.properties.
 */
public final class Messages {

    private static final String BUNDLE_NAME = "unnamed.messages";

    private Messages() {
    }

    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(BUNDLE_NAME);
    }
}
