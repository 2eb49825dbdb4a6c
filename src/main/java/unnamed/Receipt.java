/*
 * Defines what callers read from and set on a document: identity and type codes, status, total and
 * lines, source document, fiscal flag, and the customer side through invoice party, card, digits
 * and note.
 */
package unnamed;

// A sale or stock document being viewed or edited: header data, customer and lines.
public interface Receipt {

    // The document's identity.
    interface Info {

        ProductRef2 getId();
    }

    Info getInfo();

    ProductRef2 getRef();

    int getDocType();

    int getSubType();

    int getDocumentType();

    int getStatus();

    /**
     * Attributes are looked up by an integer code supplied by the caller.
     */
    Object getAttribute(int code);

    /**
     * This is the only member declaring a checked exception, so callers must handle
     * ReceiptAccessException here.
     */
    String getDocumentNumber() throws ReceiptAccessException;

    String getReceiptDate();

    void setReceiptNumber(String number);

    Amount getTotal();

    ReceiptLine[] getLines();

    DataRecord getSourceDocument();

    void setSource(ProductRef2 source);

    void setFiscal(boolean fiscal);

    InvoiceParty getInvoiceParty();

    /**
     * allowChange is passed with the party; what it permits is left to implementations.
     */
    void setInvoiceParty(InvoiceParty party, boolean allowChange);

    CustomerRecord getCustomerRecord();

    void setPartyFromCard(boolean fromCard);

    void setCustomerCard(Header card);

    void setCustomerDigits(String digits);

    void setCustomerNote(String note);

    boolean hasCardDiscount();

    void clearCustomer();
}
