package unnamed;

// Logs a cashier out without a shift close (CashierOperatorService.forceLogout).
class EmergencyLogOutTask implements Runnable {

    private final CashierOperatorService service;
    private final ProductRef2 cashierId;
    private final Callback connection;
    DatabaseException error;

    EmergencyLogOutTask( CashierOperatorService service, ProductRef2 cashierId, Callback connection ) {
        this.service = service;
        this.cashierId = cashierId;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            service.dataAccess.cashierLogOut( cashierId );
        } catch( DatabaseException e ) {
            error = e;
        } catch( ConfigException e ) {
            error = new DatabaseException( e.getMessage(), e );
        } finally {
            connection.complete();
        }
    }
}
