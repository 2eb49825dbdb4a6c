/*
 * A single-method interface, so a lambda or a method reference can implement it.
 */
package unnamed;

// Maps an old product id to the new one; -1 when the product has no new id.
public interface ProductIdMap {
    int map(int productId);
}
