/*
 * Thin wrapper of one counter record; every field is read through getRecord.
 */
package unnamed;

// Count and total of one payment form in a cashier's shift, as read from the database.
public class PaymentFormCounter {

    private final DataRecord record;

    public PaymentFormCounter(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }
}
