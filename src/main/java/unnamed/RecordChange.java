/*
 * Passed to RecordSetListener.onChanged to say how a record changed.
 */
package unnamed;

/** The kind of change of one record of a set. */
public enum RecordChange {
    ADDED, CHANGED, REMOVED
}
