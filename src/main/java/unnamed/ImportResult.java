package unnamed;

// The outcome of importing one record from the exchange engine (ProductImportResult for products).
public interface ImportResult {
}
