/*
 * Read-only indexed access to suggestions: a count and the text at an index.
 */
package unnamed;

/**
 * A list of item-name suggestions.
 */
public interface ItemNameArray {

    int getCount();

    String getItem(int index);
}
