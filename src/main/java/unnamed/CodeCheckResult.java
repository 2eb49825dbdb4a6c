package unnamed;

// One finding of a product code check.
public interface CodeCheckResult {
}
