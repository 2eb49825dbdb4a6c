/*
 * Adds access to the source lot entries on top of EditorSettings.OrderLots.
 */
package unnamed;

// The lots of an order that also keeps the lots its lines were taken from.
public interface LotHolder extends EditorSettings.OrderLots {

    LotEntry[] getSourceLots();
}
