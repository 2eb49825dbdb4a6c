package unnamed;

// The document a delivery is accepted against, printed together with it.
public interface SourceDocument extends DocumentPrinter {
}
