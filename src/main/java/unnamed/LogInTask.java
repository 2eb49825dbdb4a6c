/*
 * Runnable that performs one operator login through the service's data access and publishes the
 * outcome in fields, which the caller reads after the connection is completed.
 */
package unnamed;

// Logs a cashier in on the station (CashierOperatorService.logIn); result is the login record.
class LogInTask implements Runnable {

    private final CashierOperatorService service;
    private final Callback connection;
    private final ProductRef2 operatorId;
    private final LoginHandler loginMode;
    private final DataRecord params;
    private final boolean defferedLogin;
    /**
     * Set only when loginOperator throws CashierLoginException; result then stays null.
     */
    CashierLoginException error;
    DataRecord result;

    LogInTask( CashierOperatorService service, Callback connection, ProductRef2 operatorId, LoginHandler loginMode,
            DataRecord params, boolean defferedLogin ) {
        this.service = service;
        this.connection = connection;
        this.operatorId = operatorId;
        this.loginMode = loginMode;
        this.params = params;
        this.defferedLogin = defferedLogin;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.loginOperator( operatorId, loginMode, params, defferedLogin );
        } catch( CashierLoginException e ) {
            error = e;
        } finally {
            // Runs on success and on any exception, so anyone waiting on connection is always
            // released; exceptions other than CashierLoginException still leave run after it.
            connection.complete();
        }
    }
}
