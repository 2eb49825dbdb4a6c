/*
 * Declares the blocking storage operations the sale screens use: document numbering and counters,
 * saving each document kind, payment forms, frozen bills, listings, reads by id or by printer
 * number, and store and company data. Most methods declare StorageException. A few, such as
 * listDocuments, getPaymentForms and isConnected, declare none, so their failures cannot arrive as
 * that checked exception. The default methods at the end are renames: each forwards to one
 * abstract method, except getTaxRates, which reads AppContext2 instead.
 */
package unnamed;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.DocumentLink;
import pl.com.galnolix.pos72db.DocumentSummary;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;

// Blocking access to the stored sale documents, as ReceiptDbProxy provides it.
public interface ReceiptProcessor {

    void deletePaymentForm(ProductRef2 ref) throws StorageException;

    /**
     * Keyed by kind, date, unit and control printer, in that order; readDocumentCounter and
     * incrementDocumentCounter take the same values in other orders, so check the argument order
     * when pairing them.
     */
    String createDocumentNumber(DataRequest documentKind, DatePeriod documentDate, int unitId, int controlPrinterNumber) throws StorageException;

    /**
     * The only one of the three numbering calls that takes no control printer number.
     */
    int readDocumentCounter(DataRequest documentKind, int unitId, DatePeriod documentDate) throws StorageException;

    /**
     * Declares ProductLookupException rather than StorageException, and readPaymentFormByCode
     * declares plain Exception, so callers must catch each accordingly.
     */
    PaymentForm readPaymentForm(ProductRef2 ref) throws ProductLookupException;

    PaymentForm readPaymentFormByCode(String paymentCode) throws Exception;

    /**
     * paymentList has the type that saveRecipeForReceipt returns.
     */
    void activateReceipt(ReceiptSource otype, ReceiptSource wtype, ArrayList<ReceiptLotBatch> paymentList) throws StorageException;

    void saveDocument(PrintableDocumentHandle documentHandle) throws StorageException;

    void saveRefundInvoice(PrintableDocumentHandle documentHandle) throws StorageException;

    /**
     * The related receipt is a plain int id here, not a ProductRef2 like the other references.
     */
    void saveCancelledDocument(PrintableDocumentHandle documentHandle, int relatedReceiptId, RelatedDocumentKind relatedDocumentKind, boolean unpaid) throws StorageException;

    void updatePaymentForReceipt(ReceiptPayment payment, ProductRef2 ref) throws StorageException;

    DatePeriod readLastDailyReportDate(int controlPrinterNumber) throws StorageException;

    int countPaymentHistory(ProductRef2 ref) throws StorageException;

    DatePeriod readReceiptCreationDate(ProductRef2 ref) throws StorageException;

    void saveDocumentWithRelated(PrintableDocumentHandle documentHandle, PayInDocument relatedPayment) throws StorageException;

    void saveExternalRelease(PrintableDocumentHandle documentHandle) throws StorageException;

    void saveDomesticRelease(PrintableDocumentHandle documentHandle) throws StorageException;

    void saveGiftRelease(PrintableDocumentHandle documentHandle) throws StorageException;

    /**
     * Takes only a reference, while most save methods take a PrintableDocumentHandle.
     */
    void saveReceipt(ProductRef2 ref) throws StorageException;

    void saveUsedPackagingReceipt(PrintableDocumentHandle documentHandle) throws StorageException;

    void savePaymentForm(PaymentForm paymentForm) throws StorageException;

    boolean isPaymentFormEnabled();

    void updatePrintedReceiptInfo(ProductRef2 ref, FiscalPrintResult primary, FiscalPrintResult secondary, ExternalPrintResult external) throws StorageException;

    int readReceiptSystemNumber() throws StorageException;

    PaymentForm[] getPaymentForms();

    DataRecord storeDocument(DataRecord sourceRecord) throws StorageException;

    DataRecord loadDocument() throws StorageException;

    void updateDocument(DataRecord record) throws StorageException;

    void logDrawerOpening();

    void saveDocumentSummary(DocumentSummary documentSummary) throws StorageException;

    DataRecord createNewDocument() throws StorageException;

    /**
     * freezeBill returns a FrozenBillResult, while freezeBillFromReceipt returns the record
     * itself.
     */
    FrozenBillResult freezeBill(DataRecord record) throws StorageException;

    void releaseFrozenBill(ProductRef2 ref, boolean strict) throws StorageException;

    DataRecord freezeBillFromReceipt(ProductRef2 ref, boolean exclusive) throws StorageException;

    void updateFrozenBillItem(DataRecord record) throws StorageException;

    /**
     * Like storeDocument it takes a source record and returns a record; saveInvoice below forwards
     * here.
     */
    DataRecord saveAndReturnDocument(DataRecord sourceRecord) throws StorageException;

    boolean readDocumentFlag() throws StorageException;

    /**
     * Declares no checked exception, while readStoreInfoField and readCompanyInfo do.
     */
    CompanyRecord readStoreInfo();

    String readStoreInfoField(int unitId, int fieldId) throws StorageException;

    CompanyRecord readCompanyInfo() throws StorageException;

    void saveCompanyInfo(CompanyRecord company) throws StorageException;

    ResultList listReceipts(DatePeriod dateFrom, DatePeriod dateTo, ProductRef2 group) throws StorageException;

    ResultList listReceiptDeliveries(DatePeriod dateFrom, DatePeriod dateTo, ProductRef2 group) throws StorageException;

    Receipt readReceipt(ProductRef2 ref, boolean quick) throws StorageException;

    /**
     * Both this and readReceiptByNumber address a receipt by control printer and daily report
     * number; this one returns only its id.
     */
    ProductRef2 readLastReceipt(int controlPrinterNumber, int dailyReportNumber) throws StorageException;

    Receipt readReceiptByNumber(int controlPrinterNumber, int dailyReportNumber) throws StorageException;

    DataRecord readDocumentByType(DataRequest documentId) throws StorageException;

    void applyReceiptOptions(DataRequest dt, boolean view, String[] pars) throws StorageException;

    void saveReturn(RefundableSale rs) throws StorageException;

    boolean isConnected();

    ResultList listInvoices(DatePeriod dateFrom, DatePeriod dateTo) throws StorageException;

    ResultList listInvoicesCached(DatePeriod dateFrom, DatePeriod dateTo) throws StorageException;

    ResultList listReceiptsByFilter(String hexId, Amount amount) throws StorageException;

    ResultList listRefunds(DatePeriod dateFrom, DatePeriod dateTo) throws StorageException;

    ResultList listRefundInvoices(DatePeriod dateFrom, DatePeriod dateTo) throws StorageException;

    RefundableSale readReturn(ProductRef2 id) throws StorageException;

    DataRecord readInvoiceInfo(ProductRef2 receiptID) throws StorageException;

    /**
     * Uses the same printer and report numbers plus the invoice id; readInvoiceDetails also takes
     * an index range.
     */
    Pos72ReceiptDescription readInvoiceDescription(int controlPrinterNumber, int dailyReportNumber, int invoiceId) throws StorageException;

    DocumentLink readInvoiceDetails(int controlPrinterNumber, int dailyReportNumber, int invoiceId, int indexBegin, int indexEnd) throws StorageException;

    ArrayList<ReceiptLotBatch> saveRecipeForReceipt(ProductQuery prodRow, DataRequest forDocumentId) throws StorageException;

    void saveReturnDocument(ReturnDocumentHandle handle) throws StorageException;

    ReturnDocumentHandle readReturnDocument(ProductRef2 prodRow) throws StorageException;

    void incrementDocumentCounter(DataRequest documentKind, int unitId, DatePeriod documentDate, int controlPrinterNumber) throws StorageException;

    Amount activateReceiptWithRules(ProductRef2 orderGate, Amount a, ProductRef2 receiptGate, ProductRef2 productGate) throws StorageException;

    Amount activateReceiptByItem(Amount a, ProductRef2 productGate) throws StorageException;

    Amount activateReceiptFromDocument(ProductRef2 p, DataRecord data, ProductRef2 orderGate) throws StorageException;

    void saveKitchenOrderNumber(ProductRef2 bonownikGate, String kitchenNumber) throws StorageException;

    void saveDebitNote(PrintableDocumentHandle documentHandle) throws StorageException;

    void setDocumentStatus(ProductRef2 source) throws StorageException;

    ResultList listFuelTransactions(DatePeriod dateFrom, DatePeriod dateTo) throws StorageException;

    /**
     * listDocumentsSimple takes the same arguments minus the gate and owner; neither declares
     * StorageException.
     */
    ResultList listDocuments(int[] inputDocumentTypes, DatePeriod dateFrom, DatePeriod dateTo, RecordAction listOption, ProductRef2 gateId, Integer ownerId, ReceiptFilter filter);

    ResultList listLinkedBillItems(String orderBillId) throws StorageException;

    DataRecord readBillItem(int documentId, int controlPrinterNumber, int dailyReportNumber) throws StorageException;

    DataRecord readBillItems(ProductRef2 sourceGate, DatePeriod dateFrom, boolean onlyPrepayment) throws StorageException;

    DatePeriod readLastFiscalReportDate() throws StorageException;

    ArrayList<FiscalReportLine> calculateFiscalReport(DatePeriod dateMonth) throws StorageException;

    void deactivateDiscountRules();

    PayInDocument readReceiptDocument(ProductRef2 receiptID) throws StorageException;

    CashMovement readCashMovement(DataRequest dataRequest, ProductRef2 movementGate) throws StorageException;

    CashMovementDetails readCashMovementDetails(ProductRef2 gateRef) throws StorageException;

    DatePeriod readLastReceiptUpdate(ProductRef2 sourceRef) throws StorageException;

    void setOrderStatus(ProductRef2 orderGate, int orderActive) throws StorageException;

    void clearEditFlag(ProductRef2 orderGate) throws StorageException;

    boolean readEditFlag(ProductRef2 orderGate) throws StorageException;

    ResultList listDocumentsSimple(int[] inputDocumentTypes, DatePeriod dateFrom, DatePeriod dateTo, RecordAction listOption, ReceiptFilter filter);

    boolean hasDocumentsBeforeDate(int type, ProductRef2 gateId, DatePeriod closeDate) throws StorageException;

    // One-line aliases under the names RefundInvoicePrinter calls.
    default DataRecord loadRecord(ProductRef2 invoiceRef) throws StorageException {
        // Only forwards, so overriding readInvoiceInfo also changes what RefundInvoicePrinter
        // loads.
        return readInvoiceInfo(invoiceRef);
    }

    default void store(PrintableDocumentHandle document) throws StorageException {
        // Always saves through saveRefundInvoice unless an implementation overrides it.
        saveRefundInvoice(document);
    }

    default CompanyRecord getCompany() throws StorageException {
        return readCompanyInfo();
    }

    // and under the names InvoiceEditorImpl calls
    default TaxRate[] getTaxRates() {
        // The rates come from AppContext2 statically; an implementation supplies them only by
        // overriding this method.
        return AppContext2.getTaxRates();
    }

    default CompanyRecord getShopRecord() throws StorageException {
        // Declares StorageException although readStoreInfo declares none, so callers of
        // getShopRecord must still handle it.
        return readStoreInfo();
    }

    default DataRecord saveInvoice(DataRecord invoice) throws StorageException {
        // Returns the record that saveAndReturnDocument gives back, which callers should use after
        // saving.
        return saveAndReturnDocument(invoice);
    }
}
