package unnamed;

/**
 * A view that asks the user for a value (e.g. a document number) in a list window.
 */
public interface InputDialog extends View {
}
