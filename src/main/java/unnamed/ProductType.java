/*
 * The constant names are matched as text against ItemType names, so renaming one changes how it
 * maps to its code.
 */
package unnamed;

// Kind of product; the stored codes are mapped by ProductViewFactory.
public enum ProductType {
    FUEL, SERVICE, PREPAID, PACKAGE, GASTROSET
}
