/*
 * Background calculation of a fiscal report. call() passes the month period captured at
 * construction to the proxy's data access and returns its list of report lines.
 */
package unnamed;

import java.util.ArrayList;

// Single-use worker of ReceiptDbProxy.calculateFiscalReport.
class CalculateFiscalReportTask extends ReceiptDbTask<ArrayList<FiscalReportLine>> {

    private final DatePeriod month;

    CalculateFiscalReportTask(ReceiptDbProxy proxy, Callback callback, DatePeriod month) {
        super(proxy, callback);
        this.month = month;
    }

    @Override
    ArrayList<FiscalReportLine> call() throws Exception {
        return proxy.dataAccess.calculateFiscalReportFromDB(month);
    }
}
