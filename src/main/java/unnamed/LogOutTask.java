/*
 * Builds an options map from the given amounts fields plus three flags, asks the data access to
 * close the cashier's shift with it, then reads that shift's session info back and turns it into
 * ShiftData. When the close returns no record, the failure is reported through logOutError with a
 * null result rather than by an exception. Any other failure propagates out of call to the base
 * task. The options map is local, so each call starts from an empty map.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.CashierTotals;

/**
 * Logs a cashier out (CashierOperatorService.logOut): closes the shift with the given amounts (its
 * closing receipt) and returns the shift data read back for the closed shift; with controller
 * totals, the cashier's declared totals go into the close as CashierTotals.
 */
class LogOutTask extends OperatorTask<ShiftData> {

    private final ProductRef2 cashier;
    private final boolean closure;
    private final DataRecord amounts;
    private final CurrencyService currencies;
    private final PaymentFormService paymentForms;
    private final CashierTotals cashierTotals;
    private final boolean cashCheckingAction;
    private final boolean fillShiftTotalsWithControllerTotals;
    private final boolean isPosSysadmin;
    /**
     * Null unless the close returned no record; a null return from call goes with a non-null value
     * here.
     */
    ShiftLogOutException logOutError;

    LogOutTask( CashierOperatorService owner, Callback connection, ProductRef2 cashier, boolean closure,
            DataRecord amounts, CashierOperatorService service, CurrencyService currencies,
            PaymentFormService paymentForms, CashierTotals cashierTotals, boolean cashCheckingAction,
            boolean fillShiftTotalsWithControllerTotals, boolean isPosSysadmin ) {
        super(service, connection);
        this.cashier = cashier;
        this.closure = closure;
        this.amounts = amounts;
        this.currencies = currencies;
        this.paymentForms = paymentForms;
        this.cashierTotals = cashierTotals;
        this.cashCheckingAction = cashCheckingAction;
        this.fillShiftTotalsWithControllerTotals = fillShiftTotalsWithControllerTotals;
        this.isPosSysadmin = isPosSysadmin;
    }

    @Override
    ShiftData call() throws Exception {
        DataMap options = new DataMap();
        // With no amounts, the options map carries only the three flags put below.
        if( amounts != null ) {
            for( java.util.Iterator<DocumentField> it = amounts.fieldIterator(); it.hasNext(); ) {
                options.add( it.next() );
            }
        }
        options.put( "CashChecking", Boolean.valueOf( cashCheckingAction ) );
        options.put( "PosSysadmin", Boolean.valueOf( isPosSysadmin ) );
        // True only when controller totals are requested and a CashierTotals object was given; for
        // example, a true flag with a null cashierTotals gives false.
        options.put( "UseCashierTotals", Boolean.valueOf( fillShiftTotalsWithControllerTotals && cashierTotals != null ) );
        DataRecord closed = service.dataAccess.closeShiftWithDocument( cashier, closure, options );
        // A null record means the shift was not closed; the message is fixed text, and no session
        // read or report building happens.
        if( closed == null ) {
            logOutError = new ShiftLogOutException( "Nie udało się zamknąć zmiany kasjera" );
            return null;
        }
        // The shift id comes from the closed record's shiftId field; the session read receives
        // connection, and ShiftReportBuilder combines its record with the currency and
        // payment-form services into the returned ShiftData.
        return ShiftReportBuilder.fromRecord( service.dataAccess.readSessionInfo( closed.getRef( "shiftId" ), null, connection ),
                service, currencies, paymentForms );
    }
}
