/*
 * Declares what a scanned-code lookup may ask of the session: the product source, the card format
 * a code matches, a customer for a query, the value of a card, and the product code inside a
 * weighted barcode. Misses and failures come back as the declared exceptions.
 */
package unnamed;

// The POS session as a scanned-code lookup sees it: products, card formats, customers and card values.
public interface PosSession {

    ProductSource getProducts();

    // The card format the code matches; NotFoundException when none does.
    CardFormat findCardFormat(String code) throws NotFoundException, ReceiptStateException;

    // ReceiptException2 when no customer matches.
    InvoiceParty findCustomer(CustomerQuery query) throws LotServiceException, ReceiptException2;

    Amount getCardValue(String cardCode) throws LotServiceException, ReceiptException2;

    // The product code within a weighted barcode; NotFoundException when no weighted format matches.
    String decodeWeightedCode(String code) throws NotFoundException, WeightedCodeException;
}
