/*
 * Package-private base that gives each cache subclass the logger it was built with.
 */
package unnamed;

// Base of the in-memory caches: holds the logger they report to.
class BaseCache {

    final Logger logger;

    BaseCache(Logger logger) {
        this.logger = logger;
    }
}
