/*
 * Passes every session request straight to one ConnectionProvider, so it fails just as that
 * provider does when unconnected.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.DatabaseException;
import unnamed.DbConnection3;

class CacheHandlerImpl implements CacheHandler {

    private final ConnectionProvider provider;

    CacheHandlerImpl(ConnectionProvider provider) {
        this.provider = provider;
    }

    public DbConnection3 getConnection() throws DatabaseException {
        return provider.getConnection();
    }
}
