/*
 * Has a single constant, which is the event type that ProgressReporter.update takes.
 */
package unnamed;

// What a progress report of a long task counts.
public enum ProgressEvent {
    COUNT
}
