/*
 * Lists an operator's shift changes through listOperatorChanges on the service's data access and
 * returns the RecordCursor it produces.
 */
package unnamed;

// Shifts of an operator in a period (CashierOperatorService.readShiftList).
class ReadShiftListTask extends OperatorTask<RecordCursor> {

    private final DatePeriod searchRange;
    private final DatePeriod shiftRange;
    private final ProductRef2 operatorRef;

    ReadShiftListTask( CashierOperatorService service, Callback connection, DatePeriod searchRange, DatePeriod shiftRange, ProductRef2 operatorRef ) {
        super(service, connection);
        this.searchRange = searchRange;
        this.shiftRange = shiftRange;
        this.operatorRef = operatorRef;
    }

    @Override
    RecordCursor call() throws Exception {
        // searchRange and shiftRange are both DatePeriod and are forwarded in this order, so
        // swapping them at construction would silently change the query.
        return service.dataAccess.listOperatorChanges( searchRange, shiftRange, operatorRef );
    }
}
