/*
 * Operator task that writes one operator record through the data access writeOperator and returns
 * the record that call gives back.
 */
package unnamed;

// Saves an operator record; result is the saved record (CashierOperatorService.writeOperator).
class SaveOperatorTask extends OperatorTask<DataRecord> {

    private final DataRecord record;

    SaveOperatorTask( CashierOperatorService service, DataRecord record, Callback connection ) {
        super(service, connection);
        this.record = record;
    }

    @Override
    DataRecord call() throws Exception {
        return service.dataAccess.writeOperator( record );
    }
}
