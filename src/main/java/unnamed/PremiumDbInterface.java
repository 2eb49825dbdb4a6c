/*
 * Declares the database calls behind documents and master data. Barcodes, units, VAT rates,
 * categories, product groups, discount levels and customers each have a load call, and most also
 * have a save call that takes a DataRecord and returns one. Documents are saved in several shapes,
 * some with their entries, security records and lot pair keys, and many report completion through
 * a Callback. Other calls load documents for print, report, shift or totals; list them by filter,
 * type, period or ids; read and write document counters; and list cash registers and their shifts.
 * Every call reports failure as ServiceException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import pl.com.galnolix.pos72db.LotPairKey;
import pl.com.galnolix.pos72db.SystemOption;

// Documents, lots, stock, counters and master data of the MarketPremium database (MarketPremiumDbController).
public interface PremiumDbInterface {

    DataRecord loadBarcodeDocument(ProductRef2 f) throws ServiceException;

    DataRecord saveBarcodeDocument(DataRecord outputDr) throws ServiceException;

    DataRecord loadUnitDocument(ProductRef2 f) throws ServiceException;

    DataRecord loadDocumentById(ProductRef2 id) throws ServiceException;

    DataRecord saveUnitDocument(DataRecord outDoc) throws ServiceException;

    DataRecord loadVatRateDocument(ProductRef2 f) throws ServiceException;

    DataRecord loadVatRateView(ProductRef2 id) throws ServiceException;

    DataRecord saveVatRateDocument(DataRecord outputDr) throws ServiceException;

    DataRecord loadCategoryDocument(ProductRef2 f) throws ServiceException;

    DataRecord saveCategoryDocument(DataRecord outputDr) throws ServiceException;

    DataRecord loadProductGroupDocument(ProductRef2 f) throws ServiceException;

    DataRecord loadProductGroupView(ProductRef2 f) throws ServiceException;

    RecordCursor loadProductGroupList() throws ServiceException;

    DataRecord saveProductGroupDocument(DataRecord outputDr) throws ServiceException;

    DataRecord loadPriceDocument(ProductRef2 f) throws ServiceException;

    DataRecord loadDiscountLevelDocument(ProductRef2 f) throws ServiceException;

    DataRecord loadDiscountLevelView(ProductRef2 f) throws ServiceException;

    DataRecord saveDiscountLevelDocument(DataRecord outputDr) throws ServiceException;

    DataRecord loadCustomerDocument(ProductRef2 f) throws ServiceException;

    /**
     * Takes the document record together with a Callback and also returns a DataRecord, so a
     * caller gets both a direct result and a completion signal.
     */
    DataRecord saveDocumentWithPayment(DataRecord dr, Callback dpc) throws ServiceException;

    DataRecord saveDocumentItems(DataRecord paymentDataMap, ArrayList<ReceiptEntry> toSave, Callback completion) throws ServiceException;

    /**
     * The widest save: the receipt record and its entries, the security and description records, a
     * further document record, two ProductRef2 ids and the lot pair keys, with a Callback for
     * completion.
     */
    DataRecord saveDocumentWithReasons(DataRecord receiptDr, ArrayList<ReceiptEntry> cc, DataRecord securityDr, DataRecord secDescriptionDr, DataRecord mwDocumentDr, ProductRef2 lpPclOnPointsId, ProductRef2 lpPclMobileId, List<LotPairKey> lotPairKeys, Callback completionCommand) throws ServiceException;

    /**
     * Like saveDocumentWithReasons, but without the receipt record, the second id and the lot pair
     * keys, and with an isTransaction flag added.
     */
    DataRecord saveCompositeDocument(ArrayList<ReceiptEntry> cc, DataRecord securityDr, DataRecord secDescriptionDr, DataRecord mwDocumentDr, ProductRef2 lpPclOnPointsId, boolean isTransaction, Callback completionCommand) throws ServiceException;

    DataRecord loadDocumentForPrint(ProductRef2 docId, Callback completionCommand) throws ServiceException;

    DataRecord loadDocumentForReport(ProductRef2 docId, Callback dpc) throws ServiceException;

    List<DataRecord> loadDocumentList(DocumentQuery filter) throws ServiceException;

    DataRecord loadDocumentSummary(ProductRef2 docId) throws ServiceException;

    /**
     * Keyed by an int document type and a DatePeriod, the same pair that writeDocumentCounter
     * takes with the next document number.
     */
    int readDocumentCounter(int documentInitialType, DatePeriod documentInitialDate) throws ServiceException;

    int readTotalDocCount() throws ServiceException;

    String getDocNumberText(int docType) throws ServiceException;

    /**
     * Filters on several document types at once over two dates, and can narrow further by cash
     * register, shift number, a RecordAction and a ReceiptFilter.
     */
    RecordCursor loadItemsByDocTypes(int[] docTypes, DatePeriod date, DatePeriod date2, boolean allDocs, RecordAction filter, ProductRef2 selectedCashRegister, Integer shiftNumberFilter, ReceiptFilter rf2) throws ServiceException;

    RecordCursor loadReceiptsForPeriod(int documentType, DatePeriod date, DatePeriod date2, RecordAction filter, ProductRef2 contractor, ReceiptFilter rf2) throws ServiceException;

    RecordCursor loadItemsByIds(int[] ids) throws ServiceException;

    DataRecord loadPendingReceipt(ProductRef2 docId) throws ServiceException;

    void updateDocumentDates(ProductRef2 docId, DatePeriod reportDate, DatePeriod operationDate, boolean localShiftFix) throws ServiceException;

    /**
     * Takes the document and object ids, a warehouse id, the registration flags, an int type, the
     * RecordList export and an int reissue mode, and returns the new document record.
     */
    DataRecord reissueDocument(ProductRef2 docId, ProductRef2 objectId, ProductRef2 wId, boolean registeredMode, boolean register, int type, RecordList export, int reissueMode) throws ServiceException;

    /**
     * Returns text, not a record. It takes the stock and warehouse-exchange flags, a warehouse
     * type, the export list and the receipt text.
     */
    String finalizeReceipt(ProductRef2 docId, ProductRef2 objectId, boolean manageStock, boolean exchangeWarehouse, int wType, RecordList export, String receiptText) throws ServiceException;

    RecordCursor loadReportByDate(DatePeriod date) throws ServiceException;

    RecordCursor loadReportByDateWithError(DatePeriod date) throws ServiceException;

    RecordCursor loadReportByType(int reportType) throws ServiceException;

    /**
     * Returns an array of ids for one register id, a local flag and an int status code.
     */
    ProductRef2[] findDocumentIds(ProductRef2 wkasId, boolean local, int documentsStatusToIgnore) throws ServiceException;

    DataRecord loadDocumentByNumber(String docNumber) throws ServiceException;

    DataRecord saveDocumentAndSync(DataRecord inputDr, Callback completionCommand) throws ServiceException;

    /**
     * Sets the counter that readDocumentCounter reads, for the same type and date pair.
     */
    void writeDocumentCounter(int theType, DatePeriod date, int nextDocumentNumber) throws ServiceException;

    RecordCursor loadFormulaList(int catalogType, ProductRef2 productId) throws ServiceException;

    DataRecord loadDocumentForShift(DataRecord inputDr) throws ServiceException;

    DataRecord loadDocumentWithTotals(ProductRef2 docId) throws ServiceException;

    DataRecord saveDocumentAndNotify(DataRecord recDr) throws ServiceException;

    RecordCursor loadCashRegisterList() throws ServiceException;

    RecordCursor loadCashRegisterShifts(ProductRef2 cashPointId, DatePeriod date) throws ServiceException;

    void syncStock(Callback completionCommand) throws ServiceException;

    DataRecord loadDocumentByDate(DatePeriod date, ProductRef2 cashPoint) throws ServiceException;

    void closeDocumentSession(ProductRef2 docId) throws ServiceException;

    void updateDocumentStatus(ProductRef2 docId, int status) throws ServiceException;

    DataRecord loadDocumentByRef(SystemOption systemOption) throws ServiceException;

    /**
     * Returns nothing. It takes the local document, the last receipt and an array of remote
     * receipts, together with an envelope document type and its entry lines, and signals the end
     * through the Callback.
     */
    void reconcileDocuments(DataRecord localDocument, DataRecord lastReceipt, DataRecord[] remoteReceipts, int remoteEnvelopesDocType, RecordList envelopeEntryLines, Callback completion) throws ServiceException;

}
