package unnamed;

// The invoice parties (DataService.getInvoiceParties).
public interface InvoicePartyList {
}
