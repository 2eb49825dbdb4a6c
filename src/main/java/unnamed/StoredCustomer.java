/*
 * Read-only InvoiceParty over one customer DataRecord: id, name and tax id come from the record's
 * columns, and every other member, including the mutators and copy, throws
 * UnsupportedOperationException. Nothing here ever writes to the record.
 */
package unnamed;

import java.util.Set;
import pl.com.galnolix.pos72db.CustomerCard;

// A customer read by id (CustomerRepository) as an invoice party: its id, name and tax id (Nip on the POS
// database, TaxId on the pcm72 database), what a refund invoice stores and prints of its buyer and payer.
class StoredCustomer implements InvoiceParty {

    /**
     * Kept as passed in, and read again by each getter call.
     */
    private final DataRecord record;

    StoredCustomer(DataRecord record) {
        this.record = record;
    }

    @Override
    public ProductRef2 getId() {
        return record.getRef("CustomerId");
    }

    @Override
    public String getName() {
        return record.getString("Name");
    }

    @Override
    public String getTaxId() {
        // The presence of the field, not of a value, picks the column: a record with a Nip field
        // reads Nip even when it is null, and only a record lacking that field falls back to
        // TaxId.
        return record.getString(record.hasField("Nip") ? "Nip" : "TaxId");
    }

    @Override
    public ProductRef2 getSourceId() {
        // From here on each member fails fast instead of returning a default, so a caller never
        // takes missing data for a real empty value.
        throw notKept();
    }

    @Override
    public ProductRef2 getAccountId() {
        throw notKept();
    }

    @Override
    public int getNumber() {
        throw notKept();
    }

    @Override
    public int getNumericId() {
        throw notKept();
    }

    @Override
    public String getCode() {
        throw notKept();
    }

    @Override
    public String getAddress() {
        throw notKept();
    }

    @Override
    public String getCity() {
        throw notKept();
    }

    @Override
    public String getPostalCode() {
        throw notKept();
    }

    @Override
    public String getCountry() {
        throw notKept();
    }

    @Override
    public String getPhone() {
        throw notKept();
    }

    @Override
    public String getEmail() {
        throw notKept();
    }

    @Override
    public Amount getDiscount() {
        throw notKept();
    }

    @Override
    public int getPriceLevel() {
        throw notKept();
    }

    @Override
    public int getPriceGroup() {
        throw notKept();
    }

    @Override
    public Set<Printer> getTags() {
        throw notKept();
    }

    @Override
    public int getCardCount() {
        throw notKept();
    }

    @Override
    public CustomerCard getCard(int index) {
        throw notKept();
    }

    @Override
    public boolean isActive() {
        throw notKept();
    }

    @Override
    public boolean isDeleted() {
        throw notKept();
    }

    @Override
    public boolean isRecipient() {
        throw notKept();
    }

    @Override
    public boolean isRegularCustomer() {
        throw notKept();
    }

    @Override
    public boolean isTaxPayer() {
        throw notKept();
    }

    @Override
    public boolean isRelatedEntity() {
        throw notKept();
    }

    @Override
    public Boolean isPerson() {
        throw notKept();
    }

    @Override
    public int getItemNameCount() throws ReceiptException2 {
        throw notKept();
    }

    @Override
    public String getItemName(int index) throws ReceiptException2 {
        throw notKept();
    }

    @Override
    public void addItemName(String name) {
        throw notKept();
    }

    @Override
    public int getPriceNameCount() throws ReceiptException2 {
        throw notKept();
    }

    @Override
    public String getPriceName(int index) throws ReceiptException2 {
        throw notKept();
    }

    @Override
    public ItemPriceTable getPriceTable(int index) throws ReceiptException2 {
        throw notKept();
    }

    @Override
    public void addPriceName(String name) {
        throw notKept();
    }

    @Override
    public void addPriceEntry(String name, ItemPriceTable entry) {
        throw notKept();
    }

    @Override
    public InvoiceParty copy(boolean deep) {
        // Copying is refused as well, so a caller that needs an independent party has to build one
        // from the id, name and tax id.
        throw notKept();
    }

    private static UnsupportedOperationException notKept() {
        // The Polish message says that a customer read by id holds only its id, name and tax id
        // here, matching the three supported getters.
        return new UnsupportedOperationException("Z kontrahenta odczytanego po identyfikatorze jest tu tylko identyfikator, nazwa i NIP");
    }
}
