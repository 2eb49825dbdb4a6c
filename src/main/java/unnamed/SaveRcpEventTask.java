/*
 * Operator task that records one work time event for an operator through recordOperatorWorkTime
 * and returns the save result.
 */
package unnamed;

// Records the start or end of an operator's work time (CashierOperatorService.saveRcpEvent).
class SaveRcpEventTask extends OperatorTask<ReceiptSaveResult> {

    private final ProductRef2 operatorRef;
    private final boolean start;

    SaveRcpEventTask( CashierOperatorService service, ProductRef2 operatorRef, boolean start, Callback connection ) {
        super(service, connection);
        this.operatorRef = operatorRef;
        this.start = start;
    }

    @Override
    ReceiptSaveResult call() throws Exception {
        // The flag passed is the negation of start, so starting work sends false and ending it
        // sends true.
        return service.dataAccess.recordOperatorWorkTime( operatorRef, !start );
    }
}
