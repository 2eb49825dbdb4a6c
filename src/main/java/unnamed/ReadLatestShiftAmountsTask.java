/*
 * Runs getLastCashierClearing for one cashier on the service's data access, leaving the record in
 * result or a StorageException in error. connection is completed on every path, so a waiter is
 * released.
 */
package unnamed;

// Reads the amounts of a cashier's latest clearing (CashierOperatorService.readLatestShiftAmounts).
class ReadLatestShiftAmountsTask implements Runnable {

    private final CashierOperatorService service;
    private final Callback connection;
    private final ProductRef2 cashierId;
    StorageException error;
    DataRecord result;

    ReadLatestShiftAmountsTask( CashierOperatorService service, Callback connection, ProductRef2 cashierId ) {
        this.service = service;
        this.connection = connection;
        this.cashierId = cashierId;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.getLastCashierClearing( cashierId, null, false );
        } catch( Exception e ) {
            // Every exception, checked or not, is wrapped with a fixed message, so callers see one
            // type.
            error = new StorageException( "Błąd odczytu kwot z ostatniej zmiany", e );
        } finally {
            connection.complete();
        }
    }
}
