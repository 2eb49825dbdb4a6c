/*
 * Callbacks through which a data layer reports the mode, the write target, remote link events and
 * errors to a listener.
 */
package unnamed;

// Told about the state of the link to the remote database.
public interface ConnectionListener {

    // Which databases are in use.
    void setMode(ConnectionType mode);

    // Where documents are written.
    void setWriteTarget(WriteTarget target);

    // The remote link was dropped or set up again; error is the cause of a drop, or null.
    void onConnectionEvent(ConnectionEvent event, Exception error);

    /**
     * Reports the databases in use after the mode has changed.
     */
    void onConnectionChanged(ConnectionType mode);

    // An error reported by the data layer (null when there is none).
    void onError(Exception error);
}
