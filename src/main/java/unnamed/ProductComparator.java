/*
 * Sorts product records alphabetically without regard to case and breaks ties by numeric id.
 */
package unnamed;

import java.util.Comparator;

// Orders product records by name (case-insensitive), then by product id.
public class ProductComparator implements Comparator<DataRecord> {

    @Override
    public int compare(DataRecord a, DataRecord b) {
        // A missing name counts as "", so unnamed products sort first.
        String na = a.hasValue("name") ? a.getString("name") : "";
        String nb = b.hasValue("name") ? b.getString("name") : "";
        int byName = na.compareToIgnoreCase(nb);
        // Example: "Apple" with id 5 against "apple" with id 3 ties on name, then 5 > 3 puts the
        // second record first. The productid is read without a hasValue check.
        return byName != 0 ? byName : Integer.compare(a.getInteger("productid").intValue(), b.getInteger("productid").intValue());
    }
}
