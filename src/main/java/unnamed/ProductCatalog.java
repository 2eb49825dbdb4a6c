package unnamed;

// Product records by id, over the program's product source.
public class ProductCatalog {

    private final ProductSource source;

    public ProductCatalog(ProductSource source) {
        this.source = source;
    }

    // the product's record; null when there is no such product
    public DataRecord findProduct(ProductRef2 id) {
        try {
            return source.getProductRecord(id);
        } catch (ProductLookupException e) {
            return null;
        }
    }
}
