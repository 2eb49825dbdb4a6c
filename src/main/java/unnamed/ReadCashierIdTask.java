/*
 * Returns the identifier that shiftGetLatestForOperator gives for the stored shift id, which is
 * fixed at construction and read when call runs.
 */
package unnamed;

// The operator whose latest shift is the given one (CashierOperatorService.readCashierId).
class ReadCashierIdTask extends OperatorTask<ProductRef2> {

    private final ProductRef2 shiftId;

    ReadCashierIdTask( CashierOperatorService service, ProductRef2 shiftId, Callback connection ) {
        super(service, connection);
        this.shiftId = shiftId;
    }

    @Override
    ProductRef2 call() throws Exception {
        return service.dataAccess.shiftGetLatestForOperator( shiftId );
    }
}
