/*
 * Declares the sale context of a cash point: getters for the loyalty response, sale data, invoice
 * editor and document mode, and the customer flags. Setting a loyalty response may fail with
 * ReceiptEditingException.
 */
package unnamed;

/** The sale context of the cash point: the loyalty response, the sale data and the document mode. */
public interface PosContext {

    LoyaltyRuleSet getLoyaltyResponse();

    void setLoyaltyResponse(LoyaltyRuleSet response) throws ReceiptEditingException;

    ReceiptSaleData getSaleData();

    void setWipeCustomers(boolean wipe);

    boolean isCustomerChangeAllowed();

    InvoiceEditor getInvoice();

    DocumentMode getDocumentMode();
}
