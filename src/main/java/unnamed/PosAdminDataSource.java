/*
 * The data-access contract of the back office. It covers readers for shifts, clearings, receipts,
 * operators and POS data, writers for POS, POS groups, clearings and tasks, and factories for
 * DbAction objects. Lookups of one item return a DataRecord; multi-row reads return either a
 * loaded RecordList or a RecordCursor. Every database call can fail with DatabaseException, and a
 * few add their own checked exception.
 */
package unnamed;

import java.util.List;

/**
 * Data source of the PosAdmin back office: shift and clearing reports, receipts, POS and POS-group
 * edits, tasks and dictionaries of the POS database.
 */
public interface PosAdminDataSource {

    /**
     * Takes a key, a period and a Callback, and returns the report as one record.
     */
    DataRecord readShiftReport(ProductRef2 key, DatePeriod datePeriod, Callback callback) throws DatabaseException;
    RecordList loadShiftSummaries() throws DatabaseException;
    DataRecord readOperator(ProductRef2 key) throws DatabaseException;
    DataRecord readPaymentForm(ProductRef2 key) throws DatabaseException;
    RecordCursor readPaymentFormsByReceipt(ProductRef2 key) throws DatabaseException;
    DataRecord readCurrency(ProductRef2 key) throws DatabaseException;
    /**
     * The one method besides the DbAction factories that declares no checked exception.
     */
    void close();
    /**
     * Returns a CashierProfile for the shift rather than a record.
     */
    CashierProfile getShiftStatus(ProductRef2 shiftId) throws DatabaseException;
    RecordList listOperatorShifts(ProductRef2 key, CashierProfile cashierProfile) throws DatabaseException;
    DataRecord readDatabaseInfo() throws DatabaseException;
    /**
     * The currency and payment form lookups return plain arrays, not records or cursors.
     */
    CurrencyDefinition[] getCurrencies() throws DatabaseException;
    PaymentForm[] getPaymentForms() throws DatabaseException;
    RecordList listPos(boolean isAll, boolean isActive) throws DatabaseException;
    RecordList listPosGroups(boolean isActive) throws DatabaseException;
    /**
     * Both clearing savers take the clearing data record and return the key of what was written.
     */
    ProductRef2 saveCashierClearing(DataRecord clearingData) throws DatabaseException;
    DataRecord loadShiftWithOperatorName(ProductRef2 key) throws DatabaseException;
    DataRecord readShiftClearingDoc(ProductRef2 shiftId) throws DatabaseException;
    DataRecord readShiftClearingDocById(ProductRef2 key) throws DatabaseException;
    ProductRef2 saveShiftClearing(DataRecord cashierClearingData) throws DatabaseException;
    DataRecord readFrozenReceiptSummary(ProductRef2 shiftId, DatePeriod dp, Callback progresCallbk) throws DatabaseException;
    /**
     * Takes two dates and a list of shift profile refs that narrows the cleared shifts.
     */
    RecordList queryClearedShifts(ProductRef2 operatorId, DatePeriod dp, DatePeriod dp1, List<ProductRef2> listShiftProfile) throws DatabaseException;
    RecordList readFiscalReportDates(ProductRef2 shiftId, DatePeriod dp, DatePeriod dp1) throws DatabaseException;
    DataRecord readFiscalReportDaily(ProductRef2 key) throws DatabaseException;
    RecordList readPartClearingDocs(ProductRef2 operatorId, DatePeriod start, DatePeriod end, List<ProductRef2> listShiftProfile) throws DatabaseException;
    DataRecord readPartClearingDoc(ProductRef2 partClearingId) throws DatabaseException;
    /**
     * Adds a search phrase and a boolean to the operator and period filter.
     */
    RecordList readReceiptListByPeriod(ProductRef2 operatorId, DatePeriod start, DatePeriod end, String searchPhrase, boolean r) throws DatabaseException;
    /**
     * The three summary reads take a period and a list of refs and return cursors.
     */
    RecordCursor readVatSummary(DatePeriod dp, DatePeriod dp1, List<ProductRef2> operatorList) throws DatabaseException;
    RecordCursor readItemVatSummary(DatePeriod dp, DatePeriod dp1, List<ProductRef2> operatorList) throws DatabaseException;
    RecordCursor readReceiptTotals(DatePeriod dp, DatePeriod dp1, List<ProductRef2> list) throws DatabaseException;
    RecordCursor readOperatorPrePaid(DatePeriod dp, DatePeriod dp1, ProductRef2 operatorId) throws DatabaseException;
    RecordCursor readOperatorBills(DatePeriod dp, DatePeriod dp1, ProductRef2 operatorId) throws DatabaseException;
    RecordCursor readOperators() throws DatabaseException;
    RecordCursor readOperatorShifts(ProductRef2 operatorId, DatePeriod start, DatePeriod end) throws DatabaseException;
    /**
     * The ByOperators and ByPosGroup variants take a list of refs where the plain form takes one
     * operator.
     */
    RecordCursor readOperatorShiftsByOperators(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException;
    RecordCursor readOperatorShiftsByPosGroup(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException;
    RecordCursor readOperatorReceipts(ProductRef2 operatorId, DatePeriod start, DatePeriod end) throws DatabaseException;
    RecordCursor readReceiptsByOperators(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException;
    RecordCursor readReceiptsByPosGroupDetailed(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException;
    RecordCursor readAddedOperatorReceipts(ProductRef2 o, DatePeriod start, DatePeriod end) throws DatabaseException;
    RecordCursor readAddedOperatorReceiptsByPosGroup(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException;
    RecordCursor readMainOperatorReceipts(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException;
    RecordCursor readCashierReportDoc(ProductRef2 opertorShiftReportId, DatePeriod start, DatePeriod end) throws DatabaseException;
    RecordCursor readPosGroupReportDocs(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException;
    RecordCursor readCashierReportDocs(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException;
    RecordCursor readShiftReceipts(ProductRef2 shiftId) throws DatabaseException;
    RecordCursor readShiftPayments(ProductRef2 shiftId) throws DatabaseException;
    /**
     * The only reader that can refuse its input: an unsupported requestType throws
     * UnsupportedDocumentTypeException.
     */
    DataRecord readDocument(DataRequest requestType, ProductRef2 documentId) throws UnsupportedDocumentTypeException, DatabaseException;
    DataRecord readReceiptForPrint(ProductRef2 documentId) throws DatabaseException;
    RecordCursor readVatRates() throws DatabaseException;
    void deactivatePos(ProductRef2 key) throws DatabaseException;
    /**
     * Besides DatabaseException, it can reject the POS data with PosDataException; it returns the
     * written record.
     */
    DataRecord writePos(DataRecord posData) throws DatabaseException, PosDataException;
    void deletePosGroup(ProductRef2 posGroupId) throws DatabaseException;
    DataRecord writePosGroup(DataRecord posGroup) throws DatabaseException;
    /**
     * Tasks are created from a record, found by id and period, and completed with the id of a
     * user.
     */
    ProductRef2 createTask(DataRecord taskData) throws DatabaseException;
    RecordCursor findTasks(ProductRef2 taskId, DatePeriod period) throws DatabaseException;
    void completeTask(ProductRef2 taskId, ProductRef2 userId) throws DatabaseException;
    /**
     * Keyed by a cashier report document id.
     */
    DataRecord readPaymentCounters(ProductRef2 cachierReportDocId) throws DatabaseException;
    /**
     * The three factories return a DbAction and declare no exceptions.
     */
    DbAction createControllerAction();
    DbAction createControllerTask();
    DbAction createAdaptedAction();
    RecordCursor selectPosProductGroups(ProductRef2 posId) throws DatabaseException;
    /**
     * Both take the group first and the POS second.
     */
    void removeProductGroup(ProductRef2 groupId, ProductRef2 posId) throws DatabaseException;
    void assignProductGroup(ProductRef2 groupId, ProductRef2 posId) throws DatabaseException;
    RecordCursor readPosGroups() throws DatabaseException;
    RecordCursor listPosJoinGroup() throws DatabaseException;
    RecordCursor readOperatorReports(ProductRef2 operatorId, DatePeriod startDate, DatePeriod endDate) throws DatabaseException;
}
