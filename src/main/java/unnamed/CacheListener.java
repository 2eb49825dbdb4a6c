package unnamed;

/**
 * Listener of a data cache that holds the cached model.
 */
public interface CacheListener {

    ModelSource getModel();
}
