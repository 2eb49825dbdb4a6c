/*
 * Declares both StorageException and ProductLookupException, so a caller has to handle storage
 * failures and lookup failures separately.
 */
package unnamed;

// The stored record of a product (name, barcodes BarCodeTab ...), as a document editor reads it.
public interface ProductStore {

    DataRecord getProduct(ProductRef2 product) throws StorageException, ProductLookupException;
}
