/*
 * Declares what an invoice editor offers over the receipts gathered onto one invoice: adding
 * receipts and reading their lines, dates, notes, buyer and payer, payment forms and paid amount,
 * discounts, net and tax totals, bank data and packaging details, and printing the invoice or a
 * document. Lines are addressed by two positions: the receipt's position on the invoice and the
 * item's position on that receipt. Some lookups take the receipt as an Amount repository index
 * instead. Failures of line and discount access are reported as InvoiceException or
 * ReceiptAccessException.
 */
package unnamed;

// An invoice made from one or more receipts, as its editor window and the sale (PosContext) see it.
public interface InvoiceEditor {

    // the invoice's buyer; null until one is chosen
    InvoiceParty getBuyer();

    DocumentView getDocumentView();

    void printInvoice(Callback poolDBConnection) throws InvoiceException;

    void printDocument(Callback poolDBConnection, String invoiceNumber, boolean printFirst) throws PrintException;

    void completeOperation();

    DatePeriod getSaleDate();

    TableAdapter getItemsAdapter();

    TableAdapter getVatAdapter();

    void setSaleDate(DatePeriod theDate);

    void setPackagingDocId(ProductRef2 packagingDocId);

    void setPackagingInfo(DataMap packagingInfo);

    TaxRate[] getTaxRates();

    void setDueDate(DatePeriod theDate);

    DatePeriod getDueDate();

    /**
     * The first index picks the receipt on the invoice and the second picks the line on that
     * receipt; setItemDiscount uses the same pair.
     */
    ReceiptLine getItemAt(int receiptIndex, int itemIndex) throws InvoiceException;

    int getItemQuantity(int receiptIndex) throws InvoiceException;

    void clearItems();

    void setItemDiscount(int receiptIndex, int itemIndex, Amount theDiscount) throws InvoiceException;

    void applyDiscount(int repositoryIndex, int method) throws ReceiptAccessException, InvoiceException;

    void updateReceiptDiscount(Amount oldDiscount, Amount newDiscount) throws ReceiptAccessException;

    boolean hasProducts();

    /**
     * Unlike getItemAt, this keys the receipt by an Amount repository index, as hasReceipt does.
     */
    ProductInfo getRecordFor(Amount repositoryIndex);

    boolean hasReceipt(Amount repositoryIndex);

    StockAccess getStockAccess();

    int getReceiptCount();

    ValidationResult addReceipt(ReceiptRecord newReceipt);

    String getNote();

    void setNote(String note);

    void setPaidAmount(Amount paidAmount);

    Amount getPaidAmount();

    Printer getPaymentType();

    void setPaymentType(Printer printer);

    /**
     * Each entry carries a payment form and a maximum amount, and InvoiceLineComparator sorts them
     * with cash last.
     */
    DiscountRule[] getPaymentSummary();

    boolean isFullyPaid();

    TaxRate getTaxRatesRef();

    String getPayerAddress();

    String getSellerAddress();

    ProductRef2 getPayerTariff();

    ProductRef2 getSellerTariff();

    void setPayer(InvoiceParty payer);

    void refreshPayer() throws InvoiceException;

    ReceiptRecord getReceiptRecord(int index) throws ReceiptAccessException;

    void setCopyPrinted(boolean isCopyPrinted);

    Amount getTotalNet();

    Amount getTotalTax();

    String getCustomerNip();

    InvoiceConfig getConfig();

    boolean isCopy();

    String getExternalId();

    boolean isCopyPrinted();

    void redistributeDiscounts();

    void reapplyItemPrices();

    DocumentTypeCode getPayerType();

    String getPayerNip();

    void setBankData(String bankAccount, String bankName);

    String getBankAccount();

    void selectPayerByNip(PartySelector selector);

    void setRoundTotals(boolean roundTotals);

    boolean hasPackagingItems();
}
