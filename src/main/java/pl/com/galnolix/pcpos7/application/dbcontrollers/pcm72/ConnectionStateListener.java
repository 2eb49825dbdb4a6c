/*
 * Turns an open or closed connection into a DbConnnect or DbDisconnect event and delivers it to
 * each listener the controller gives back, one after another.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.logging.Level;

import unnamed.ConnectionEvent;
import unnamed.ConnectionListener;

// Passes a change of a controller's database connection on to the controller's listeners.
class ConnectionStateListener {

    private final PcmDbController controller;

    ConnectionStateListener(PcmDbController controller) {
        this.controller = controller;
    }

    void stateChanged(boolean open) {
        ConnectionListener[] listeners = controller.getListeners();
        for (int i = 0; i < listeners.length; i++) {
            // A listener that throws is logged with the controller's description and the loop goes
            // on, so one failing listener never keeps the rest from getting the event.
            try {
                listeners[i].onConnectionEvent(open ? ConnectionEvent.DbConnnect : ConnectionEvent.DbDisconnect, null);
            } catch (RuntimeException e) {
                PcmDbController.getLogger().log(Level.WARNING, "[TPcmConnection:stateChanged] " + controller.describe(), e);
            }
        }
    }
}
