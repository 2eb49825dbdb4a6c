package unnamed;

// Options of a sale given to a document editor.
public interface SaleOptions {
}
