/*
 * Drains the cursor into memory when constructed and closes it in finally, even when reading
 * throws; a null cursor leaves the list empty. The records are then read by position.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// The records of a document list, read to the end from the database cursor.
public class ResultList {

    private final List<DataRecord> records = new ArrayList<DataRecord>();

    public ResultList(RecordCursor cursor) {
        if (cursor == null)
            return;
        try {
            while (cursor.next())
                records.add(cursor.getRecord());
        } finally {
            cursor.close();
        }
    }

    public int size() {
        return records.size();
    }

    public DataRecord get(int index) {
        return records.get(index);
    }
}
