package unnamed;

// How a document editor sets the prices of its lines.
public interface PricingPolicy {
}
