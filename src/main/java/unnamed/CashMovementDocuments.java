/*
 * Static factory only; create wraps the record and leaves the cashier unset.
 */
package unnamed;

// Builds cash movement documents from their stored records.
public final class CashMovementDocuments {

    private CashMovementDocuments() {
    }

    public static CashMovementDocument create(DataRecord record) {
        return new CashMovementDocument(record);
    }
}
