/*
 * Holds the section name and the configuration it is read from; both are package-visible and fixed
 * at construction.
 */
package unnamed;

// The loyalty screen named by its section in the configuration.
class LoyaltyScreenImpl implements LoyaltyScreen {

    final String nameInConfig;
    final Config config;

    LoyaltyScreenImpl(String nameInConfig, Config config) {
        this.nameInConfig = nameInConfig;
        this.config = config;
    }
}
