/*
 * Read-only view of one price-list line: its barcode, product id and name.
 */
package unnamed;

// A product line of a discount price list (ProductDiscounts.getItems).
public interface DiscountItem {

    String getBarcode();

    ProductRef2 getProductId();

    String getName();
}
