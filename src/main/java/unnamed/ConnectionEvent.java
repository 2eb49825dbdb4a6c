/*
 * Two events: the database link was made, or it was lost.
 */
package unnamed;

// Remote link events sent to a ConnectionListener.
public enum ConnectionEvent {
    DbConnnect, DbDisconnect
}
