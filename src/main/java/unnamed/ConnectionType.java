/*
 * Two modes reported through ConnectionListener.setMode and onConnectionChanged.
 */
package unnamed;

// Databases in use: the remote one with the local one, or only the local one.
public enum ConnectionType {
    DbRemoteAndLocal, DbLocal
}
