package unnamed;

// The products (document lines) whose lot batches a backend reads for a document.
public interface ProductQuery {
}
