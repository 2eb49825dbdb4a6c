/*
 * Immutable product for sale. It can only be built through of(), because the constructor is
 * private.
 */
package unnamed;

// A product for sale as scanned: its name and retail price (Product.Name, Price1) and the scanned code.
public class ProductData {

    private final String name;
    private final String code;
    private final Amount price;

    private ProductData(String name, String code, Amount price) {
        this.name = name;
        this.code = code;
        this.price = price;
    }

    // LotServiceException when the product record lacks the name or price.
    public static ProductData of(DataRecord product, String code) throws LotServiceException {
        try {
            // Both reads run inside one try block, so either a missing name or a missing price
            // aborts construction.
            return new ProductData(product.getString("Name"), code, product.getAmount("Price1"));
        } catch (RecordException ex) {
            // The RecordException is rethrown as LotServiceException with the same message and the
            // original as its cause, so callers handle a single exception type.
            throw new LotServiceException(ex.getMessage(), ex);
        }
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Amount getPrice() {
        return price;
    }
}
