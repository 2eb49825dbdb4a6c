/*
 * Reads operator clearing reports for a date range through a connection pool of its own. Each call
 * opens a new session and hands the cursor on.
 */
package unnamed;

import pl.com.galnolix.pos72db.CashierClearingStore;

/**
 * The operators' reports of a period (AppSettings.getReportSource(), read by the back office's
 * cash-desk service): the cashier's clearings with their payment forms, from the POS database.
 */
public class CashierReportSource implements ReportSource {

    private final DbConnection pool;

    public CashierReportSource(DbConnection.Opener opener) {
        // The pool is built here and only gets its connection provider on the next line, so it can
        // open sessions only after that call.
        pool = DbConnection.create(null, 1, false, "Raporty kasjerów", 0);
        pool.setConnectionProvider(opener);
    }

    @Override
    public RecordCursor readOperatorReports(ProductRef2 operatorId, DatePeriod startDate, DatePeriod endDate) throws DbException {
        // The cursor comes back unread, and reading and closing it is left to the caller.
        return CashierClearingStore.readCashierReportDoc(operatorId, startDate, endDate, pool.openSession(), true);
    }
}
