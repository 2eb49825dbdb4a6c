/*
 * Wraps a Config in a nested Context built once in the constructor. Both references are final, so
 * getConfig always returns the Config that was passed in.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.Config;

/**
 * The POS repair tool ("Program Naprawczy POS", payment links) as far as LoggerSetup uses it: the
 * tool's context, which gives its configuration.
 */
class NaprawaPowiazanWplat1 {

    final Context context;

    NaprawaPowiazanWplat1(Config config) {
        this.context = new Context(config);
    }

    static class Context {
        private final Config config;

        Context(Config config) {
            this.config = config;
        }

        Config getConfig() {
            return config;
        }
    }
}
