/*
 * call asks the service's data access whether the cashier given at construction is logged in and
 * boxes the answer; the connection is passed to OperatorTask.
 */
package unnamed;

// Whether a cashier is logged in (CashierOperatorService.isLoggedIn).
class IsLoggedInTask extends OperatorTask<Boolean> {

    private final ProductRef2 cashierId;

    IsLoggedInTask( CashierOperatorService service, ProductRef2 cashierId, Callback connection ) {
        super( service, connection );
        this.cashierId = cashierId;
    }

    @Override
    Boolean call() throws Exception {
        return Boolean.valueOf( service.dataAccess.isCashierLoggedIn( cashierId ) );
    }
}
