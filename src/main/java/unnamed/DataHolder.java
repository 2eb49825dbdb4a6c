/*
 * Callback with a single method, called with the request record as found.
 */
package unnamed;

// Receives the remote "period report" request found by the connection monitor (FromDate, ToDate,
// IsFull); the outcome goes back through setRemotePeriodReport.
public interface DataHolder {

    void periodReportRequested(DataRecord request);
}
