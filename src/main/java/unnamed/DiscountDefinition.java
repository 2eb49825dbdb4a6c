package unnamed;

// A discount of a customer card type.
public interface DiscountDefinition {
}
