/*
 * Registered for PRODUCT_STOCK data: each load, synchronous or not, passes the records straight to
 * the owner's cache.
 */
package unnamed;

// Hands the product stock records the engine loads to the manager's cache (rows with a barcode or article are indexed).
class StockCacheListener implements DataListener2 {

    final ProductManager owner;

    StockCacheListener(ProductManager owner) {
        this.owner = owner;
    }

    @Override
    public DataType getType() {
        return DataType.PRODUCT_STOCK;
    }

    @Override
    public void load(RecordCursor records, boolean synchronous) {
        owner.cache.load(records);
    }
}
