package unnamed;

// A recipe formula line of a product.
public interface FormulaItem {
}
