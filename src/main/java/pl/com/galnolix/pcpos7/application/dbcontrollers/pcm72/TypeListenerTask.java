/*
 * run reports nothing back: any exception from the read or from the listeners is logged at INFO
 * with the type and dropped.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.logging.Level;
import unnamed.DataType;
import unnamed.RecordCursor;

// Loads all rows of one data type and hands them to the controller's listeners of that type.
class TypeListenerTask implements Runnable {

    private final PcmDbController controller;
    private final DataType type;

    TypeListenerTask(PcmDbController controller, DataType type) {
        this.controller = controller;
        this.type = type;
    }

    public void run() {
        try {
            RecordCursor cursor = DataTypeNotifier.readAll(controller, type);
            // A null cursor means there is nothing to hand on, so the listeners are not called.
            if (cursor != null) {
                controller.notifyListeners(cursor, type, true);
            }
        } catch (Exception e) {
            PcmDbController.getLogger().log(Level.INFO, "[TPcmDbController:addListener] " + type, e);
        }
    }
}
