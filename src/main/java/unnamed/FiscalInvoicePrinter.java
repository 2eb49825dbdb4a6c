package unnamed;

// The fiscal printer as invoices see it (Printers/VATInvoice = FiscalPrinter).
public interface FiscalInvoicePrinter {

    // salesTransaction: printed as a fiscal sale (PrintVATMode FISCAL); copy: a copy is printed
    void printInvoice(InvoiceDocument invoice, CustomerRecord customer, CustomerRecord payer, String number, CompanyRecord seller,
            boolean salesTransaction, boolean copy) throws PrintException;
}
