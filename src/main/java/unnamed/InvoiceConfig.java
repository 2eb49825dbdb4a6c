package unnamed;

// The settings an invoice editor was opened with (InvoiceHelper); its callers use only its identity so far.
public interface InvoiceConfig {
}
