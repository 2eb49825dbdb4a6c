/*
 * A single-method source of sessions, implemented by CacheHandlerImpl over a ConnectionProvider.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.DatabaseException;
import unnamed.DbConnection3;

// Gives the price buffer its database session.
interface CacheHandler {

    DbConnection3 getConnection() throws DatabaseException;
}
