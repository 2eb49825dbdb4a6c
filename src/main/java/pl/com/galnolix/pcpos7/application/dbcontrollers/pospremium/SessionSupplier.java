/*
 * A single-method source of database sessions, where each call may throw DatabaseException when no
 * session can be obtained.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DatabaseException;
import unnamed.DbConnection3;

/**
 * Gives the stock and document controllers (ReceiptActivator, PosPremiumDocumentHandler) a new
 * session of the database they work on.
 */
interface SessionSupplier {

    DbConnection3 getSession() throws DatabaseException;
}
