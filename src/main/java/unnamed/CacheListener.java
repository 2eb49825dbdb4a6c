/*
 * Listener that exposes the cached model and its form settings.
 */
package unnamed;

/**
 * Listener of a data cache that holds the cached model.
 */
public interface CacheListener {

    ModelSource getModel();

    // The settings of the form that shows the cached model (handed to the product view).
    Config getSettings();
}
