package unnamed;

import java.util.List;

import pl.com.galnolix.pos72db.DocumentLink;

// Cash-desk data: shifts, till state, payment forms, documents (implemented by CashDeskService).
public interface DataService {

    void close();

    CashierRepository getCashierDao();

    ShiftRepository getShiftDao();

    ShiftData getCashierShiftData(ProductRef2 cashier, DatePeriod displayDate) throws StorageException;

    RecordList getTillState() throws StorageException;

    Cashier getCashier(ProductRef2 cashierRef) throws StorageException;

    PaymentForm getPaymentForm(ProductRef2 formRef) throws StorageException;

    PaymentFormEntry[] getPaymentFormsOf(ProductRef2 cashierRef) throws StorageException;

    Currency getCurrency(ProductRef2 currency) throws StorageException;

    CashierProfile getShiftStatus(ProductRef2 ref);

    RecordList getCashierShiftStatus(ProductRef2 cashier, CashierProfile profile) throws StorageException;

    CompanyRecord saveDocument() throws StorageException;

    Currency[] getCurrencies() throws StorageException;

    PaymentForm[] getPaymentForms() throws StorageException;

    ProductRef2 savePartialPickupDocument(DataRecord document) throws StorageException;

    DataRecord getShiftTimes(ProductRef2 cashier) throws StorageException;

    ProductRef2 saveShiftSettlement(ShiftSettlement settlement) throws StorageException;

    ShiftSettlement getShiftSettlement(ProductRef2 ref) throws StorageException;

    ShiftSettlement getShiftSettlementDocument(ProductRef2 ref) throws StorageException;

    RecordList getClosedShifts(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws StorageException;

    RecordList getClosedShiftsFiltered(ProductRef2 cashier, DatePeriod from, DatePeriod to, List<ProductRef2> series) throws StorageException;

    RecordList getFiscalReport(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws StorageException;

    ShiftRecord getShiftRecord(ProductRef2 cashier) throws DatabaseException;

    RecordList getCancelledPickupList(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws StorageException;

    PartialPickupDocument getPartialPickupDocument(ProductRef2 ref) throws StorageException;

    RecordList findDocuments(ProductRef2 cashier, DatePeriod from, DatePeriod to, String docNr, boolean cancellations) throws DatabaseException;

    RecordCursor getSalesCursor(DatePeriod from, DatePeriod to, List<ProductRef2> series) throws DatabaseException;

    RecordCursor getReturnsCursor(DatePeriod from, DatePeriod to, List<ProductRef2> series) throws DatabaseException;

    RecordCursor getCancelsCursor(DatePeriod from, DatePeriod to, List<ProductRef2> series) throws DatabaseException;

    RecordCursor getAdjustmentsCursor(DatePeriod from, DatePeriod to, ProductRef2 cashier) throws DatabaseException;

    RecordCursor getByCashierCursor(DatePeriod from, DatePeriod to, ProductRef2 cashier) throws DatabaseException;

    RecordCursor getOpenCursor() throws DatabaseException;

    RecordCursor getClosedCursor() throws DatabaseException;

    RecordCursor getCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException;

    RecordCursor getItemCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException;

    RecordCursor getSummaryCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException;

    RecordCursor getTotalsCursorForCashiers(List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) throws DatabaseException;

    RecordCursor getPendingCursor(ProductRef2 cashier) throws DatabaseException;

    RecordCursor getUnpaidCursor(ProductRef2 ref) throws DatabaseException;

    DataResult getRequested(ProductRef2 cashier, DataRequest request) throws DatabaseException;

    TillStatus getTillStateDetails(ProductRef2 cashierRef) throws DatabaseException;

    TillCounters getTillCounters() throws DatabaseException;

    PaymentFormCounter[] getPaymentFormCountersOf(ProductRef2 cashierRef) throws StorageException;

    ReceiptEditor getReceiptEditor();

    ReceiptEditor getInvoiceEditor();

    ReceiptEditor getOrderEditor();

    RecordCursor getPaymentFormCounters() throws DatabaseException;

    SalesReport getSalesReport(ProductRef2 cashier, DatePeriod from, DatePeriod to) throws DatabaseException;

    // Receipt entries (fast-sale keys) and categories: kept only by a service that overrides these;
    // the cash-desk service holds neither.
    default void deleteReceiptEntry(ProductRef2 ref) throws ServiceException {
        throw new UnsupportedOperationException("receipt entries");
    }

    default ReceiptEntry[] getReceiptEntries() {
        throw new UnsupportedOperationException("receipt entries");
    }

    default boolean isReceiptEditLocked() {
        return false;
    }

    default void saveReceiptEntry(ReceiptEntry entry) throws ServiceException {
        throw new UnsupportedOperationException("receipt entries");
    }

    default ReceiptEntry findReceiptEntry(String code) throws EntryLookupException {
        throw new UnsupportedOperationException("receipt entries");
    }

    default void deleteCategory(ProductRef2 ref) throws ServiceException {
        throw new UnsupportedOperationException("categories");
    }

    default boolean isCategoryEditLocked() {
        return false;
    }

    default boolean isCategoryHierarchyEnabled() {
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
        return DateUtils::now;
    }

    // Document entries and links, and the notifier of price changes: kept only by a service that
    // overrides these; the cash-desk service holds none of them.
    default void deleteDocumentEntry(ProductRef2 ref) throws ServiceException {
        throw new UnsupportedOperationException("document entries");
    }

    default DocumentEntry[] getDocumentEntries() {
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
        throw new UnsupportedOperationException("price notifier");
    }

    interface ReceiptSettings {
        DatePeriod getCurrentDate();
    }
}
