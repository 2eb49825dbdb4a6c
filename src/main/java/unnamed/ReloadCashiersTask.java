/*
 * Listens for OPERATOR data and hands each delivered cursor, with its synchronous flag, straight
 * to the service's cashier list, which does the loading.
 */
package unnamed;

// Reloads the service's cashier list when operator records are loaded or changed.
class ReloadCashiersTask implements DataListener2 {

    private final CashierOperatorService service;

    ReloadCashiersTask(CashierOperatorService service) {
        this.service = service;
    }

    @Override
    public DataType getType() {
        return DataType.OPERATOR;
    }

    @Override
    public void load(RecordCursor records, boolean synchronous) {
        service.cashiers.load(records, synchronous);
    }
}
