/*
 * A single-method interface, so a lambda can receive the changed item's identifier.
 */
package unnamed;

// Told when the item with the given identifier changed.
public interface ItemChangeListener {

    void onItemChanged(ProductRef2 id);
}
