/*
 * Drives customer selection for a sale whose customer is the document's buyer, reading and
 * replacing it on the invoice's saleDocument. After a buyer change it clears the invoice's two
 * cached name lists, dokument and platnosc, which SettingsAdapter recreates on its next request.
 * Most paths then preselect the first entry of each non-empty name list. A customer can come from
 * a receipt number, a customer number, a list position or an id. An existing, non-new document
 * keeps its buyer unless the choice differs.
 */
package unnamed;

import java.util.logging.Level;

class NormalSaleController extends SaleControllerBase {

    /**
     * Only the buyer-related parts of its saleDocument are touched here, plus the dokument and
     * platnosc caches.
     */
    final VatInvoiceDocument invoice;
    
    NormalSaleController(VatInvoiceDocument invoice, ItemLine itemLine, CustomerRecordFactory records) {
        super(itemLine, records.getContext(), invoice.saleSettings);
        this.invoice = invoice;
    }

    @Override
    public String getCustomerName() {
        // With no buyer the name is empty, the id null and the number 0.
        if (invoice.saleDocument.getBuyer() != null) {
            return invoice.saleDocument.getBuyer().getName();
        }
        return "";
    }

    @Override
    public ProductRef2 getCustomerId() {
        if (invoice.saleDocument.getBuyer() != null) {
            return invoice.saleDocument.getBuyer().getId();
        }
        return null;
    }

    @Override
    public InvoiceParty getCustomer() {
        return invoice.saleDocument.getBuyer();
    }

    @Override
    public CustomerRecord getCustomerRecord() {
        return invoice.saleDocument.getBuyerRecord();
    }

    @Override
    public int getCustomerNumber() {
        if (invoice.saleDocument.getBuyer() != null) {
            return invoice.saleDocument.getBuyer().getNumber();
        }
        return 0;
    }

    @Override
    public boolean isCustomerEmpty() {
        if (invoice.saleDocument.getBuyer() == null) {
            return true;
        }
        return false;
    }

    @Override
    public void applyCustomerByReceipt(String receiptNr, ReceiptSaleData recordReceiptSaleData, boolean confirmOverwrite) throws InterruptedOperationException, ReceiptException2  {
        try {
            
            InvoiceParty customer = resolveCustomerByReceipt(receiptNr, recordReceiptSaleData);

            // A null from the resolver leaves the buyer and the name lists as they were.
            if (customer == null) {
                return;
            }

            // The buyer is set before the caches are dropped, so lists rebuilt afterwards read the
            // new buyer's names.
            invoice.saleDocument.setBuyer(customer);

            // wyzeruj listę samopodpowiadajki nazw
            invoice.dokument = null;
            invoice.platnosc = null;

            // Unlike the other selection paths, the receipt number is typed into the primary list
            // through enterText instead of picking its first entry; the secondary list still gets
            // entry 0. Each step is skipped when its list is empty.
            if (getPrimaryNames().getItems().getCount() > 0) {
                getPrimaryNames().enterText(receiptNr);
            }
            if (getSecondaryNames().getItems().getCount() > 0) {
                getSecondaryNames().selectItem(0);
            }
            
        } catch (ReceiptException2 ex) {

            // Logged at INFO and rethrown unchanged.
            AppContext2.getLogger().log(Level.INFO, ex.getMessage(), ex);
            throw ex;

        }
    }

    @Override
    public void applyCustomerByNumber(String receiptNr, ReceiptSaleData recordReceiptSaleData, boolean confirmOverwrite) throws ReceiptException2 {
        
        try {
            
            InvoiceParty customer = resolveCustomerByNumber(receiptNr, recordReceiptSaleData);

            if (customer == null) {
                return;
            }

            // Unlike the recipient controller, no tax-payer check is made before setting the
            // buyer. The name lists are cleared but no entry is preselected.
            invoice.saleDocument.setBuyer(customer);

            // wyzeruj listę samopodpowiadajki nazw
            invoice.dokument = null;
            invoice.platnosc = null;

        } catch (ReceiptException2 ex) {
            AppContext2.getLogger().log(Level.INFO, ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            // Any other exception is logged and wrapped in a ReceiptException2 that carries only
            // its message.
            AppContext2.getLogger().log(Level.INFO, ex.getMessage(), ex);
            throw new ReceiptException2(ex.getMessage());
        }
        
    }


    @Override
    public void selectCustomerAt(int rabatKod) {

        try {

            // rabatKod is used as a position in the customer list.
            ProductRef2 itemRef = getCustomerList().getId(rabatKod);

            // zmiana kontrahenta ?
            if (invoice.saleDocument.getEditedDocument() != null
                    && !invoice.saleDocument.getEditedDocument().isNew()) {

                // For an existing document, the buyer is replaced only when the list entry differs
                // in id, name, address, city, postal code, tax id, phone or email; the first
                // mismatch ends the checks. The current buyer must be non-null, because its fields
                // are read without a check.
                int changed = 0;
                InvoiceParty currentCustomer = invoice.saleDocument.getBuyer();

                if (currentCustomer.getId().compareTo(itemRef) != 0) {
                    changed = 1;
                } else if (!currentCustomer.getName().equals(getCustomerList().getName(rabatKod))) {
                    changed = 1;
                } else if (!currentCustomer.getAddress().equals(getCustomerList().getAddress(rabatKod))) {
                    changed = 1;
                } else if (!currentCustomer.getCity().equals(getCustomerList().getCity(rabatKod))) {
                    changed = 1;
                } else if (!currentCustomer.getPostalCode().equals(getCustomerList().getPostalCode(rabatKod))) {
                    changed = 1;
                } else if (!currentCustomer.getTaxId().equals(getCustomerList().getTaxId(rabatKod))) {
                    changed = 1;
                } else if (!currentCustomer.getPhone().equals(getCustomerList().getPhone(rabatKod))) {
                    changed = 1;
                } else if (!currentCustomer.getEmail().equals(getCustomerList().getEmail(rabatKod))) {
                    changed = 1;
                }

                if (changed != 0) {

                    invoice.saleDocument.setBuyer(customers.findById(itemRef));

                    // wyzeruj listę samopodpowiadajki nazw
                    invoice.dokument = null;
                    invoice.platnosc = null;

                    // Preselecting entry 0 of each non-empty list gives the new buyer default
                    // print names.
                    if (getPrimaryNames().getItems().getCount() > 0) {
                        getPrimaryNames().selectItem(0);
                    }
                    if (getSecondaryNames().getItems().getCount() > 0) {
                        getSecondaryNames().selectItem(0);
                    }

                }

            } else {

                // New documents, or no edited document at all, always take the selected customer
                // and reset the name lists.
                invoice.saleDocument.setBuyer(customers.findById(itemRef));

                // wyzeruj listę samopodpowiadajki nazw
                invoice.dokument = null;
                invoice.platnosc = null;

                if (getPrimaryNames().getItems().getCount() > 0) {
                    getPrimaryNames().selectItem(0);
                }
                if (getSecondaryNames().getItems().getCount() > 0) {
                    getSecondaryNames().selectItem(0);
                }

            }

        } catch (ReceiptException2 ex) {
            // Lookup and state errors are only logged; the caller is not told.
            AppContext2.getLogger().log(Level.INFO, "", ex);
        } catch (ReceiptStateException ex) {
            AppContext2.getLogger().log(Level.INFO, "", ex);
        }

    }

    @Override
    public void filterCustomers(String isbn) {
    }

    @Override
    public ItemNames getPrimaryNames() {
        // Primary names come from the invoice's payment builder and secondary names from its
        // document builder.
        return invoice.getPaymentBuilder();
    }

    @Override
    public ItemNames getSecondaryNames() {
        return invoice.getDocumentBuilder();
    }

    @Override
    public void setCustomerId(ProductRef2 customer, ProductRef2 item, boolean edit) {

        try {

            // For an existing document only the id is compared, so a changed name or address alone
            // does not reload the buyer.
            if (invoice.saleDocument.getEditedDocument() != null
                    && !invoice.saleDocument.getEditedDocument().isNew()) {

                // zmiana kontrahenta ?
                if (invoice.saleDocument.getBuyer().getId().compareTo(customer) != 0) {

                    invoice.saleDocument.setBuyer(customers.findById(customer));

                    // wyzeruj listę samopodpowiadajki nazw
                    invoice.dokument = null;
                    invoice.platnosc = null;

                    if (getPrimaryNames().getItems().getCount() > 0) {
                        getPrimaryNames().selectItem(0);
                    }
                    if (getSecondaryNames().getItems().getCount() > 0) {
                        getSecondaryNames().selectItem(0);
                    }
                }

            } else {

                invoice.saleDocument.setBuyer(customers.findById(customer));

                // wyzeruj listę samopodpowiadajki nazw
                invoice.dokument = null;
                invoice.platnosc = null;

                if (getPrimaryNames().getItems().getCount() > 0) {
                    getPrimaryNames().selectItem(0);
                }
                if (getSecondaryNames().getItems().getCount() > 0) {
                    getSecondaryNames().selectItem(0);
                }

            }
        } catch (ReceiptException2 ex) {
            // Lookup failures are only logged at INFO.
            AppContext2.getLogger().log(Level.INFO, "", ex);
        }

    }
    
}
