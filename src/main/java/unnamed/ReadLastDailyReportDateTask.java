/*
 * Asks the proxy's data access for the document date of one printer number. The inherited run puts
 * the DatePeriod in result or a DatabaseException in error.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readLastDailyReportDate: date of the last daily report of a fiscal printer.
class ReadLastDailyReportDateTask extends ReceiptDbTask<DatePeriod> {

    private final int printerNumber;

    ReadLastDailyReportDateTask(ReceiptDbProxy proxy, int printerNumber, Callback callback) {
        super(proxy, callback);
        this.printerNumber = printerNumber;
    }

    @Override
    DatePeriod call() throws Exception {
        return proxy.dataAccess.getDocumentDate(printerNumber);
    }
}
