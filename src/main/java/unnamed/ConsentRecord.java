/*
 * Read-only wrapper that keeps the row as given and returns that same object from getRecord.
 */
package unnamed;

// A customer's marketing consent: one ConsentStatus row (not supported on the pcm72 database).
public class ConsentRecord {

    private final DataRecord row;

    public ConsentRecord(DataRecord row) {
        this.row = row;
    }

    /** The ConsentStatus row (ConsentId, CustomerId, ExternalId, Status, Version, ...). */
    public DataRecord getRecord() {
        return row;
    }
}
