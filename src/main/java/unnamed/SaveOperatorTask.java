package unnamed;

// Saves an operator record; result is the saved record (CashierOperatorService.writeOperator).
class SaveOperatorTask implements Runnable {

    private final CashierOperatorService service;
    private final DataRecord record;
    private final Callback connection;
    DatabaseException error;
    DataRecord result;

    SaveOperatorTask( CashierOperatorService service, DataRecord record, Callback connection ) {
        this.service = service;
        this.record = record;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.writeOperator( record );
        } catch( DatabaseException e ) {
            error = e;
        } catch( ConfigException e ) {
            error = new DatabaseException( e.getMessage(), e );
        } finally {
            connection.complete();
        }
    }
}
