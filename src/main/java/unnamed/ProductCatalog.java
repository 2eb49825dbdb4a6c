/*
 * Looks up product records by id through a ProductSource given at construction, which may be null,
 * and turns every ProductLookupException into a null result.
 */
package unnamed;

// Product records by id, over the program's product source.
public class ProductCatalog {

    private final ProductSource source;

    public ProductCatalog(ProductSource source) {
        this.source = source;
    }

    // the product's record; null when there is no such product (or no product source)
    public DataRecord findProduct(ProductRef2 id) {
        if (source == null) {
            return null;
        }
        try {
            return source.getProductRecord(id);
        } catch (ProductLookupException e) {
            return null;
        }
    }
}
