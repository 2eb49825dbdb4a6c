/*
 * An OperatorTask that, when called, gives the cashier id to the service's data access
 * cashierLogOut and returns no value.
 */
package unnamed;

// Logs a cashier out without a shift close (CashierOperatorService.forceLogout).
class EmergencyLogOutTask extends OperatorTask<Void> {

    private final ProductRef2 cashierId;

    EmergencyLogOutTask( CashierOperatorService service, ProductRef2 cashierId, Callback connection ) {
        super(service, connection);
        this.cashierId = cashierId;
    }

    @Override
    Void call() throws Exception {
        service.dataAccess.cashierLogOut( cashierId );
        return null;
    }
}
