package unnamed;

// The state of the sale a loyalty system is told of.
public interface SaleState {
}
