/*
 * Two constants naming which kind of list entry a price label reads.
 */
package unnamed;

// What the price-label reads of the POS database list: products or product groups.
public enum ItemKind {
    PRODUCT, PRODUCT_GROUP
}
