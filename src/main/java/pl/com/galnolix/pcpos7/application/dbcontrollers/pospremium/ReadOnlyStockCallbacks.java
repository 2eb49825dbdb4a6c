/*
 * Supplies the document handler, when used without stock control, with sessions of the
 * controller's main database.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DatabaseException;
import unnamed.DbConnection3;

// Sessions of the controller's main database for the document handler used without stock control.
class ReadOnlyStockCallbacks implements SessionSupplier {

    private final PosPremiumController owner;

    ReadOnlyStockCallbacks(PosPremiumController owner) {
        this.owner = owner;
    }

    @Override
    public DbConnection3 getSession() throws DatabaseException {
        // Each call returns the controller's main connection rather than opening a new session, so
        // all callers share that one connection.
        return owner.getMainConnection();
    }
}
