package unnamed;

import java.util.ArrayList;

// Single-use worker of ReceiptDbProxy.calculateFiscalReport; it runs on its own thread and always signals the callback.
class CalculateFiscalReportTask implements Runnable {

    ArrayList<FiscalReportLine> result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DatePeriod month;

    CalculateFiscalReportTask(ReceiptDbProxy proxy, Callback callback, DatePeriod month) {
        this.proxy = proxy;
        this.callback = callback;
        this.month = month;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.calculateFiscalReportFromDB(month);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
