/*
 * Read-only listing item for a discounted product, holding its name, barcode and reference as
 * supplied by ProductDiscounts.getItems, where the barcode is empty if the product has none.
 */
package unnamed;

class ProductListItem
    implements DiscountItem {
    private String name;
    private String barcode;
    private ProductRef2 productId;
    final ProductDiscounts owner;

    public ProductListItem(ProductDiscounts onw, String bc, ProductRef2 pid,
                           String nm) {
        owner = onw;
        barcode = bc;
        productId = pid;
        name = nm;
    }

    @Override
    public String getBarcode() {
        return barcode;
    }

    @Override
    public ProductRef2 getProductId() {
        return productId;
    }

    @Override
    public String getName() {
        return name;
    }
}
