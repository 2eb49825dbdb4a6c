/*
 * Reads a shift's session record and turns it into ShiftData with help from the currency and
 * payment form services.
 */
package unnamed;

// Reads a shift's session record and builds its shift data (CashierOperatorService.readShiftData).
class ReadShiftDataTask extends OperatorTask<ShiftData> {

    private final ProductRef2 shiftId;
    private final DatePeriod searchRange;
    private final CurrencyService currencies;
    private final PaymentFormService paymentForms;

    ReadShiftDataTask( CashierOperatorService owner, ProductRef2 shiftId, DatePeriod searchRange, Callback connection,
            CashierOperatorService service, CurrencyService currencies, PaymentFormService paymentForms ) {
        super(service, connection);
        this.shiftId = shiftId;
        this.searchRange = searchRange;
        this.currencies = currencies;
        this.paymentForms = paymentForms;
    }

    @Override
    ShiftData call() throws Exception {
        // The inherited connection callback is also handed to readSessionInfo, along with the
        // search period.
        DataRecord rec = service.dataAccess.readSessionInfo( shiftId, searchRange, connection );
        // Building ShiftData runs on the same thread right after the read, and the record is
        // passed on exactly as readSessionInfo returned it.
        return ShiftReportBuilder.fromRecord( rec, service, currencies, paymentForms );
    }
}
