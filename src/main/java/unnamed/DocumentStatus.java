package unnamed;

// The state of a back-office document, as its editors pass it on.
public interface DocumentStatus {

    // Whether finalizing the document moves stock.
    boolean isManageStock();

    // Whether the document is renumbered from the warehouse counter when it is finalized.
    boolean isExchangeWarehouse();

    // The document type the finalized document gets.
    int getType();
}
