/*
 * A read-only view of a stored receipt. The header getters return their values directly. Only the
 * line and payment reads declare ReceiptAccessException, so only they can fail with a checked
 * error.
 */
package unnamed;

// A receipt put on an invoice: its numbers, customer, values, lines and payments.
public interface ReceiptRecord {

    Integer getNumber();

    int getReceiptId();

    ProductRef2 getDocumentId();

    // the number the fiscal printer gave it; null when not known
    Integer getFiscalNumber();

    FiscalPrintResult getFiscalData();

    String getTerminalCode();

    Integer getPrinterNumber();

    // imported from another system (then linked by external ids)
    boolean isImported();

    String getExternalId();

    InvoiceParty getCustomer();

    // the buyer's NIP given at the sale; "" when none
    String getNip();

    Amount getDiscount();

    Amount getGrossValue();

    Amount getTotalValue();

    /**
     * Lines are read by position, through getLineCount and getLine, not as a list.
     */
    int getLineCount() throws ReceiptAccessException;

    ReceiptLine getLine(int index) throws ReceiptAccessException;

    ReceiptPayment[] getPayments() throws ReceiptAccessException;
}
