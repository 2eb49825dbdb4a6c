/*
 * Thin holder of one record; callers read every field through getRecord, and nothing is checked
 * here.
 */
package unnamed;

// A partial cash pickup document of a shift (header with its amounts), as read from the database.
public class PartialPickupDocument {

    private final DataRecord record;

    public PartialPickupDocument(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }
}
