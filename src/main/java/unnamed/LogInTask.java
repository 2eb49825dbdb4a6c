package unnamed;

// Logs a cashier in on the station (CashierOperatorService.logIn); result is the login record.
class LogInTask implements Runnable {

    private final CashierOperatorService service;
    private final Callback connection;
    private final ProductRef2 operatorId;
    private final LoginMode loginMode;
    private final DataRecord params;
    private final boolean defferedLogin;
    CashierLoginException error;
    DataRecord result;

    LogInTask( CashierOperatorService service, Callback connection, ProductRef2 operatorId, LoginMode loginMode,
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
            // no login handler: the database's own shift rules decide (LoginMode names no constant)
            result = service.dataAccess.loginOperator( operatorId, null, params, defferedLogin );
        } catch( CashierLoginException e ) {
            error = e;
        } finally {
            connection.complete();
        }
    }
}
