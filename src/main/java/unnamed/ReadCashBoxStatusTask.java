package unnamed;

// Cash-box status: the operators' shifts (CashierOperatorService.readCashBoxStatus).
class ReadCashBoxStatusTask implements Runnable {

    private final CashierOperatorService service;
    private final Callback connection;
    DatabaseException error;
    RecordList result;

    ReadCashBoxStatusTask( CashierOperatorService service, Callback connection ) {
        this.service = service;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.getOperatorShifts();
        } catch( DatabaseException e ) {
            error = e;
        } finally {
            connection.complete();
        }
    }
}
