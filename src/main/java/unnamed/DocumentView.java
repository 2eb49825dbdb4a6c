package unnamed;

// What shows a document in a document editor's window.
public interface DocumentView {
}
