/*
 * Serves customer groups, invoice parties and card data from a DataService through
 * InvoicePartySource. Writes and lookups forward to the service and rewrap its checked exceptions
 * as ReceiptException2, keeping the message and cause. Edit-lock checks combine the service's flag
 * with the global AppSettings flag, so either one locks. Card operations fetch the service's card
 * service on every call. Two card getters recover from errors by returning empty arrays, and the
 * external-party and party-detail lists are always new and empty.
 */
package unnamed;

import java.util.ArrayList;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.Modules;
import pl.com.galnolix.pos72db.PartyDetail;

class ProductDataAdapter implements InvoicePartySource {

    private DataService service = null;

    @Override
    public void deleteCustomerGroup(final ProductRef2 prodId) throws ReceiptException2 {
        try {
            service.deleteCustomerGroup(prodId);
        } catch (ServiceException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the service's list as given and declares no checked exception.
     */
    @Override
    public CustomerGroupList getCustomerGroups() {
        return service.getCustomerGroups();
    }

    /**
     * True when the service or the application setting reports a lock; for example, service false
     * and setting true gives true. The setting can only add a lock, never clear one.
     */
    @Override
    public boolean isCustomerGroupEditLocked() {
        boolean res = service.isCustomerGroupEditLocked();
        if (AppSettings.getInstance().isCustomerGroupEditLocked()) {
            res = true;
        }

        return res;
    }

    @Override
    public CustomerGroup getCustomerGroup(final ProductRef2 prodId) throws ReceiptException2 {
        try {
            return service.getCustomerGroup(prodId);
        } catch (ProductLookupException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public void saveInvoiceParty(InvoiceParty invoiceParty) throws ReceiptException2 {
        try {
            service.saveInvoiceParty(invoiceParty);
        } catch (ServiceException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public void saveCustomerGroup(CustomerGroup productInfo) throws ReceiptException2 {
        try {
            service.saveCustomerGroup(productInfo);
        } catch (ServiceException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public void deleteInvoiceParty(final ProductRef2 prodId) throws ReceiptException2 {
        try {
            service.deleteInvoiceParty(prodId);
        } catch (ServiceException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public InvoicePartyList getInvoiceParties() {
        return service.getInvoiceParties();
    }

    /**
     * canEdit holds the lock result, following the same rule as customer groups: true when either
     * the service flag or the AppSettings flag is set.
     */
    @Override
    public boolean isInvoicePartyEditLocked() {
        boolean canEdit = service.isInvoicePartyEditLocked();
        if (AppSettings.getInstance().isInvoicePartyEditLocked()) {
            canEdit = true;
        }

        return canEdit;
    }

    /**
     * True only when the Settings status for the PRINTOUT module is AVAILABLE; any other status,
     * including null, gives false.
     */
    @Override
    public boolean isPrintoutAvailable() {
        final PrintoutPrintStatus status = Settings.getInstance().getStatus(Modules.PRINTOUT);
        if (status == PrintoutPrintStatus.AVAILABLE) {
            return true;
        }

        return false;
    }

    /**
     * Reads only the application setting and ignores the service's flag, unlike
     * isInvoicePartyEditLocked.
     */
    @Override
    public boolean isInvoicePartyEditLockedGlobally() {
        return AppSettings.getInstance().isInvoicePartyEditLocked();
    }

    /**
     * Service and lookup failures both become ReceiptException2 carrying the original message.
     */
    @Override
    public InvoiceParty getInvoiceParty(final ProductRef2 prodId) throws ReceiptException2 {
        try {
            return service.getInvoiceParty(prodId);
        } catch (ServiceException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        } catch (ProductLookupException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public InvoiceParty createInvoiceParty(final InvoicePartyData cardData) throws ReceiptException2 {
        try {
            return service.createInvoiceParty(cardData, true);
        } catch (ServiceException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public InvoiceParty[] findInvoicePartiesByName(final String btName) throws ReceiptException2 {
        try {
            return service.findInvoicePartiesByName(btName);
        } catch (ServiceException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public InvoiceParty[] searchInvoiceParties(final String btName) throws ReceiptException2 {
        try {
            return service.searchInvoiceParties(btName);
        } catch (ServiceException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public InvoiceParty findInvoicePartyByNumber(final String personalNumber) throws ReceiptException2 {
        try {
            return service.findInvoicePartyByNumber(personalNumber);
        } catch (ServiceException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isCardSupportEnabled() {
        return service.isCardSupportEnabled();
    }

    @Override
    public boolean cardExists(final String cardNum) {
        return service.cardExists(cardNum, true);
    }

    ProductDataAdapter(DataService service) {
        this.service = service;
    }

    /**
     * Each card method asks the DataService for its card service at call time instead of caching
     * it.
     */
    @Override
    public boolean isCardServiceEnabled() {
        return service.getCardService().isCardServiceEnabled();
    }

    @Override
    public boolean isCardServiceAvailable() {
        return service.getCardService().isCardServiceAvailable();
    }

    @Override
    public boolean isCardServiceConfigured() {
        return service.getCardService().isCardServiceConfigured();
    }

    @Override
    public boolean isCardValidBetween(String code, DatePeriod beginDate, DatePeriod endDate) {
        return service.getCardService().isCardValidBetween(code, beginDate, endDate);
    }

    @Override
    public DatePeriod getCardDate(String code) {
        return service.getCardService().getCardDate(code);
    }

    @Override
    public ProductRef2 findInvoicePartyIdByCard(String code) {
        return service.getCardService().findInvoicePartyIdByCard(code);
    }

    /**
     * StorageException is wrapped here, whereas getCardNumbers and getCardRecords pass their
     * exceptions straight to the caller.
     */
    @Override
    public InvoiceParty fetchInvoiceParty(final ProductRef2 prodId) throws ReceiptException2 {
        try {
            return service.getCardService().fetchInvoiceParty(prodId);
        } catch (StorageException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public int getCardStatus(final String btName) {
        return service.getCardService().getCardStatus(btName);
    }

    @Override
    public ProductRef2 assignCard(final ProductRef2 prodId, final String trackCode) {
        return service.getCardService().assignCard(prodId, trackCode);
    }

    @Override
    public String[] getCardNumbers() throws StorageException {
        return service.getCardService().getCardNumbers();
    }

    @Override
    public RecordList getCardRecords() throws Exception {
        return service.getCardService().getCardRecords();
    }

    /**
     * A ReceiptException2 from the card service is printed and replaced by an empty array, so the
     * caller cannot tell a failure from having no discounts.
     */
    @Override
    public DiscountDefinition[] getDiscounts(int[] ids) {
        try {
            return service.getCardService().getDiscounts(ids);
        } catch (ReceiptException2 ex) {
            ex.printStackTrace();
            return new DiscountDefinition[0];
        }
    }

    /**
     * Same recovery as getDiscounts: a failure prints the trace and returns an empty CardType
     * array.
     */
    @Override
    public CardType[] getCardTypes() {
        try {
            return service.getCardService().getCardTypes();
        } catch (ReceiptException2 ex) {
         ex.printStackTrace();
         return new CardType[0];
        }
    }

    /**
     * Returns a new empty list on each call without reading the service.
     */
    @Override
    public ArrayList<ExternalParty> getExternalParties() {
        return new ArrayList<>();
    }

    /**
     * As with getExternalParties, a new empty list every time.
     */
    @Override
    public ArrayList<PartyDetail> getPartyDetails() {
        return new ArrayList<>();
    }

}
