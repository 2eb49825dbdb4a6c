/*
 * Read-only; the quantity is a whole int, not an Amount.
 */
package unnamed;

/**
 * A product and quantity on a document, with its printed label.
 */
interface DocumentItem {

    ProductRef2 getProductId();

    int getQuantity();

    String getLabel();
}
