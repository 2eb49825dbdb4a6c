/*
 * hasNext both tests and advances, so call it exactly once before each current; a second call
 * skips a record. Past the end it returns false, and current keeps giving the last record.
 */
package unnamed;

// Walks a record list: hasNext moves to the next record, current gives it.
public class DataRecordCursorHolder {

    private final RecordList records;
    private int index = -1;

    public DataRecordCursorHolder(RecordList records) {
        this.records = records;
    }

    public boolean hasNext() {
        if (index + 1 >= records.size()) {
            return false;
        }
        index++;
        return true;
    }

    public DataRecord current() {
        return (DataRecord) records.get(index);
    }
}
