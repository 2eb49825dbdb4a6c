/*
 * Adds the movement kind to a CashMovementDocument and attaches the cashier at construction.
 */
package unnamed;

// A pay-in or pay-out of the cash desk: its kind, stored record and cashier.
public class CashMovement extends CashMovementDocument {

    private final DataRequest kind;

    public CashMovement(DataRequest kind, DataRecord record, Cashier cashier) {
        super(record);
        this.kind = kind;
        setCashier(cashier);
    }

    public DataRequest getKind() {
        return kind;
    }
}
