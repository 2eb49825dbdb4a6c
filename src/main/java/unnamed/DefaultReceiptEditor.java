package unnamed;

// The receipt editor of a database with no editor of its own.
public class DefaultReceiptEditor implements ReceiptEditor {
}
