package unnamed;

// Shifts of an operator in a period (CashierOperatorService.readShiftList).
class ReadShiftListTask implements Runnable {

    private final CashierOperatorService service;
    private final Callback connection;
    private final DatePeriod searchRange;
    private final DatePeriod shiftRange;
    private final ProductRef2 operatorRef;
    DatabaseException error;
    RecordCursor result;

    ReadShiftListTask( CashierOperatorService service, Callback connection, DatePeriod searchRange, DatePeriod shiftRange, ProductRef2 operatorRef ) {
        this.service = service;
        this.connection = connection;
        this.searchRange = searchRange;
        this.shiftRange = shiftRange;
        this.operatorRef = operatorRef;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.listOperatorChanges( searchRange, shiftRange, operatorRef );
        } catch( DatabaseException e ) {
            error = e;
        } finally {
            connection.complete();
        }
    }
}
