/*
 * Groups the lookups and writes that the invoice windows need for customer groups, invoice parties
 * and customer cards. Groups and parties are read, saved and deleted by ProductRef2 id, and
 * parties can also be found by name, by number or by card; reads and writes of groups and parties
 * throw ReceiptException2. Separate flags report whether group or party editing is locked, whether
 * party editing is also locked globally, and whether card support and a card service are enabled,
 * available or configured. The remaining methods list card numbers and records, discount
 * definitions by id, card types, external parties and party details.
 */
package unnamed;

import java.util.ArrayList;
import pl.com.galnolix.pos72db.PartyDetail;

// Customer groups, invoice parties and customer cards for the invoice windows (ProductDataAdapter).
public interface InvoicePartySource {

    void deleteCustomerGroup(ProductRef2 prodId) throws ReceiptException2;

    CustomerGroupList getCustomerGroups();

    boolean isCustomerGroupEditLocked();

    CustomerGroup getCustomerGroup(ProductRef2 prodId) throws ReceiptException2;

    void saveInvoiceParty(InvoiceParty invoiceParty) throws ReceiptException2;

    void saveCustomerGroup(CustomerGroup productInfo) throws ReceiptException2;

    void deleteInvoiceParty(ProductRef2 prodId) throws ReceiptException2;

    InvoicePartyList getInvoiceParties();

    boolean isInvoicePartyEditLocked();

    boolean isPrintoutAvailable();

    boolean isInvoicePartyEditLockedGlobally();

    InvoiceParty getInvoiceParty(ProductRef2 prodId) throws ReceiptException2;

    InvoiceParty createInvoiceParty(InvoicePartyData cardData) throws ReceiptException2;

    InvoiceParty[] findInvoicePartiesByName(String btName) throws ReceiptException2;

    InvoiceParty[] searchInvoiceParties(String btName) throws ReceiptException2;

    InvoiceParty findInvoicePartyByNumber(String personalNumber) throws ReceiptException2;

    boolean isCardSupportEnabled();

    boolean cardExists(String cardNum);

    boolean isCardServiceEnabled();

    boolean isCardServiceAvailable();

    boolean isCardServiceConfigured();

    boolean isCardValidBetween(String code, DatePeriod beginDate, DatePeriod endDate);

    DatePeriod getCardDate(String code);

    ProductRef2 findInvoicePartyIdByCard(String code);

    InvoiceParty fetchInvoiceParty(ProductRef2 prodId) throws ReceiptException2;

    int getCardStatus(String btName);

    ProductRef2 assignCard(ProductRef2 prodId, String trackCode);

    String[] getCardNumbers() throws StorageException;

    RecordList getCardRecords() throws Exception;

    DiscountDefinition[] getDiscounts(int[] ids);

    CardType[] getCardTypes();

    ArrayList<ExternalParty> getExternalParties();

    ArrayList<PartyDetail> getPartyDetails();
}
