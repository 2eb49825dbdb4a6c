package unnamed;

// The state of a back-office document, as its editors pass it on.
public interface DocumentStatus {
}
