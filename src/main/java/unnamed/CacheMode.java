/*
 * NONE leaves a new data cache empty; the other modes load it.
 */
package unnamed;

// Which products are loaded into the product cache.
public enum CacheMode {
    NONE, ALL, ONLYPACKAGES
}
