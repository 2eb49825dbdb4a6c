/*
 * Exposes the lots an order line draws from as an array of LotItem.
 */
package unnamed;

// The lots an order line is sold from.
public interface ItemLots {

    LotItem[] getLotItems();
}
