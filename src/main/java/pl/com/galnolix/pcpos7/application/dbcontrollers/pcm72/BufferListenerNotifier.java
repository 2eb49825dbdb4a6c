/*
 * Passed to each listener's onChange by SchedulePriceBuffer.mergeRows; notifyListeners then calls
 * scheduleChanged on every listener registered in the owning buffer at call time.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ScheduleListener;
import unnamed.ChangeNotifier;

class BufferListenerNotifier implements ChangeNotifier {
    final SchedulePriceBuffer owner;
    BufferListenerNotifier(SchedulePriceBuffer owner) {
        this.owner = owner;
    }

    @Override
    public void notifyListeners() {
        for (ScheduleListener l : owner.listeners) {
            l.scheduleChanged();
        }
    }
}
