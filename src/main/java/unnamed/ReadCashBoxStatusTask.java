/*
 * Takes no inputs of its own; call returns the list that getOperatorShifts gives on the service's
 * data access.
 */
package unnamed;

// Cash-box status: the operators' shifts (CashierOperatorService.readCashBoxStatus).
class ReadCashBoxStatusTask extends OperatorTask<RecordList> {

    ReadCashBoxStatusTask( CashierOperatorService service, Callback connection ) {
        super(service, connection);
    }

    @Override
    RecordList call() throws Exception {
        return service.dataAccess.getOperatorShifts();
    }
}
