/*
 * Refreshes the owner's remoteDbVersion field each time a watched connection pool reconnects, by
 * reading the version through a fresh session of that pool.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.logging.Level;

import unnamed.DbConnection;

/**
 * Told when a remote connection (sync or freeze) of the controller has connected again: the remote
 * schema version is read anew, as after the reconnect in getLocalDb. A failed read is logged and
 * the last version kept.
 */
class RemoteReconnectListener implements DbConnection.ReconnectListener {

    private final PosPremiumController owner;

    RemoteReconnectListener(PosPremiumController owner) {
        this.owner = owner;
    }

    @Override
    public void reconnected(DbConnection pool) {
        try {
            // The second argument to VersionReader.read is always true here, and the assignment
            // happens only when the read returns without throwing.
            owner.remoteDbVersion = VersionReader.read(pool.openSession(), true);
        } catch (Exception e) {
            owner.getLogger().log(Level.INFO, "[RemoteReconnectListener] " + pool.getLabel()
                    + " Błąd odczytu wersji bazy zdalnej", e);
        }
    }
}
