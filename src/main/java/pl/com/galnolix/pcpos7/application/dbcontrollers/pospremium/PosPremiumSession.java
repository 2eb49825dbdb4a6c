/*
 * Implements the customer display for the POS database. Only the logger is kept from construction.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pcpos7.application.main.Display;
import unnamed.DbConnection3;
import unnamed.Logger;

// The customer display of the POS database, created on the controller's main connection.
class PosPremiumSession implements Display {

    /**
     * The logger of the controller that created this display.
     */
    private final Logger logger;

    PosPremiumSession(DbConnection3 connection, Logger logger) {
        this.logger = logger;
    }
}
