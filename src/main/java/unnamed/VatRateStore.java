/*
 * Reads, writes and deletes VAT rates by identifier or by external id, with a listener and an
 * iterator. The methods that touch storage declare checked exceptions.
 */
package unnamed;

// Store of the VatRate records (VatRateRepository).
public interface VatRateStore {

    void setListener(Callback listener);

    TaxRates getVatRate(ProductRef2 id) throws ProductLookupException;

    DataRecord getVatRateByExternalId(String id) throws StorageException;

    void saveVatRate(TaxRates vatRate) throws StorageException;

    void deleteVatRate(ProductRef2 vatRateID) throws StorageException;

    boolean isEditable();

    CashierChangeListener iterator();

    boolean isReadOnly();
}
