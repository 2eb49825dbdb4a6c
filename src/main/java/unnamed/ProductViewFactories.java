/*
 * Delegates to ProductViewFactory.fromCode and adds no logic of its own.
 */
package unnamed;

// The product kind of a stored ProductType code (null for a plain article).
public class ProductViewFactories {

    public static ProductType getProductType(int code) {
        return ProductViewFactory.fromCode(code);
    }
}
