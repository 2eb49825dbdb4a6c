/*
 * Covers card checks, lookups and assignment from card to party, and read-outs of card numbers,
 * discounts and card types.
 */
package unnamed;

// The customer card store behind the invoice windows (DataService.getCardService, ProductDataAdapter).
public interface CustomerCardService {

    boolean isCardServiceEnabled();

    boolean isCardServiceAvailable();

    boolean isCardServiceConfigured();

    /**
     * Whether the card code is valid over the period between the two dates.
     */
    boolean isCardValidBetween(String code, DatePeriod beginDate, DatePeriod endDate);

    DatePeriod getCardDate(String code);

    /**
     * The invoice party found for the card code.
     */
    ProductRef2 findInvoicePartyIdByCard(String code);

    InvoiceParty fetchInvoiceParty(ProductRef2 partyId) throws StorageException;

    /**
     * Card status as an int code.
     */
    int getCardStatus(String code);

    ProductRef2 assignCard(ProductRef2 partyId, String code);

    String[] getCardNumbers() throws StorageException;

    RecordList getCardRecords() throws Exception;

    DiscountDefinition[] getDiscounts(int[] ids) throws ReceiptException2;

    CardType[] getCardTypes() throws ReceiptException2;
}
