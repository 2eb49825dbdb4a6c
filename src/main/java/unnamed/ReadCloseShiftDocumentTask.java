/*
 * Implements Runnable directly rather than through a task base class. run reads the shop info
 * through service.dataAccess and leaves the record in result, a DatabaseException in error, or,
 * when the read returns null, a ShiftCloseDocumentException in shiftCloseError. The connection
 * callback is completed in every case.
 */
package unnamed;

// Reads today's shift-close document (CashierOperatorService.readCloseShiftDocument).
class ReadCloseShiftDocumentTask implements Runnable {

    private final Callback connection;
    private final CashierOperatorService service;
    private final boolean isCashier;
    DatabaseException error;
    ShiftCloseDocumentException shiftCloseError;
    DataRecord result;

    ReadCloseShiftDocumentTask( CashierOperatorService owner, ProductRef2 shiftId, DatePeriod searchRange,
            Callback connection, CashierOperatorService service, CurrencyService currencies,
            PaymentFormService paymentForms, boolean isCashier ) {
        this.connection = connection;
        this.service = service;
        this.isCashier = isCashier;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.readShopInfo( isCashier );
            // A null read is not a database failure, so it goes into its own field with a fixed
            // message, and result stays null.
            if( result == null ) {
                shiftCloseError = new ShiftCloseDocumentException( "Brak dokumentu zamknięcia zmiany" );
            }
        } catch( DatabaseException e ) {
            error = e;
        } finally {
            connection.complete();
        }
    }
}
