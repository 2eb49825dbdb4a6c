/*
 * Asks the owner's storage for the product records matching one serial number and returns them as
 * the task's result.
 */
package unnamed;

// Reads the products with one serial number (ProductManager.findProductsBySerial).
class FindProductsBySerialTask extends ProductManagerTask<DataRecord[]> {
    private final String serialNo;

    FindProductsBySerialTask(ProductManager owner, String serialNo, Callback done) {
        super(owner, done);
        this.serialNo = serialNo;
    }

    @Override
    DataRecord[] call() throws Exception {
        return owner.storage.readProductIdBySerialNumber(serialNo);
    }
}
