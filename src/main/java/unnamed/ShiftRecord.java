/*
 * Wraps the database record as it is; getRecord returns that same object, and no fields are read
 * out here.
 */
package unnamed;

// One cashier shift (id, operator, start, stop, status), as read from the database.
public class ShiftRecord {

    private final DataRecord record;

    public ShiftRecord(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }
}
