package unnamed;

// Writes an authorised controlled operation to the operation log (CashierOperatorService.saveAuthorisation).
class SaveAuthorisationTask implements Runnable {

    private final CashierOperatorService service;
    private final ControlledOperation operation;
    private final ProductRef2 cashierId;
    private final String password;
    private final Callback connection;
    DatabaseException error;

    SaveAuthorisationTask( CashierOperatorService service, ControlledOperation operation, ProductRef2 cashierId, String password, Callback connection ) {
        this.service = service;
        this.operation = operation;
        this.cashierId = cashierId;
        this.password = password;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            service.dataAccess.logOperation( operation, cashierId, password );
        } catch( DatabaseException e ) {
            error = e;
        } catch( ConfigException e ) {
            error = new DatabaseException( e.getMessage(), e );
        } finally {
            connection.complete();
        }
    }
}
