/*
 * Reads dispenser transactions between the two dates through DataAccess2 and returns them as a
 * ResultList. The proxy and callback are handed to ReceiptDbTask.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.listFuelTransactions.
class ListFuelTransactionsTask extends ReceiptDbTask<ResultList> {

    private final DatePeriod dateFrom;
    private final DatePeriod dateTo;

    ListFuelTransactionsTask(ReceiptDbProxy proxy, DatePeriod dateFrom, DatePeriod dateTo, Callback callback) {
        super(proxy, callback);
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    @Override
    ResultList call() throws Exception {
        return new ResultList(proxy.dataAccess.readDispenserTransactionsList(dateFrom, dateTo));
    }
}
