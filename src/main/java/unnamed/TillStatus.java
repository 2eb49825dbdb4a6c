/*
 * Holds, unchanged, the record a till state query returned; getRecord returns that same object.
 */
package unnamed;

// The state of a cashier's till: the shift's cash and payment-form balances, as read from the database.
public class TillStatus {

    private final DataRecord record;

    public TillStatus(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }
}
