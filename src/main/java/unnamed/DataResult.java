/*
 * Holds one record in a final field and returns that same reference.
 */
package unnamed;

// The answer to a DataRequest for one cashier, as read from the database.
public class DataResult {

    private final DataRecord record;

    public DataResult(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }
}
