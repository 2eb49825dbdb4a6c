package unnamed;

// Card data from which an invoice party is created.
public interface InvoicePartyData {
}
