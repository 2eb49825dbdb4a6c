package unnamed;

// Receives the remote "close fiscal shift" request found by the connection monitor; the outcome
// goes back through setRemoteFiscalReport.
public interface CacheHolder {

    /**
     * Single callback for a remote request to close the shift.
     */
    void closeShiftRequested();
}
