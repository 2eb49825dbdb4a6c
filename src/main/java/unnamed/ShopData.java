package unnamed;

// The shop's own data in the back-office database.
public interface ShopData {

    CompanyRecord getCompanyRecord() throws StorageException;
}
