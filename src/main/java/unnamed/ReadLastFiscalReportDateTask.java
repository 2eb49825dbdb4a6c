/*
 * Takes nothing beyond the proxy and callback: call returns getLastFiscalReportDate from the data
 * access, and the base run stores it.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readLastFiscalReportDate.
class ReadLastFiscalReportDateTask extends ReceiptDbTask<DatePeriod> {

    ReadLastFiscalReportDateTask(ReceiptDbProxy proxy, Callback callback) {
        super(proxy, callback);
    }

    @Override
    DatePeriod call() throws Exception {
        return proxy.dataAccess.getLastFiscalReportDate();
    }
}
