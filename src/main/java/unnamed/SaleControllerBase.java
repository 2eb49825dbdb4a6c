/*
 * Resolves an invoice party from a NIP or a licence plate through the customer source, asking the
 * cashier through the sale data only when several parties match. It also exposes each picker row's
 * customer fields, looking the row's id up again on every read. The two lookups share choose and
 * differ only when several match and none is picked: the NIP path returns null, while the plate
 * path throws. Concrete pickers supply the rest of SaleController.
 */
package unnamed;

/**
 * The invoice party picker over the customers and the picker's rows: the lookups by NIP and by
 * licence plate (several found: the cashier chooses) and the customer of each row.
 */
abstract class SaleControllerBase implements SaleController {

    protected final ItemLine customers;
    protected final ItemContext rows;
    /**
     * Made once per picker; it reads through the outer customers and rows, so it always sees their
     * current contents.
     */
    private final CustomerList customerList = new CustomerList();

    // settings: the invoice's sale settings (not read by the picker)
    SaleControllerBase(ItemLine customers, ItemContext rows, SaleSettings settings) {
        this.customers = customers;
        this.rows = rows;
    }

    CustomerList getCustomerList() {
        return customerList;
    }

    // null when no party has that NIP or the cashier chose none
    InvoiceParty resolveCustomerByNumber(String nip, ReceiptSaleData saleData) throws ReceiptException2 {
        return choose(customers.findByNip(nip), CustomerSearchType.NIP, nip, saleData);
    }

    // null when no party has that plate; the cashier choosing none of several interrupts
    InvoiceParty resolveCustomerByReceipt(String plate, ReceiptSaleData saleData) throws InterruptedOperationException, ReceiptException2 {
        InvoiceParty[] parties = customers.findByLicensePlate(plate);
        InvoiceParty party = choose(parties, CustomerSearchType.LICENSE_PLATE, plate, saleData);
        // No match returns null quietly; several matches with no usable pick throw, e.g. two
        // parties found for a plate and the cashier picks none.
        if (party == null && parties != null && parties.length > 1) {
            throw new InterruptedOperationException("Nie wybrano kontrahenta");
        }
        return party;
    }

    /**
     * saleData is used only when two or more parties match, so with none or one it may be null.
     */
    private InvoiceParty choose(InvoiceParty[] parties, CustomerSearchType type, String text, ReceiptSaleData saleData) {
        if (parties == null || parties.length == 0) {
            return null;
        }
        if (parties.length == 1) {
            return parties[0];
        }
        CustomerSelection selection = saleData.selectCustomer(type, parties, text, false);
        if (selection == null || selection.getPartyId() == null) {
            return null;
        }
        // The pick counts only if its id equals one of the offered parties by compareTo; an id not
        // among them gives null.
        for (InvoiceParty party : parties) {
            if (party.getId().compareTo(selection.getPartyId()) == 0) {
                return party;
            }
        }
        return null;
    }

    // The picker's rows: row i shows the customer rows.getCustomerId(i).
    final class CustomerList {

        ProductRef2 getId(int row) throws ReceiptStateException {
            return rows.getCustomerId(row);
        }

        /**
         * Every getter below reads the row's id and looks the party up again, so reading seven
         * fields of one row makes seven lookups.
         */
        private InvoiceParty party(int row) throws ReceiptStateException, ReceiptException2 {
            return customers.findById(getId(row));
        }

        String getName(int row) throws ReceiptStateException, ReceiptException2 {
            return party(row).getName();
        }

        String getAddress(int row) throws ReceiptStateException, ReceiptException2 {
            return party(row).getAddress();
        }

        String getCity(int row) throws ReceiptStateException, ReceiptException2 {
            return party(row).getCity();
        }

        String getPostalCode(int row) throws ReceiptStateException, ReceiptException2 {
            return party(row).getPostalCode();
        }

        String getTaxId(int row) throws ReceiptStateException, ReceiptException2 {
            return party(row).getTaxId();
        }

        String getPhone(int row) throws ReceiptStateException, ReceiptException2 {
            return party(row).getPhone();
        }

        String getEmail(int row) throws ReceiptStateException, ReceiptException2 {
            return party(row).getEmail();
        }
    }
}
