/*
 * Holds the attached connection and a POS document handler built over it on first use.
 * attachDatabase must run first, because every other method dereferences the connection and a null
 * one would throw NullPointerException.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PosPremiumControllerFactory;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import pl.com.galnolix.pos72db.CustomerDataExchange;

/**
 * The database a back-office context works on (AppContext.baseDb): MiniMarketDatabase attaches
 * its controller's primary database; customers are written here, and the POS document handler
 * (the shared database) works over it.
 */
public class BaseDatabase {
    private final String branch;
    private DbConnection database;
    private PospremiumDbController sharedDatabase;

    BaseDatabase(String branch) {
        this.branch = branch;
    }

    public synchronized void attachDatabase(DbConnection db) {
        database = db;
        // Dropping the handler makes the next getSharedDatabase build one over the new connection.
        sharedDatabase = null;
    }

    // The POS document handler over the attached database, made on first use.
    public synchronized PospremiumDbController getSharedDatabase() {
        if (sharedDatabase == null) {
            // Passes the branch, the connection's id mapper and 0. The handler is then reused
            // until the next attach.
            sharedDatabase = PosPremiumControllerFactory.createDocumentHandler(database, database.getIdMapper(), branch, 0);
        }
        return sharedDatabase;
    }

    DbConnection3 openSession() {
        return database.openSession();
    }

    IdentifierFactory getIdMapper() {
        return database.getIdMapper();
    }

    // Writes the customer with its cards in one transaction; returns its id.
    ProductRef2 saveCustomer(DataRecord customer) throws DbException {
        // Each call opens a new session for the write and returns the CustomerId reference of the
        // record that writeCustomer gives back.
        return CustomerDataExchange.writeCustomer(customer, database.openSession(), database.getLabel(), false, true,
                database.getIdMapper(), false, 0).getRef("CustomerId");
    }
}
