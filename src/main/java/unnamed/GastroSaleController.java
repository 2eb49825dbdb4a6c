/*
 * Drives customer selection for a sale whose customer is stored as the document's recipient,
 * reading and replacing it on the invoice's saleDocument. A customer can come from a receipt
 * number, a customer number, a position in the customer list, or an id. The resolve helpers, the
 * customer list and the customers lookup are inherited from SaleControllerBase. While an existing,
 * non-new document is edited, the recipient is replaced only when the chosen customer differs. The
 * two name lists are the invoice's payment and document builders.
 */
package unnamed;

import java.util.logging.Level;

class GastroSaleController extends SaleControllerBase {

    /**
     * Shared with the invoice's other helpers; every read and write of the recipient goes through
     * its saleDocument.
     */
    final VatInvoiceDocument invoice;
    
    GastroSaleController(VatInvoiceDocument invoice, ItemLine itemLine, CustomerRecordFactory records) {
        super(itemLine, records.getContext(), invoice.saleSettings);
        this.invoice = invoice;
    }

    @Override
    public String getCustomerName() {
        // With no recipient the name is empty, the id null and the number 0, so callers may ask
        // before any customer is set.
        if (invoice.saleDocument.getRecipient() != null) {
            return invoice.saleDocument.getRecipient().getName();
        }
        return "";
    }

    @Override
    public ProductRef2 getCustomerId() {
        if (invoice.saleDocument.getRecipient() != null) {
            return invoice.saleDocument.getRecipient().getId();
        }
        return null;
    }

    @Override
    public InvoiceParty getCustomer() {
        return invoice.saleDocument.getRecipient();
    }

    @Override
    public CustomerRecord getCustomerRecord() {
        return invoice.saleDocument.getRecipientRecord();
    }

    @Override
    public int getCustomerNumber() {
        if (invoice.saleDocument.getRecipient() != null) {
            return invoice.saleDocument.getRecipient().getNumber();
        }
        return 0;
    }

    @Override
    public boolean isCustomerEmpty() {
        if (invoice.saleDocument.getRecipient() == null) {
            return true;
        }
        return false;
    }

    @Override
    public void applyCustomerByReceipt(String receiptNr, ReceiptSaleData recordReceiptSaleData, boolean confirmOverwrite) throws InterruptedOperationException, ReceiptException2 {
        
        try {
            
            InvoiceParty customer = resolveCustomerByReceipt(receiptNr, recordReceiptSaleData);
            
            // A null from the resolver leaves the current recipient as it is.
            if (customer == null) {
                return;
            }
            
            invoice.saleDocument.setRecipient(customer);

        } catch (ReceiptException2 ex) {
            // Logged at INFO and rethrown unchanged so the caller still handles the error.
            AppContext2.getLogger().log(Level.INFO, ex.getMessage(), ex);
            throw ex;
        }

    }

    @Override
    public void applyCustomerByNumber(String customerNr, ReceiptSaleData recordReceiptSaleData, boolean confirmOverwrite) throws ReceiptException2 {
        
        try {
            
            InvoiceParty customer = resolveCustomerByNumber(customerNr, recordReceiptSaleData);
            
            if (customer == null) {
                return;
            }
            
            // Only tax payers may become the recipient on this path. Others are rejected with
            // CUSTOMER_IS_NOT_TAX_PAYER, which the first catch below logs and rethrows.
            if (!customer.isTaxPayer()) {
                throw new ReceiptException2(ReceiptError.CUSTOMER_IS_NOT_TAX_PAYER);
            }
            
            invoice.saleDocument.setRecipient(customer);
            return;
            
        } catch (ReceiptException2 ex) {
            AppContext2.getLogger().log(Level.INFO, ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            AppContext2.getLogger().log(Level.INFO, ex.getMessage(), ex);
            throw new ReceiptException2(ex.getMessage());
        }

    }


    @Override
    public void selectCustomerAt(int customerNr) {

        try {

            // Maps the list position to the customer's id before any comparison.
            ProductRef2 itemRef = getCustomerList().getId(customerNr);

            // zmiana kontrahenta ?
            if (invoice.saleDocument.getEditedDocument() != null
                    && !invoice.saleDocument.getEditedDocument().isNew()) {

                // For an existing document, the chosen customer replaces the recipient only if the
                // list entry differs in id, name, address, city, postal code, tax id, phone or
                // email. The chain stops at the first difference. This keeps an unchanged
                // recipient from being reloaded. The current recipient must be non-null here,
                // because its fields are read without a check.
                int changed = 0;
                InvoiceParty currentCustomer = invoice.saleDocument.getRecipient();

                if (currentCustomer.getId().compareTo(itemRef) != 0) {
                    changed = 1;
                } else if (!currentCustomer.getName().equals(getCustomerList().getName(customerNr))) {
                    changed = 1;
                } else if (!currentCustomer.getAddress().equals(getCustomerList().getAddress(customerNr))) {
                    changed = 1;
                } else if (!currentCustomer.getCity().equals(getCustomerList().getCity(customerNr))) {
                    changed = 1;
                } else if (!currentCustomer.getPostalCode().equals(getCustomerList().getPostalCode(customerNr))) {
                    changed = 1;
                } else if (!currentCustomer.getTaxId().equals(getCustomerList().getTaxId(customerNr))) {
                    changed = 1;
                } else if (!currentCustomer.getPhone().equals(getCustomerList().getPhone(customerNr))) {
                    changed = 1;
                } else if (!currentCustomer.getEmail().equals(getCustomerList().getEmail(customerNr))) {
                    changed = 1;
                }

                if (changed != 0) {
                    // Loads the full customer by id rather than copying the list entry's fields.
                    invoice.saleDocument.setRecipient(customers.findById(itemRef));
                }

            } else {
                // New documents, or no edited document at all, always take the selected customer.
                invoice.saleDocument.setRecipient(customers.findById(itemRef));
            }

        } catch (ReceiptException2 ex) {
            // Lookup and state errors are only logged at INFO; the caller is not told.
            AppContext2.getLogger().log(Level.INFO, "", ex);
        } catch (ReceiptStateException ex) {
            AppContext2.getLogger().log(Level.INFO, "", ex);
        }

    }

    /**
     * Has no effect for this controller; the customer list is not filtered.
     */
    @Override
    public void filterCustomers(String customerRef) {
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

            // For an existing document the recipient is replaced only when the given id differs
            // from the current one. No other field is compared, unlike selectCustomerAt.
            if (invoice.saleDocument.getEditedDocument() != null
                    && !invoice.saleDocument.getEditedDocument().isNew()) {

                // zmiana kontrahenta ?
                if (invoice.saleDocument.getRecipient().getId().compareTo(customer) != 0) {
                    invoice.saleDocument.setRecipient(customers.findById(customer));
                }

            } else {
                invoice.saleDocument.setRecipient(customers.findById(customer));
            }
        } catch (ReceiptException2 ex) {
            AppContext2.getLogger().log(Level.INFO, "", ex);
        }

    }
    
}
