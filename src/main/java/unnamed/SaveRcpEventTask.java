package unnamed;

// Records the start or end of an operator's work time (CashierOperatorService.saveRcpEvent).
class SaveRcpEventTask implements Runnable {

    private final CashierOperatorService service;
    private final ProductRef2 operatorRef;
    private final boolean start;
    private final Callback connection;
    DatabaseException error;
    ReceiptSaveResult result;

    SaveRcpEventTask( CashierOperatorService service, ProductRef2 operatorRef, boolean start, Callback connection ) {
        this.service = service;
        this.operatorRef = operatorRef;
        this.start = start;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.recordOperatorWorkTime( operatorRef, !start );
        } catch( DatabaseException e ) {
            error = e;
        } finally {
            connection.complete();
        }
    }
}
