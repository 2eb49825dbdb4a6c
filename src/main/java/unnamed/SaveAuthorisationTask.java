/*
 * Operator task that hands a controlled operation, the cashier id and the password given for it to
 * the data access operation log. It returns nothing, and any failure propagates out of call.
 */
package unnamed;

// Writes an authorised controlled operation to the operation log (CashierOperatorService.saveAuthorisation).
class SaveAuthorisationTask extends OperatorTask<Void> {

    private final ControlledOperation operation;
    private final ProductRef2 cashierId;
    /**
     * Kept as given and passed on unchanged; this task does not check it.
     */
    private final String password;

    SaveAuthorisationTask( CashierOperatorService service, ControlledOperation operation, ProductRef2 cashierId, String password, Callback connection ) {
        super(service, connection);
        this.operation = operation;
        this.cashierId = cashierId;
        this.password = password;
    }

    @Override
    Void call() throws Exception {
        service.dataAccess.logOperation( operation, cashierId, password );
        return null;
    }
}
