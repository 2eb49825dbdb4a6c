/*
 * Collects records in order and then serves them through the Iterator methods. The read position
 * only moves forward.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

// Records collected one by one, then read once as an iterator.
public class DataListBuilder implements Iterator<DataRecord> {
    private final ArrayList<DataRecord> records = new ArrayList<DataRecord>();
    /**
     * Index of the next record to return. hasNext compares it with the current size, so records
     * added during reading are still returned.
     */
    private int position = 0;

    public void add(DataRecord record) {
        records.add(record);
    }

    @Override
    public boolean hasNext() {
        return position < records.size();
    }

    @Override
    public DataRecord next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return records.get(position++);
    }
}
