/*
 * Immutable holder of one capability flag, set once in the constructor and returned by
 * FiscalInvoicePrinter.getStatus.
 */
package unnamed;

// What the fiscal printer reports it can do.
public class FiscalPrinterStatus {

    private final boolean invoiceSupported;

    public FiscalPrinterStatus(boolean invoiceSupported) {
        this.invoiceSupported = invoiceSupported;
    }

    // the printer prints VAT invoices
    public boolean isInvoiceSupported() {
        return invoiceSupported;
    }
}
