/*
 * Listener contract with two callbacks: onChange receives the notifier, and scheduleChanged takes
 * no arguments.
 */
package unnamed;

// Told when a price schedule buffer took in changed rows.
public interface ScheduleListener {

    // The buffer changed; notifier tells every listener of that buffer (scheduleChanged).
    void onChange(ChangeNotifier notifier);

    void scheduleChanged();
}
