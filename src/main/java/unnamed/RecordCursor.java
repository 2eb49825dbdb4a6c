/*
 * Both traversal styles move one shared position, so mixing them skips records: next() followed by
 * nextRecord() returns the second record, not the first.
 */
package unnamed;

/**
 * Forward cursor over records. Cursor style: next() then getRecord(); iterator style: hasNext()
 * then nextRecord(). Both move the same position.
 */
public interface RecordCursor {

    /** Moves to the next record; false when there is none. */
    boolean next();

    /** The record at the current position. */
    DataRecord getRecord();

    // Alias of getRecord kept for its many callers.
    default DataRecord current() {
        // Adds nothing beyond getRecord, so implementations need to supply only that.
        return getRecord();
    }

    /** True when a record follows the current position. */
    boolean hasNext();

    /** Moves to the next record and returns it. */
    DataRecord nextRecord();

    void close();
}
