/*
 * Passes all the serial numbers given at construction to the owner's storage in one call and
 * returns its map from string key to amount.
 */
package unnamed;

import java.util.HashMap;

// Reads the quantities of the given serial numbers (ProductManager.findStockBySerials).
class FindQuantitiesBySerialTask extends ProductManagerTask<HashMap<String, Amount>> {
    private final String[] serialNos;

    FindQuantitiesBySerialTask(ProductManager owner, String[] serialNos, Callback done) {
        super(owner, done);
        this.serialNos = serialNos;
    }

    @Override
    HashMap<String, Amount> call() throws Exception {
        return owner.storage.readProductIdsBySerialNumbers(serialNos);
    }
}
