/*
 * Wraps the document record as it is; the save task passes getRecord to the store, and the load
 * tasks wrap what they read.
 */
package unnamed;

// A shift settlement document of the cash desk (header with its currency and payment-form lines), as read or saved.
public class ShiftSettlement {

    private final DataRecord record;

    public ShiftSettlement(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }
}
