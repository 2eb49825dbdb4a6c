package unnamed;

// An editor of a return document.
public interface ReturnEditor extends DocumentEditor {
}
