package unnamed;

// Reads one operator account (CashierOperatorService.readOperator).
class ReadOperatorTask implements Runnable {

    private final CashierOperatorService service;
    private final ProductRef2 cashierId;
    private final Callback connection;
    DatabaseException error;
    DataRecord result;

    ReadOperatorTask( CashierOperatorService service, ProductRef2 cashierId, Callback connection ) {
        this.service = service;
        this.cashierId = cashierId;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.readPrepaidUser( cashierId );
        } catch( DatabaseException e ) {
            error = e;
        } finally {
            connection.complete();
        }
    }
}
