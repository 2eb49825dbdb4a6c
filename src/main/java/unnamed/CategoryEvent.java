package unnamed;

/**
 * An event reported while categories load.
 */
public interface CategoryEvent {
}
