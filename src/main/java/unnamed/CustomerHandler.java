/*
 * Contract for the sale window's customer state. It covers finding a customer by NIP, plate, list
 * index, receipt or card, and reading the customer's data, points and discounts. It also covers
 * the panels that show them.
 */
package unnamed;

import pl.com.galnolix.pinpad.IPinpad.IPinpadVerifyInfo;

/** The customer and loyalty card of the receipt being sold, as the sale window uses them. */
public interface CustomerHandler {

    CustomerListEditor customerEditor();

    String customerCode();

    ProductRef2 customerRef();

    InvoiceParty invoiceParty();

    CustomerRecord customerRecord();

    int customerId();

    Amount bonusPoints();

    /**
     * Cursor over loyalty transactions; the method may throw any exception.
     */
    RecordCursor loyaltyTransactions() throws Exception;

    LoyaltyDiscount[] discountList();

    Amount pendingPoints();

    boolean isCustomerAbsent();

    void resetCustomer(boolean allowChangeReceiptCustomer, boolean wipeCustomers) throws ReceiptEditingException;

    void assignByNip(String nip, ReceiptSaleData saleData, boolean createCustomer) throws ReceiptException2;

    void assignByLicensePlate(String plate, ReceiptSaleData saleData, boolean sweepCustomers)
            throws ReceiptEditingException, ReceiptException2, LoyaltyServiceException;

    void assignByIndex(int index) throws ReceiptEditingException, ReceiptStateException, ReceiptException2, LoyaltyServiceException;

    void assignFromReceipt(ProductRef2 ref, ProductRef2 itemRef, boolean isMPK)
            throws ReceiptEditingException, ReceiptException2, LoyaltyServiceException;

    String documentNumber();

    String displayNumber();

    /**
     * Overload without the flag; the three-argument form adds allowChangeReceiptCustomer.
     */
    void assignCardByNumber(String cardNumber, CardService extraService);

    void assignCardByNumber(String cardNumber, CardService extraService, boolean allowChangeReceiptCustomer);

    /**
     * Assigns a card from a pinpad verification result rather than from a typed number.
     */
    void assignPinpadCard(IPinpadVerifyInfo cardInfo, CardService extraService) throws ReceiptEditingException, LoyaltyServiceException;

    void assignDigits(String digits);

    String receiptDate();

    void setReceiptNumber(String receiptNumber);

    RuleReader ruleReader();

    SelectionPanel discountPanel();

    SelectionPanel pointsPanel();

    void setCustomerNote(String note);

    void setOverrideSet(boolean overrideSet);

    /**
     * The value set here is read back by isSuppressPrompts.
     */
    void setSuppressPrompts(boolean suppressPrompts);

    boolean isSuppressPrompts();

    void resetPanels();

    boolean isEnabled();
}
