/*
 * Implementations return getValues as an array and take updates only through setValue.
 */
package unnamed;

// A stored list of values (read as a whole, written as one joined string).
interface ValueStore {

    String[] getValues();

    void setValue(String value);
}
