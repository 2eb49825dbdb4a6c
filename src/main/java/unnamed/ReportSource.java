/*
 * One query: an operator's reports between two period bounds, returned as a record cursor.
 */
package unnamed;

// Reads the operators' reports of a period for the back office (AppSettings.getInstance().getReportSource()).
public interface ReportSource {

    RecordCursor readOperatorReports(ProductRef2 operatorId, DatePeriod startDate, DatePeriod endDate) throws DbException;
}
