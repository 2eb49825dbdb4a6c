/*
 * Printing contract used for invoices: one method prints a stored invoice with its parties, the
 * other prints an editor's sale job and returns the printer's result; finishPrintout closes the
 * printout afterwards.
 */
package unnamed;

// The fiscal printer as invoices see it (Printers/VATInvoice = FiscalPrinter).
public interface FiscalInvoicePrinter {

    // salesTransaction: printed as a fiscal sale (PrintVATMode FISCAL); copy: a copy is printed
    void printInvoice(InvoiceDocument invoice, CustomerRecord customer, CustomerRecord payer, String number, CompanyRecord seller,
            boolean salesTransaction, boolean copy) throws PrintException;

    // a VAT invoice editor's invoice (job) with messages below it; fiscal: printed as a fiscal sale
    FiscalPrintResult printVatInvoice(SaleModule job, PrintMessage[] messages, boolean copy, boolean fiscal, CompanyRecord seller,
            PrinterConfig config) throws PrintException;

    // the payment form code printed when the invoice names none
    Integer getDefaultPaymentForm();

    // ends the printout (after an invoice and its PDF job)
    void finishPrintout();

    /**
     * Lets callers ask, through isInvoiceSupported, whether the printer can print VAT invoices at
     * all.
     */
    FiscalPrinterStatus getStatus();
}
