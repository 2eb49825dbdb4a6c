package unnamed;

/**
 * One entry of the cashier repository.
 */
public interface RepositoryEntry {
}
