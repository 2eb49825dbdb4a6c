/*
 * Turns the controller's read into one checked exception type for callers.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ConfigAccessException;
import unnamed.DatabaseException;
import unnamed.ProductRef2;

// Reads a POS group setting through the controller's cache and database read (readConfigText);
// ConfigAccessException when it is not there.
class ConfigLookup {

    private final PosPremiumController owner;

    ConfigLookup(PosPremiumController owner) {
        this.owner = owner;
    }

    /**
     * A database failure and a missing setting both become ConfigAccessException; only null counts
     * as missing, so an empty string is returned as found.
     */
    String lookupValue(ProductRef2 posGroup, String section, String key) throws ConfigAccessException {
        String value;
        try {
            value = owner.readConfigText(posGroup, section, key);
        } catch (DatabaseException e) {
            throw new ConfigAccessException(e.getMessage(), e);
        }
        if (value == null) {
            throw new ConfigAccessException("Brak ustawienia [" + section + "] " + key);
        }
        return value;
    }
}
