/*
 * Static creators with no state of their own: a level from a row, a category cache from a logger
 * and an executor, and a view over an existing cache.
 */
package unnamed;

import java.util.concurrent.ExecutorService;

// Builds discount levels and the category cache and view of a back-office database.
public final class DiscountLevelFactory {

    private DiscountLevelFactory() {
    }

    public static DiscountLevel createLevel(DataRecord record) {
        return new DiscountLevel(record);
    }

    public static CategoryCache createCache(Logger logger, ExecutorService executor) {
        return new CategoryCache(logger, executor);
    }

    /**
     * Returns the very same object, so the view shows whatever the cache holds and no second
     * structure is made.
     */
    public static CategoryView createView(CategoryCache cache) {
        return cache;
    }
}
