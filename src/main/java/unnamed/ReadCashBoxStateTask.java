/*
 * Forwards the period and the grouping value to getFirstOpenPaymentAtDay, with null as the third
 * argument. The Callback named connection is handed to the OperatorTask constructor.
 */
package unnamed;

// Cash-box state: the first opening payments of the day, grouped (CashierOperatorService.readCashBoxState).
class ReadCashBoxStateTask extends OperatorTask<RecordList> {

    private final DatePeriod range;
    private final int groupByType;

    ReadCashBoxStateTask( CashierOperatorService service, DatePeriod range, int groupByType, Callback connection ) {
        super(service, connection);
        this.range = range;
        this.groupByType = groupByType;
    }

    @Override
    RecordList call() throws Exception {
        return service.dataAccess.getFirstOpenPaymentAtDay( range, groupByType, null );
    }
}
