/*
 * Static factory only; create passes all three arguments straight to the CashMovement constructor.
 */
package unnamed;

// Builds cash movements from their stored records.
public final class CashMovements {

    private CashMovements() {
    }

    public static CashMovement create(DataRequest kind, DataRecord record, Cashier cashier) {
        return new CashMovement(kind, record, cashier);
    }
}
