/*
 * Read access to the back office: receipts by id with an optional progress callback, plus shop
 * data, system parameters and customers; only getReceipt declares StorageException.
 */
package unnamed;

// The back-office database of the shop: stored documents, shop data, system parameters and customers.
public interface StoreDatabase {

    // a stored document (receipt, package rotation) with its lines; progress: null for none
    DataRecord getReceipt(ProductRef2 id, Callback progress) throws StorageException;

    ShopData getShopData();

    // the system options (section "_pcm")
    Config getParameters();

    ItemLine getCustomers();
}
