/*
 * Holds the record given at construction and a cashier that stays null until setCashier is called.
 * Only the cashier can change later, and getCashier returns null until then.
 */
package unnamed;

// The cash movement document read by ReceiptDbProxy.readCashMovementDetails.
public class CashMovementDocument implements CashMovementDetails {

    private final DataRecord record;
    private Cashier cashier = null;

    public CashMovementDocument(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }

    public Cashier getCashier() {
        return cashier;
    }

    public void setCashier(Cashier cashier) {
        this.cashier = cashier;
    }
}
