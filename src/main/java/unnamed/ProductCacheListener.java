/*
 * Registered for DataType.PRODUCT, it passes every cursor to the owner's cache whatever the
 * synchronous flag says, and the cache closes the cursor.
 */
package unnamed;

// Hands the product records the engine loads to the manager's cache.
class ProductCacheListener implements DataListener2 {

    final ProductManager owner;

    ProductCacheListener(ProductManager owner) {
        this.owner = owner;
    }

    @Override
    public DataType getType() {
        return DataType.PRODUCT;
    }

    @Override
    public void load(RecordCursor records, boolean synchronous) {
        owner.cache.load(records);
    }
}
