/*
 * Holds three references handed in at construction and returns them unchanged; nothing is checked,
 * so a null id, product or settings is stored and returned as given.
 */
package unnamed;

// The product of a delivery line: its id and the product as offered, with the numbering settings
// of the document it is on.
public class ProductEntry {

    private final ProductRef2 id;
    private final ProductItem product;
    private final DocumentSettings settings;

    public ProductEntry(ProductRef2 id, ProductItem product, DocumentSettings settings) {
        this.id = id;
        this.product = product;
        this.settings = settings;
    }

    public ProductRef2 getId() {
        return id;
    }

    public ProductItem getProduct() {
        return product;
    }

    public DocumentSettings getSettings() {
        return settings;
    }
}
