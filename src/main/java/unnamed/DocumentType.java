package unnamed;

// The kind of document an editor edits.
public interface DocumentType {
}
