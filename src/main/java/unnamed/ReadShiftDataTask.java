package unnamed;

// Reads a shift's session record and builds its shift data (CashierOperatorService.readShiftData).
class ReadShiftDataTask implements Runnable {

    private final ProductRef2 shiftId;
    private final DatePeriod searchRange;
    private final Callback connection;
    private final CashierOperatorService service;
    private final CurrencyService currencies;
    private final PaymentFormService paymentForms;
    DatabaseException error;
    ShiftData result;

    ReadShiftDataTask( CashierOperatorService owner, ProductRef2 shiftId, DatePeriod searchRange, Callback connection,
            CashierOperatorService service, CurrencyService currencies, PaymentFormService paymentForms ) {
        this.shiftId = shiftId;
        this.searchRange = searchRange;
        this.connection = connection;
        this.service = service;
        this.currencies = currencies;
        this.paymentForms = paymentForms;
    }

    @Override
    public void run() {
        try {
            DataRecord rec = service.dataAccess.readSessionInfo( shiftId, searchRange, null );
            result = ShiftReportBuilder.fromRecord( rec, service, currencies, paymentForms );
        } catch( DatabaseException e ) {
            error = e;
        } catch( RecordException e ) {
            error = new DatabaseException( e.getMessage(), e );
        } finally {
            connection.complete();
        }
    }
}
