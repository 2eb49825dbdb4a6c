/*
 * A mutable bean filled through setters. It serves as a ProductItem by returning the barcode as
 * the code and null as the price, so its toXml writes the barcode into the code element and leaves
 * the price element empty.
 */
package unnamed;

// Id, name and barcode of a product, for product lists; a summary carries no price (null).
public class ProductSummary implements ProductItem {

    private ProductRef2 id;
    private String name;
    private String barcode;

    public ProductRef2 getId() {
        return id;
    }

    public void setId(ProductRef2 id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @Override
    public String getCode() {
        return barcode;
    }

    @Override
    public Amount getPrice() {
        return null;
    }
}
