package unnamed;

// Cash-box state: the first opening payments of the day, grouped (CashierOperatorService.readCashBoxState).
class ReadCashBoxStateTask implements Runnable {

    private final CashierOperatorService service;
    private final DatePeriod range;
    private final int groupByType;
    private final Callback connection;
    DatabaseException error;
    RecordList result;

    ReadCashBoxStateTask( CashierOperatorService service, DatePeriod range, int groupByType, Callback connection ) {
        this.service = service;
        this.range = range;
        this.groupByType = groupByType;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.getFirstOpenPaymentAtDay( range, groupByType, null );
        } catch( DatabaseException e ) {
            error = e;
        } finally {
            connection.complete();
        }
    }
}
