package unnamed;

/**
 * An action of the PosAdmin back office bound to its data source.
 */
public interface DbAction extends ReceiptEditor {
}
