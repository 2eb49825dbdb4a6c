/*
 * Declares the invoice party picker: the chosen party as name, id, party, customer record and
 * number plus an emptiness check; lookups that apply a party by licence plate or NIP with a
 * confirmOverwrite flag; row selection and text filtering; and the primary and secondary name
 * suggestions.
 */
package unnamed;

// The party of a VAT invoice a picker chooses (the buyer of a normal sale, the recipient of a gastro
// sale), with the name suggestions of the invoice.
public interface SaleController {

    String getCustomerName();

    ProductRef2 getCustomerId();

    InvoiceParty getCustomer();

    CustomerRecord getCustomerRecord();

    int getCustomerNumber();

    boolean isCustomerEmpty();

    // the party with that licence plate
    void applyCustomerByReceipt(String plate, ReceiptSaleData saleData, boolean confirmOverwrite) throws InterruptedOperationException, ReceiptException2;

    // the party with that NIP
    void applyCustomerByNumber(String nip, ReceiptSaleData saleData, boolean confirmOverwrite) throws ReceiptException2;

    // the party of the picker's row
    void selectCustomerAt(int row);

    void filterCustomers(String text);

    ItemNames getPrimaryNames();

    ItemNames getSecondaryNames();

    void setCustomerId(ProductRef2 customer, ProductRef2 item, boolean edit);
}
