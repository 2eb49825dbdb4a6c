package unnamed;

// A VAT invoice to receipts: its stored invoice data and the header and footer texts it prints with.
public class InvoiceDocument {

    private DataRecord invoiceInfo;
    private boolean copy;
    private String header;
    private String footer;

    // a new, empty invoice
    public InvoiceDocument() {
        this(null, false, "", "");
    }

    public InvoiceDocument(DataRecord invoiceInfo, boolean copy, String header, String footer) {
        this.invoiceInfo = invoiceInfo;
        this.copy = copy;
        this.header = header;
        this.footer = footer;
    }

    public DataRecord getInvoiceInfo() {
        return invoiceInfo;
    }
}
