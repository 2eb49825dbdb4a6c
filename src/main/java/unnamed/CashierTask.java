/*
 * Reads one operator row by reference through readOperator; CashDeskTask.run fills result or
 * error.
 */
package unnamed;

// The operator row of a cashier (CashDeskService.getCashier).
class CashierTask extends CashDeskTask<DataRecord> {

    private final ProductRef2 cashierRef;

    CashierTask(CashDeskService service, ProductRef2 cashierRef, Callback latch) {
        super(service, latch);
        this.cashierRef = cashierRef;
    }

    @Override
    DataRecord call() throws Exception {
        return data.readOperator(cashierRef);
    }
}
