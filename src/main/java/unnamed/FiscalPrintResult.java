/*
 * Immutable holder built once from what the printer reported; the getters only read the stored
 * fields.
 */
package unnamed;

// What a fiscal printer reported for a printed receipt.
public class FiscalPrintResult {

    private final boolean applicable;
    private final boolean successful;
    /**
     * Both int numbers are stored as given; no range is checked.
     */
    private final int receiptNumber;
    private final int reportNumber;
    private final String uniqueNumber;

    public FiscalPrintResult(boolean applicable, boolean successful, int receiptNumber, int reportNumber, String uniqueNumber) {
        this.applicable = applicable;
        this.successful = successful;
        this.receiptNumber = receiptNumber;
        this.reportNumber = reportNumber;
        // Null becomes an empty string, so getUniqueNumber never returns null and callers can test
        // isEmpty without a null check.
        this.uniqueNumber = uniqueNumber == null ? "" : uniqueNumber;
    }

    public boolean isApplicable() {
        return applicable;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public int getReceiptNumber() {
        return receiptNumber;
    }

    public int getReportNumber() {
        return reportNumber;
    }

    public String getUniqueNumber() {
        return uniqueNumber;
    }
}
