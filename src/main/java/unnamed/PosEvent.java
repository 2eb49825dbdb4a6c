package unnamed;

// An event of the sale passed to a loyalty system.
public interface PosEvent {
}
