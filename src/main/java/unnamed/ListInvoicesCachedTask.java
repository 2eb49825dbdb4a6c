/*
 * Returns the pay-in/payout list between the two dates as a ResultList, with every other filter
 * argument passed as null.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.listInvoicesCached.
class ListInvoicesCachedTask extends ReceiptDbTask<ResultList> {

    private final DataRequest kind;
    private final DatePeriod dateFrom;
    private final DatePeriod dateTo;

    ListInvoicesCachedTask(ReceiptDbProxy proxy, DataRequest kind, DatePeriod dateFrom, DatePeriod dateTo, Callback callback) {
        super(proxy, callback);
        this.kind = kind;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    @Override
    ResultList call() throws Exception {
        return new ResultList(proxy.dataAccess.readPayInPayoutList(dateFrom, dateTo, null, null, null));
    }
}
