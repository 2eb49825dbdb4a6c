/*
 * The callback has no arguments, so a listener must read anew whatever it needs.
 */
package unnamed;

// Told when the assortment barcodes change.
public interface AssortmentListener {

    void assortmentChanged();
}
