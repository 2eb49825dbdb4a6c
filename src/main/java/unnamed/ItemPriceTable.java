/*
 * Immutable holder of the key one learned price name is stored under; LearnedItemNames compares
 * these keys.
 */
package unnamed;

// The entry a buyer keeps with one of its price names: the key the name is learned under.
public class ItemPriceTable {

    private final String key;

    public ItemPriceTable(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
