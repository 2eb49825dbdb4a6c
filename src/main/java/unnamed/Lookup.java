/*
 * Single-method interface that maps a ProductRef2 key to a string.
 */
package unnamed;

// Finds the display name of an identifier.
public interface Lookup {

    String lookup(ProductRef2 key);
}
