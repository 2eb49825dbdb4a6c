/*
 * Array-backed name list that keeps the array as passed, so later changes by the caller show here;
 * the no-argument form holds zero items.
 */
package unnamed;

/**
 * Item-name suggestions held in an array.
 */
class StringItemNames implements ItemNameArray {

    private final String[] items;

    StringItemNames() {
        this(new String[0]);
    }

    StringItemNames(String[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int index) {
        return items[index];
    }
}
