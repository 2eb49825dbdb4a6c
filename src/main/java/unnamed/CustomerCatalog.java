package unnamed;

// The customers as the customer windows list them.
public interface CustomerCatalog {
}
