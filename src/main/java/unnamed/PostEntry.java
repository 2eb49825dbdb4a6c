/*
 * Read-only wrapper that holds one DataRecord row and returns it as given.
 */
package unnamed;

// One entry read by PosPremiumController.loadPostEntries (a row of its query).
public class PostEntry {

    private final DataRecord row;

    public PostEntry(DataRecord row) {
        this.row = row;
    }

    public DataRecord getRecord() {
        return row;
    }
}
