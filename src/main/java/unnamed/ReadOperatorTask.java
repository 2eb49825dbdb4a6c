/*
 * Returns, as the task result, the record that readPrepaidUser gives for one cashier id on the
 * owning service's data access.
 */
package unnamed;

// Reads one operator account (CashierOperatorService.readOperator).
class ReadOperatorTask extends OperatorTask<DataRecord> {

    private final ProductRef2 cashierId;

    ReadOperatorTask( CashierOperatorService service, ProductRef2 cashierId, Callback connection ) {
        super(service, connection);
        this.cashierId = cashierId;
    }

    @Override
    DataRecord call() throws Exception {
        return service.dataAccess.readPrepaidUser( cashierId );
    }
}
