package unnamed;

// The receipt editor (event source) a database backend hands out to the sale screens.
public interface ReceiptEditor {
}
