/*
 * Holds, unchanged, the data record that a till counter query produced; getRecord returns that
 * same record.
 */
package unnamed;

// The document counters of the station's till (receipts, invoices, pickups), as read from the database.
public class TillCounters {

    private final DataRecord record;

    public TillCounters(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }
}
