package unnamed;

// A discount applied through a loyalty transaction.
public interface AppliedDiscount {
}
