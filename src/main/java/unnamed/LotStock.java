/*
 * Gathers LotStockRecord rows for one product ref in insertion order; the list starts empty and
 * grows only through addRecord.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// The lot (batch) stock rows of one product.
public class LotStock {

    private final ProductRef2 productRef;
    private final List<LotStockRecord> records = new ArrayList<LotStockRecord>();

    public LotStock(ProductRef2 productRef) {
        this.productRef = productRef;
    }

    public void addRecord(LotStockRecord record) {
        records.add(record);
    }
}
