package unnamed;

// Deletes an operator account (CashierOperatorService.deleteOperator).
class DeleteOperatorTask implements Runnable {

    private final CashierOperatorService service;
    private final ProductRef2 cashierId;
    private final Callback connection;
    DatabaseException error;
    DataRecord result;

    DeleteOperatorTask( CashierOperatorService service, ProductRef2 cashierId, Callback connection ) {
        this.service = service;
        this.cashierId = cashierId;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.deleteOperatorById( cashierId );
        } catch( DatabaseException e ) {
            error = e;
        } catch( ConfigException e ) {
            error = new DatabaseException( e.getMessage(), e );
        } finally {
            connection.complete();
        }
    }
}
