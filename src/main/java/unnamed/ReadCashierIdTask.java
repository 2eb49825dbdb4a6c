package unnamed;

// The operator whose latest shift is the given one (CashierOperatorService.readCashierId).
class ReadCashierIdTask implements Runnable {

    private final CashierOperatorService service;
    private final ProductRef2 shiftId;
    private final Callback connection;
    DatabaseException error;
    ProductRef2 result;

    ReadCashierIdTask( CashierOperatorService service, ProductRef2 shiftId, Callback connection ) {
        this.service = service;
        this.shiftId = shiftId;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.shiftGetLatestForOperator( shiftId );
        } catch( DatabaseException e ) {
            error = e;
        } catch( ConfigException e ) {
            error = new DatabaseException( e.getMessage(), e );
        } finally {
            connection.complete();
        }
    }
}
