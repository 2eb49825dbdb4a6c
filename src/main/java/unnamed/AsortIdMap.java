/*
 * Two lookups of an assortment's new id: one by old id, one by name.
 */
package unnamed;

// Maps an assortment to its new id, by old id or by name; -1 when there is none.
public interface AsortIdMap {
    int map(int asortId);

    int map(String asortName);
}
