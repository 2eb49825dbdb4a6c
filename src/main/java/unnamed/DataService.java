/*
 * Splits the data contract in two. The abstract methods, which every implementation must supply,
 * read and write cash-desk state: shifts and settlements, till state and counters, cashiers,
 * currencies, payment forms, pickup documents, and RecordCursor queries over date ranges filtered
 * by series, cashier or DocumentFilter. The default methods cover receipt entries, categories,
 * document entries, products, stock, assortment, customer groups, invoice parties and cards. Each
 * one throws UnsupportedOperationException or, for the lock and enabled flags, returns false, so
 * an implementation overrides only the groups it keeps. Storage failures surface as
 * StorageException or DatabaseException, depending on the method.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.pos72db.DocumentLink;
import pl.com.galnolix.pos72db.VatRateKey;

// Cash-desk data: shifts, till state, payment forms, documents (implemented by CashDeskService).
public interface DataService {

    /**
     * Declares no checked exception, unlike the data methods below, so closing never forces a
     * catch.
     */
    void close();

    /**
     * The repository accessors take no arguments and throw nothing checked, while the lookups that
     * follow report storage failures as StorageException.
     */
    CashierRepository getCashierDao();

    ShiftRepository getShiftDao();

    ShiftData getCashierShiftData(ProductRef2 cashier, DatePeriod displayDate) throws StorageException;

    RecordList getTillState() throws StorageException;

    Cashier getCashier(ProductRef2 cashierRef) throws StorageException;

    PaymentForm getPaymentForm(ProductRef2 formRef) throws StorageException;

    PaymentFormEntry[] getPaymentFormsOf(ProductRef2 cashierRef) throws StorageException;

    Currency getCurrency(ProductRef2 currency) throws StorageException;

    /**
     * The only lookup in this group with no checked exception. Its CashierProfile result is the
     * type getCashierShiftStatus takes, so the two can be called in sequence.
     */
    CashierProfile getShiftStatus(ProductRef2 ref);

    RecordList getCashierShiftStatus(ProductRef2 cashier, CashierProfile profile) throws StorageException;

    /**
     * Takes no argument, unlike the other save methods, and returns a CompanyRecord rather than a
     * reference.
     */
    CompanyRecord saveDocument() throws StorageException;

    Currency[] getCurrencies() throws StorageException;

    PaymentForm[] getPaymentForms() throws StorageException;

    /**
     * The returned reference has the type getPartialPickupDocument takes, so a saved pickup can be
     * read back through it.
     */
    ProductRef2 savePartialPickupDocument(DataRecord document) throws StorageException;

    DataRecord getShiftTimes(ProductRef2 cashier) throws StorageException;

    /**
     * Same pairing: the reference returned here is what getShiftSettlement and
     * getShiftSettlementDocument accept, and those two readers share one signature.
     */
    ProductRef2 saveShiftSettlement(ShiftSettlement settlement) throws StorageException;

    ShiftSettlement getShiftSettlement(ProductRef2 ref) throws StorageException;

    ShiftSettlement getShiftSettlementDocument(ProductRef2 ref) throws StorageException;

    RecordList getClosedShifts(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws StorageException;

    /**
     * Same parameters as getClosedShifts, plus a list of series references.
     */
    RecordList getClosedShiftsFiltered(ProductRef2 cashier, DatePeriod from, DatePeriod to, List<ProductRef2> series) throws StorageException;

    RecordList getFiscalReport(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws StorageException;

    /**
     * From here on most methods declare DatabaseException instead of StorageException.
     */
    ShiftRecord getShiftRecord(ProductRef2 cashier) throws DatabaseException;

    RecordList getCancelledPickupList(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws StorageException;

    PartialPickupDocument getPartialPickupDocument(ProductRef2 ref) throws StorageException;

    RecordList findDocuments(ProductRef2 cashier, DatePeriod from, DatePeriod to, String docNr, boolean cancellations) throws DatabaseException;

    /**
     * The sales, returns and cancels cursors take a date range and a series list. The adjustments
     * and by-cashier cursors take a single cashier instead.
     */
    RecordCursor getSalesCursor(DatePeriod from, DatePeriod to, List<ProductRef2> series) throws DatabaseException;

    RecordCursor getReturnsCursor(DatePeriod from, DatePeriod to, List<ProductRef2> series) throws DatabaseException;

    RecordCursor getCancelsCursor(DatePeriod from, DatePeriod to, List<ProductRef2> series) throws DatabaseException;

    RecordCursor getAdjustmentsCursor(DatePeriod from, DatePeriod to, ProductRef2 cashier) throws DatabaseException;

    RecordCursor getByCashierCursor(DatePeriod from, DatePeriod to, ProductRef2 cashier) throws DatabaseException;

    /**
     * The open and closed cursors take no filter at all.
     */
    RecordCursor getOpenCursor() throws DatabaseException;

    RecordCursor getClosedCursor() throws DatabaseException;

    /**
     * The four ForCashiers cursors share one parameter list: several cashiers, a DocumentFilter
     * and a date range.
     */
    RecordCursor getCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException;

    RecordCursor getItemCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException;

    RecordCursor getSummaryCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException;

    RecordCursor getTotalsCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException;

    RecordCursor getPendingCursor(ProductRef2 cashier) throws DatabaseException;

    RecordCursor getUnpaidCursor(ProductRef2 ref) throws DatabaseException;

    DataResult getRequested(ProductRef2 cashier, DataRequest request) throws DatabaseException;

    TillStatus getTillStateDetails(ProductRef2 cashierRef) throws DatabaseException;

    TillCounters getTillCounters() throws DatabaseException;

    /**
     * Returns an array for one cashier and declares StorageException, while getPaymentFormCounters
     * below returns a cursor, takes no cashier and declares DatabaseException.
     */
    PaymentFormCounter[] getPaymentFormCountersOf(ProductRef2 cashierRef) throws StorageException;

    /**
     * The receipt, invoice and order editors all have the ReceiptEditor type and declare no
     * checked exception.
     */
    ReceiptEditor getReceiptEditor();

    ReceiptEditor getInvoiceEditor();

    ReceiptEditor getOrderEditor();

    RecordCursor getPaymentFormCounters() throws DatabaseException;

    SalesReport getSalesReport(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws DatabaseException;

    // Receipt entries (fast-sale keys) and categories: kept only by a service that overrides these;
    // the cash-desk service holds neither.
    default void deleteReceiptEntry(ProductRef2 ref) throws ServiceException {
        // Always throws. The exception is unchecked and bypasses the declared ServiceException, so
        // a caller that catches only ServiceException does not catch it.
        throw new UnsupportedOperationException("receipt entries");
    }

    default ReceiptEntry[] getReceiptEntries() {
        throw new UnsupportedOperationException("receipt entries");
    }

    default boolean isReceiptEditLocked() {
        // Returns false instead of throwing, so a lock check works on every service even though
        // the entry methods around it throw.
        return false;
    }

    default void saveReceiptEntry(ReceiptEntry entry) throws ServiceException {
        throw new UnsupportedOperationException("receipt entries");
    }

    default ReceiptEntry findReceiptEntry(String code) throws EntryLookupException {
        // The unchecked exception is raised before any lookup, so EntryLookupException never comes
        // from this default.
        throw new UnsupportedOperationException("receipt entries");
    }

    default void deleteCategory(ProductRef2 ref) throws ServiceException {
        throw new UnsupportedOperationException("categories");
    }

    default boolean isCategoryEditLocked() {
        return false;
    }

    default boolean isCategoryHierarchyEnabled() {
        // With no override, categories are treated as flat.
        return false;
    }

    default CategoryList getCategory(ProductRef2 ref) throws ServiceException, ProductLookupException {
        throw new UnsupportedOperationException("categories");
    }

    default void saveCategory(CategoryList category) throws ServiceException {
        throw new UnsupportedOperationException("categories");
    }

    // The date the receipts are written with: the system clock unless a service overrides it.
    default ReceiptSettings getReceiptSettings() {
        // ReceiptSettings has one abstract method, so the method reference implements it. Each
        // getCurrentDate call runs DateUtils.now again, so the date is not fixed when
        // getReceiptSettings returns.
        return DateUtils::now;
    }

    // Document entries and links, and the notifier of price changes: kept only by a service that
    // overrides these; the cash-desk service holds none of them.
    default void deleteDocumentEntry(ProductRef2 ref) throws ServiceException {
        throw new UnsupportedOperationException("document entries");
    }

    default DocumentEntry[] getDocumentEntries() {
        // Throws rather than returning an empty array, so an empty array never stands for a
        // service without document entries.
        throw new UnsupportedOperationException("document entries");
    }

    default DocumentEntry findDocumentEntry(String code) throws ServiceException {
        throw new UnsupportedOperationException("document entries");
    }

    default void saveDocumentEntry(DocumentEntry entry) throws ServiceException {
        throw new UnsupportedOperationException("document entries");
    }

    default DocumentLink findDocumentLink(String refName) throws ServiceException {
        throw new UnsupportedOperationException("document links");
    }

    default ChangeNotifier getPriceNotifier() {
        // Unlike the boolean queries, this accessor also throws, and it declares nothing checked.
        throw new UnsupportedOperationException("price notifier");
    }

    // Products, stock documents and assortment (ProductStockAdapter, ProductQueryAdapter): kept only
    // by a back-office service that overrides these; the cash-desk service holds none of them.
    default DataRecord saveProduct(DataRecord rec) throws ServiceException {
        throw new UnsupportedOperationException("products");
    }

    default DataRecord saveProductWithStock(DataRecord rec, ArrayList<StockEntry> stock) throws ServiceException {
        throw new UnsupportedOperationException("products");
    }

    default DataRecord saveProductFull(DataRecord baseRec, ArrayList<StockEntry> stock, DataRecord line, DataRecord bc,
            DataRecord productCode, ProductRef2 barcodeId, ProductRef2 productCodeId, List<VatRateKey> prices)
            throws ServiceException {
        // This default ignores all eight arguments, including the stock list and the price keys.
        throw new UnsupportedOperationException("products");
    }

    default DataRecord getProductRecord(ProductRef2 prodId) throws ServiceException {
        throw new UnsupportedOperationException("products");
    }

    default void deleteProduct(ProductRef2 prodId) throws ServiceException {
        throw new UnsupportedOperationException("products");
    }

    default void saveBarcodeField(Integer componentRefId, Integer fieldId, Integer bcId, String bcValue)
            throws ServiceException {
        throw new UnsupportedOperationException("products");
    }

    default void setProductPeriod(ProductRef2 prodId, DatePeriod start, DatePeriod end, boolean notify)
            throws ServiceException {
        throw new UnsupportedOperationException("products");
    }

    default void setTrackingCode(ProductRef2 prodId, String trackCode) throws ServiceException {
        throw new UnsupportedOperationException("products");
    }

    default ProductSource getStockService() {
        throw new UnsupportedOperationException("stock");
    }

    default int getStockId() throws ServiceException {
        // Even the int accessors throw rather than returning a placeholder number.
        throw new UnsupportedOperationException("stock");
    }

    default int getInventoryCount(int invTypeId, DatePeriod day) throws ServiceException {
        throw new UnsupportedOperationException("stock");
    }

    default String getInventoryTypeName(int invTypeId) throws ServiceException {
        throw new UnsupportedOperationException("stock");
    }

    default DataRecord saveStock(DataRecord stockRec, Callback result) throws ServiceException {
        // This default never invokes the Callback.
        throw new UnsupportedOperationException("stock");
    }

    default DataRecord createLine(DataRecord rec) throws ServiceException {
        throw new UnsupportedOperationException("stock");
    }

    default DataRecord updateLine(DataRecord line) throws ServiceException {
        throw new UnsupportedOperationException("stock");
    }

    default RecordCursor getStockHistory(ProductRef2 prodId, DatePeriod day) throws ServiceException {
        throw new UnsupportedOperationException("stock");
    }

    default DataRecord createTransferDocument(ProductRef2 barcode, ProductRef2 productCode, ProductRef2 printId,
            RecordList productList, int tplId) throws ServiceException {
        throw new UnsupportedOperationException("stock");
    }

    default BarcodeCache getBarcodeCache() {
        throw new UnsupportedOperationException("assortment");
    }

    default AssortmentLinks getAssortmentLinks() {
        throw new UnsupportedOperationException("assortment");
    }

    default boolean isAssortmentEditLocked() {
        // As with the other edit locks, false is returned even though every assortment method here
        // throws.
        return false;
    }

    default Assortment getAssortment(ProductRef2 prodId) throws ServiceException, ProductLookupException {
        throw new UnsupportedOperationException("assortment");
    }

    default Assortment[] getAssortments() throws ServiceException, ProductLookupException {
        throw new UnsupportedOperationException("assortment");
    }

    default void saveAssortment(Assortment assortment) throws ServiceException {
        throw new UnsupportedOperationException("assortment");
    }

    default void deleteAssortment(ProductRef2 prodId) throws ServiceException {
        throw new UnsupportedOperationException("assortment");
    }

    // Product lookups of the product windows (ProductAdditionalDsAdapter): kept only by a back-office
    // service that overrides these.
    default DataRecord getProduct(ProductRef2 prodId) throws ServiceException, ProductLookupException {
        throw new UnsupportedOperationException("products");
    }

    default ProductRef2[] findProductIds(String code) throws ServiceException, ProductLookupException {
        throw new UnsupportedOperationException("products");
    }

    default UnitOfMeasure getUnit(ProductRef2 unitId) throws ServiceException {
        throw new UnsupportedOperationException("units");
    }

    default VatRateStore getVatRates() {
        // Declares no checked exception, so the unchecked one is the only failure a caller sees
        // here.
        throw new UnsupportedOperationException("VAT rates");
    }

    default String getShopId() {
        // Throws rather than returning an empty or null shop id.
        throw new UnsupportedOperationException("shop");
    }

    // Customer groups, invoice parties and customer cards (ProductDataAdapter): kept only by a
    // back-office service that overrides these; the cash desk holds none and offers no card support.
    default void deleteCustomerGroup(ProductRef2 ref) throws ServiceException {
        throw new UnsupportedOperationException("customer groups");
    }

    default CustomerGroupList getCustomerGroups() {
        throw new UnsupportedOperationException("customer groups");
    }

    default boolean isCustomerGroupEditLocked() {
        // Returns false, as do the other edit-lock flags.
        return false;
    }

    default CustomerGroup getCustomerGroup(ProductRef2 ref) throws ProductLookupException {
        throw new UnsupportedOperationException("customer groups");
    }

    default void saveCustomerGroup(CustomerGroup group) throws ServiceException {
        throw new UnsupportedOperationException("customer groups");
    }

    default void saveInvoiceParty(InvoiceParty party) throws ServiceException {
        throw new UnsupportedOperationException("invoice parties");
    }

    default void deleteInvoiceParty(ProductRef2 ref) throws ServiceException {
        throw new UnsupportedOperationException("invoice parties");
    }

    default InvoicePartyList getInvoiceParties() {
        throw new UnsupportedOperationException("invoice parties");
    }

    default boolean isInvoicePartyEditLocked() {
        // Returns false, as do the other edit-lock flags.
        return false;
    }

    default InvoiceParty getInvoiceParty(ProductRef2 ref) throws ServiceException, ProductLookupException {
        throw new UnsupportedOperationException("invoice parties");
    }

    default InvoiceParty createInvoiceParty(InvoicePartyData data, boolean notify) throws ServiceException {
        throw new UnsupportedOperationException("invoice parties");
    }

    default InvoiceParty[] findInvoicePartiesByName(String name) throws ServiceException {
        throw new UnsupportedOperationException("invoice parties");
    }

    default InvoiceParty[] searchInvoiceParties(String text) throws ServiceException {
        throw new UnsupportedOperationException("invoice parties");
    }

    default InvoiceParty findInvoicePartyByNumber(String number) throws ServiceException {
        throw new UnsupportedOperationException("invoice parties");
    }

    default boolean isCardSupportEnabled() {
        // Returns false, while cardExists and getCardService throw. Checking this flag first
        // avoids the exception on a service that keeps the defaults.
        return false;
    }

    default boolean cardExists(String code, boolean notify) {
        throw new UnsupportedOperationException("customer cards");
    }

    default CustomerCardService getCardService() {
        throw new UnsupportedOperationException("customer cards");
    }

    /**
     * Has a single abstract method, so a lambda or method reference can implement it, as
     * getReceiptSettings does.
     */
    interface ReceiptSettings {
        DatePeriod getCurrentDate();
    }
}
