/*
 * Both reads declare StorageException, so every caller must handle a storage failure.
 */
package unnamed;

// The shop's own data in the back-office database.
public interface ShopData {

    CompanyRecord getCompanyRecord() throws StorageException;

    // a stored cash document (pay-in) read back for a new save
    CashDocument getCashDocument(ProductRef2 id) throws StorageException;
}
