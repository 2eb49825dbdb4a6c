package unnamed;

// Whether a cashier is logged in (CashierOperatorService.isLoggedIn).
class IsLoggedInTask implements Runnable {

    private final CashierOperatorService service;
    private final ProductRef2 cashierId;
    private final Callback connection;
    DatabaseException error;
    boolean result;

    IsLoggedInTask( CashierOperatorService service, ProductRef2 cashierId, Callback connection ) {
        this.service = service;
        this.cashierId = cashierId;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.isCashierLoggedIn( cashierId );
        } catch( DatabaseException e ) {
            error = e;
        } finally {
            connection.complete();
        }
    }
}
