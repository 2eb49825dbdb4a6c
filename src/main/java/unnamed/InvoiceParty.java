/*
 * Describes a customer as seen by sales and invoices: ids, contact and tax data, discount, price
 * level and group, tags, customer cards, status flags, and the buyer's own item and price names.
 * Implementations supply every method except two defaults: getNip, which forwards to getTaxId, and
 * getVatPayerStatus, which stays null unless overridden. Name lists are read by count and index
 * and can fail with ReceiptException2, while the methods that add names declare no exception.
 */
package unnamed;

import java.util.Set;
import pl.com.galnolix.pos72db.CustomerCard;

// A customer as a party of a sale or invoice (buyer, recipient, payer).
public interface InvoiceParty {

    ProductRef2 getId();

    // The id of the party in its source system.
    ProductRef2 getSourceId();

    ProductRef2 getAccountId();

    int getNumber();

    // The party's database id as a number (0 when it has none).
    int getNumericId();

    String getCode();

    String getName();

    String getAddress();

    String getCity();

    String getPostalCode();

    String getCountry();

    String getPhone();

    String getEmail();

    String getTaxId();

    Amount getDiscount();

    int getPriceLevel();

    int getPriceGroup();

    Set<Printer> getTags();

    int getCardCount();

    CustomerCard getCard(int index);

    boolean isActive();

    boolean isDeleted();

    boolean isRecipient();

    boolean isRegularCustomer();

    boolean isTaxPayer();

    // a party related to the seller (PlatnikPodmiotPowiazany of a VAT invoice)
    boolean isRelatedEntity();

    // a private person rather than a company; null when the record does not say
    Boolean isPerson();

    // The buyer's own names for invoice items and for prices (printed instead of the product
    // names); ReceiptException2 when they cannot be read.
    int getItemNameCount() throws ReceiptException2;

    String getItemName(int index) throws ReceiptException2;

    void addItemName(String name);

    int getPriceNameCount() throws ReceiptException2;

    String getPriceName(int index) throws ReceiptException2;

    // the entry kept with price name index (null for a name added without one)
    ItemPriceTable getPriceTable(int index) throws ReceiptException2;

    void addPriceName(String name);

    /**
     * Unlike addPriceName, this stores a table entry with the name, and getPriceTable later
     * returns that entry for the name's index.
     */
    void addPriceEntry(String name, ItemPriceTable entry);

    // one-line alias of getTaxId for InvoiceEditorImpl
    default String getNip() {
        return getTaxId();
    }

    InvoiceParty copy(boolean deep);

    // the party's status in the register of VAT payers; null when it was never checked
    default VatPayerStatus getVatPayerStatus() {
        return null;
    }
}
