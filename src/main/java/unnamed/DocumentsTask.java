/*
 * Runs one receipt-list query as a CashDeskTask. The constructor captures the cashier, the period
 * bounds, the number and the cancellation flag, and call passes them unchanged to
 * readReceiptListByPeriod on the inherited data access.
 */
package unnamed;

// The cashier's documents in a period matching a number (CashDeskService.findDocuments).
class DocumentsTask extends CashDeskTask<RecordList> {

    private final ProductRef2 cashier;
    private final DatePeriod from;
    private final DatePeriod to;
    private final String docNr;
    private final boolean cancellations;

    DocumentsTask(CashDeskService service, Callback latch, ProductRef2 cashier, DatePeriod from, DatePeriod to, String docNr, boolean cancellations) {
        super(service, latch);
        this.cashier = cashier;
        this.from = from;
        this.to = to;
        this.docNr = docNr;
        this.cancellations = cancellations;
    }

    @Override
    RecordList call() throws Exception {
        return data.readReceiptListByPeriod(cashier, from, to, docNr, cancellations);
    }
}
