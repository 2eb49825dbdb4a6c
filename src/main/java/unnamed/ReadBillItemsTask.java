/*
 * Passes the source identifier, the period and the prepayment flag unchanged to
 * readProductItemsFormulaFromClosedPeriod. The field named dateFrom holds a whole DatePeriod, not
 * a single date.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readBillItems.
class ReadBillItemsTask extends ReceiptDbTask<DataRecord> {

    private final ProductRef2 source;
    private final DatePeriod dateFrom;
    private final boolean onlyPrepayment;

    ReadBillItemsTask(ReceiptDbProxy proxy, ProductRef2 source, DatePeriod dateFrom, boolean onlyPrepayment, Callback callback) {
        super(proxy, callback);
        this.source = source;
        this.dateFrom = dateFrom;
        this.onlyPrepayment = onlyPrepayment;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.readProductItemsFormulaFromClosedPeriod(source, dateFrom, onlyPrepayment);
    }
}
