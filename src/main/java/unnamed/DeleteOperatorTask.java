/*
 * Holds the cashier reference. call has the service's data access delete the operator with that id
 * and returns the record it gives back. The callback goes to OperatorTask.
 */
package unnamed;

// Deletes an operator account (CashierOperatorService.deleteOperator).
class DeleteOperatorTask extends OperatorTask<DataRecord> {

    private final ProductRef2 cashierId;

    DeleteOperatorTask( CashierOperatorService service, ProductRef2 cashierId, Callback connection ) {
        super(service, connection);
        this.cashierId = cashierId;
    }

    @Override
    DataRecord call() throws Exception {
        return service.dataAccess.deleteOperatorById( cashierId );
    }
}
