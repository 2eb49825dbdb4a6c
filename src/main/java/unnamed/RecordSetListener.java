/*
 * onChanged takes a String and a RecordChange, add and remove take a String only, and refresh and
 * clear take nothing.
 */
package unnamed;

/** Told when a set of records is refreshed, gets or loses a record, a record changes or the set is cleared. */
public interface RecordSetListener {

    void onRefresh();

    void onAdded(String msg);

    void onRemoved(String msg);

    void onChanged(String s, RecordChange change);

    void onCleared();
}
