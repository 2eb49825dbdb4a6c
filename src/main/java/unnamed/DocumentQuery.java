package unnamed;

// Filter of a document list (MarketPremiumDbController.loadDocumentList).
public interface DocumentQuery extends ReceiptFilter2 {
}
