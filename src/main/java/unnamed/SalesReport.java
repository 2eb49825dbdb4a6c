/*
 * Immutable holder around one database record with a cashier's sales report. getRecord returns the
 * same record the report was built with.
 */
package unnamed;

// The sales report of a cashier over a period: totals by document kind and payment form, as read from the database.
public class SalesReport {

    private final DataRecord record;

    public SalesReport(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }
}
