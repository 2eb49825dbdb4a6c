package unnamed;

// A line item scanned from an external code (GS1), saved with a document.
public interface ExternalItem extends ReceiptEntry {
}
