package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import unnamed.Callback;
import unnamed.CacheMode;
import unnamed.ConfigException;
import unnamed.ConfigException3;
import unnamed.ConnectionHolder;
import unnamed.DataHolder;
import unnamed.DataList;
import unnamed.DataListener;
import unnamed.DataListener2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Callback;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DefaultReceiptEditor;
import unnamed.FrozenReceiptEditor;
import unnamed.IdentifierFactory;
import unnamed.ItemRecords;
import unnamed.KitchenOrders;
import unnamed.Logger;
import unnamed.PaymentMethod;
import unnamed.PointsRules;
import unnamed.StockChangeMode;
import unnamed.ProductQuery;
import unnamed.ProductRef2;
import unnamed.ProductSerials;
import unnamed.ReceiptChangeSet;
import unnamed.ReceiptEditor;
import unnamed.ReceiptLinks;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSaveResult;
import unnamed.RecipeTemplateList;
import unnamed.RecordAction;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordSort;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.Amount;
import unnamed.DocumentRecords;

/**
 * DbController for the PCM database. Many operations this database does not carry throw
 * DatabaseException, while others return empty lists, null, 0 or do nothing, so callers must
 * handle both outcomes.
 */
class PcmDbController implements DbController {

    private CacheMode scope = CacheMode.ALL;
    private Boolean includeHidden = false;
    private Boolean autoCommit2 = true;

    private Boolean autoFlush = true;
    private boolean enabled = true;

    private ConnectionHolder dbSchema = null;

    private StockChangeMode printMode = StockChangeMode.YES;
    private boolean active = false;
    private DatePeriod date = DateUtils.now();
    private Boolean cacheLoaded = false;
    private FilterMode filterMode = FilterMode.ALL;
    private Integer pageSize = 10;
    private boolean activeOnly = true;
    private boolean enabledK = true;
    private final String sessionName = "POSSesja";

    private DataHolder connectionN = null;
    String connectString = "";

    private Integer cashRegisterId = 0;

    private static Integer count = 0;

    private ConnectionProvider connectionProvider = null;

    private Thread workerThread = null;
    private PosGroupRowMapper dbContext = null;
    private boolean closed = false;

    private ArrayList<DataListener2> items = null;
    final int maxRetries = 12;
    private String configId = "0";
    int counter = 0;
    int step = 1;
    IdentifierFactory idResolver = null;
    String info;

    final Integer batchSize = 2000;

    private boolean monitoringEnabled = true;
    private static Logger connectionManager = null;

    SchedulePriceBuffer resultCache;

    private boolean fullTaxFlag = true;
    private int cachedCount = 0;
    /**
     * Static, so enabling the schedule cache affects all instances at once.
     */
    private static boolean cacheEnabled = false;
    private final String dateTimeFormat = "yyyyMMddHHmmss";

    /**
     * Builds the number, sequence value and server timestamp for a new document of the given
     * request type. The returned map holds "NrDok" (formatted number), "Kolejny" (sequence value)
     * and "serwerTime" (server time as Timestamp).
     */
    private DataRecord buildNumberedDoc(DbConnection3 connection, DataRequest request, int status) throws DatabaseException {
        int tt = DocumentQueries.typeCode(request);

        // Refunds use counter type 11 instead of the code typeCode derives from the request. This
        // changes only which counter row is advanced; mask lookup still goes through the request.
        if (request == DataRequest.RECEIPT_REFUND) {
            tt = 11;
        }
        boolean serverTime = false;
        int inernalKolejny;
        DatePeriod creationTime;

        String name = DocumentQueries.maskSql(request, false);
        String type = DocumentQueries.tableName(request, false);
        // A mask made only of whitespace counts as missing and triggers the register fallback.
        // trim() is called on the result, so readNumberMask must return a non-null string.
        String docType = DbQueries.readNumberMask(connection, name, type, DocumentQueries.keyColumn(request), fullTaxFlag, DocumentQueries.defaultMask(request));

        // brak maski ogólnej - maska dla kasy
        if (docType.trim().length() == 0) {
            // From here on this flag means the register-level mask is in use. It selects the
            // register counter below and is passed on to formatDocument.
            serverTime = true;
            docType = DbQueries.readRegisterNumberMask(connection, DocumentQueries.maskSql(request, true), DocumentQueries.tableName(request, true), DocumentQueries.registerKeyColumn(request, cashRegisterId.intValue()), fullTaxFlag, DocumentQueries.defaultMask(request), cashRegisterId.intValue());
        }

        // With fullTaxFlag set, the sequence comes from cachedCount and no counter is read or
        // advanced in the database. Otherwise the counter matches the mask's source: the
        // per-register counter when the register mask was used, else the general one.
        if (fullTaxFlag) {
            inernalKolejny = cachedCount;
        } else if (serverTime) {
            inernalKolejny = DbQueries.nextRegisterCounter(connection, DocumentQueries.counterSql(request, true), DocumentQueries.tableName(request, true), DocumentQueries.registerKeyColumn(request, cashRegisterId.intValue()), tt, cashRegisterId.intValue());
        } else {
            inernalKolejny = DbQueries.nextCounter(connection, DocumentQueries.counterSql(request, false), DocumentQueries.tableName(request, false), DocumentQueries.keyColumn(request), tt);
        }

        // Server time is read after the counter is taken. The same instant goes into the formatted
        // number and into "serwerTime", so both always agree.
        creationTime = DbQueries.readServerTime(connection);
        String bulkInsert = new String(formatDocument(creationTime, inernalKolejny, docType, serverTime, status));

        DataMap result = new DataMap();

        result.put("NrDok", bulkInsert);
        result.put("Kolejny", Integer.valueOf(inernalKolejny));
        result.put("serwerTime", creationTime.toTimestamp());
        return result;
    }

    @Override
    public pl.com.galnolix.pcpos7.application.main.DbInfo createDbInfo() {
        return new PcmDbInfo(connectionProvider.getConnectionInfo());
    }

    @Override
    public RecordCursor readInvoiceList(DatePeriod from, DatePeriod to, String onlyWithoutRelated, String oryginal, ProductRef2 docId) throws DatabaseException {
        return ReceiptDocuments.readList(36, from, to, connectionProvider.getConnection(), true);
    }

    @Override
    public RecordCursor readType8DocumentList(DatePeriod from, DatePeriod to, String onlyWithoutRelated, String oryginal, ProductRef2 docId) throws DatabaseException {
        return ReceiptDocuments.readList(8, from, to, connectionProvider.getConnection(), true);
    }

    @Override
    public DataRecord readReceiptDocument(ProductRef2 docId) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        // Reads through a connection that is not released here; the trailing true flag is passed
        // to the reader as with the other list reads.
        return ReceiptDocumentDao.read(docId, idResolver, connection, true);
    }

    @Override
    public DataRecord readInvoice(ProductRef2 docRef) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();

        return ReceiptDocuments.readDocument(36, docRef, readColumns(), connection, true);
    }

    @Override
    public void updateForPeriod(Callback callback, DatePeriod yearNumber) throws DatabaseException {
        throw new DatabaseException("Metoda nie zaimplementowana", "Metoda nie zaimplementowana");
    }

    public RecordCursor readPriceSchedulesSince(Timestamp début) throws DatabaseException {
        // Returns only schedules changed since the given timestamp; readPriceSchedules below
        // returns all of them.
        return SchedulePriceBuffer.readChangedSince(connectionProvider.getConnection(), début, idResolver, true);
    }

    public RecordCursor readPriceSchedules() throws DatabaseException {
        return SchedulePriceBuffer.readAll(connectionProvider.getConnection(), idResolver, true);
    }

    /**
     * The connection is released in finally, so it is returned even when the write throws.
     */
    void writePriceSchedule(DataRecord record) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        try {
            SchedulePriceBuffer.write(connection, record, idResolver, false);
            return;
        } finally {
            connection.release();
        }
    }

    @Override
    public String getDatabaseType() {
        return "PCM";
    }

    @Override
    public ArrayList<ReceiptLotBatch> writeFormula(ProductQuery writeFormula, DataRequest request) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeFormula ");
    }

    @Override
    public void setOrderStatus(String kuchennyOrderId, String jsonTreway, int status) {
    }

    @Override
    public RecordList readStocktakingList(boolean skontrum) {
        // Always an empty list of STRUCT values, whatever skontrum is.
        return new DataList(ValueType.STRUCT);
    }

    @Override
    public String readTaskState(ProductRef2 orderId, String podBaza, String businessName) throws DatabaseException {
        throw new DatabaseException("Metoda nie jest zaimplementowana");

    }

    @Override
    public void writeTaskState(ProductRef2 taskId, String category, String orderState) {

    }

    @Override
    public void updateTaskState(ProductRef2 Taskid, String Category, String newState) {

    }

    @Override
    public void writeTaskAttribute(ProductRef2 Taskid, String Category, String taskCategorySubatrybute, String Value) {

    }

    @Override
    public DataRecord readLots(ProductRef2 itemId, Amount quantityWanted, boolean tym) throws DatabaseException {

        throw new DatabaseException("[readLots] Metoda nie jest zaimplementowana");
    }

    @Override
    public HashMap<String, RecordList> readLotsForItems(ProductRef2[] itemId) throws DatabaseException {
        throw new DatabaseException("[readLots] Metoda nie jest zaimplementowana");
    }

    @Override
    public void reserveLot(ProductRef2 lotId, Amount adjustQt, boolean finish) throws DatabaseException {
        throw new DatabaseException("[reserveLot] Metoda nie jest zaimplementowana");
    }

    @Override
    public void reserveLotWithdraw(ProductRef2 lotId, Amount count) throws DatabaseException {
        throw new DatabaseException("[reserveLotWidthdraw] Metoda nie jest zaimplementowana");
    }

    /**
     * The lot methods of this controller always throw, so callers must check this flag before
     * calling them.
     */
    @Override
    public boolean isLotsSupported() {
        return false;
    }

    @Override
    public RecordCursor operatorProfileReadList() throws DatabaseException {
        throw new DatabaseException("[operatorProfileReadList] Metoda nie jest zaimplementowana");
    }

    DataRecord[] readByKey(String nipFrm) throws DatabaseException {
        return DbQueries.readByKey(currentConnection(), nipFrm);
    }

    void writeValue(String tableName, Amount value) throws DatabaseException {
        DbQueries.writeValue(currentConnection(), tableName, value);
    }

    DataRecord[] readAllRecords() throws DatabaseException {
        return DbQueries.readAll(currentConnection());
    }

    @Override
    public RecordList readPriceScheduleStruct() throws DatabaseException {
        // cacheEnabled is static, so this choice is shared by every controller instance. With
        // caching on, the buffer is loaded on first use and reloaded on each later call, so every
        // call reflects the current database.
        if (cacheEnabled) {
            if (resultCache == null) {
                resultCache = SchedulePriceBuffer.load(connectionProvider.getConnection(), idResolver, true);
            } else {
                SchedulePriceBuffer.reload(connectionProvider.getConnection(), resultCache, idResolver, true);
            }
        }
        return resultCache.buildProductsStruct();
    }

    @Override
    public void addChangeListener(ReceiptChangeSet changeSet) throws DatabaseException {
        // dodaj listener
        if (cacheEnabled) {
            if (resultCache == null) {
                resultCache = SchedulePriceBuffer.load(connectionProvider.getConnection(), idResolver, true);
            } else {
                SchedulePriceBuffer.reload(connectionProvider.getConnection(), resultCache, idResolver, true);
            }
            // Listeners are registered only while caching is on. Otherwise the call does nothing
            // and no notifications will arrive.
            resultCache.addListener(changeSet);
        }
    }

    @Override
    public void removeChangeListener(ReceiptChangeSet changeSet) throws DatabaseException {
        if (cacheEnabled) {
            if (resultCache == null) {
                resultCache = SchedulePriceBuffer.load(connectionProvider.getConnection(), idResolver, true);
            } else {
                SchedulePriceBuffer.reload(connectionProvider.getConnection(), resultCache, idResolver, true);
            }
            // Removal also reloads the buffer first, the same as adding, so it costs a database
            // read.
            resultCache.removeListener(changeSet);
        }
    }

    /**
     * Writes the refund invoice through writeDocument, then inside one transaction retypes it,
     * links it to the receipt and records a description. After the commit it rewrites totals, adds
     * links and a settlement, and copies the base invoice with its items. If writeDocument fails
     * with ConfigException, the error is printed and an empty map is returned with no further
     * database work.
     */
    @Override
    public DataRecord writeRefundInvoice(DataRecord refundRec) throws DatabaseException {
        DataMap result = new DataMap();

        DataRecord Invoice = null;
        DbConnection3 connection = connectionProvider.getConnection();

        try {
            Invoice = writeDocument(refundRec, DataRequest.RECEIPT_REFUND_INVOICE);
        } catch (ConfigException e) {
            e.printStackTrace();
        }

        ProductRef2 baseReceiptIdNewStyle;
        ProductRef2 refundRecRef;

        if (Invoice != null) {
            try {
                beginTransaction(connection);
                baseReceiptIdNewStyle = refundRec.getRef("ReceiptId");
                Integer baseReceiptId = idResolver.toId(baseReceiptIdNewStyle);

                refundRecRef = Invoice.getRef("DocId");
                Integer InvoiceId = idResolver.toId(refundRecRef);

                ArrayList RecPars = DbConnectionFactory.newParams();

                DatePeriod payDayNotNull = DateUtils.from(refundRec.getTimestamp("DateOfIssue"));
                // DateOfIssue is cut down to year, month and day so the description carries the
                // date without a time part.
                DatePeriod payDay = DateUtils.of(payDayNotNull.getYear(), payDayNotNull.getMonth(), payDayNotNull.getDay());

                Integer docId = InvoiceId;
                // Parameter 1 is the new document type and 2 is the DokId, matching the order of
                // the placeholders in sqlPay.
                RecPars.add(DbConnectionFactory.param(1, 37));
                RecPars.add(DbConnectionFactory.param(2, docId));

                // zmiana typu dokumentu na 37
                String sqlPay = "UPDATE dok SET TypDok= ? WHERE DokId = ? ";
                DbConnectionFactory.execute(connection, sqlPay, RecPars, "", false);

                ArrayList RecPars1 = DbConnectionFactory.newParams();
                RecPars1.add(DbConnectionFactory.param(1, docId));
                String sql1 = DocumentQueries.cashierSql();

                DbConnectionFactory.execute(connection, sql1, RecPars1, "", false);

                // Positions 1 to 3 bind invoice id, the literal 29 and base receipt id to
                // documentLinkSql. Their order must match that statement's placeholders.
                ArrayList<SqlParam> params = new ArrayList<>();
                params.add(new SqlParam(SqlType.INTEGER, InvoiceId, 1));
                params.add(new SqlParam(SqlType.INTEGER, Integer.valueOf(29), 2));
                params.add(new SqlParam(SqlType.INTEGER, baseReceiptId, 3));

                DbQueries.writeRecord(connection, refundRec, DocumentQueries.documentLinkSql(), params, "ReceiptId", null, getConfigId(), idResolver);
                // The description has the form "InvoiceId;yyyyMMdd;DocNumber". Semicolons in the
                // number become commas so the field always splits into exactly three parts, e.g.
                // DocNumber "FV;12" is stored as "FV,12".
                String kprInternalDescription = "" + InvoiceId + ";" + payDay.format("yyyyMMdd") + ";" + Invoice.getString("DocNumber").replace(";", ",");
                CarDataWriter.write(connection, baseReceiptId.intValue(), 22, kprInternalDescription, false);

                result.put("InvoiceId", idResolver.toRef(InvoiceId.intValue()));
                result.put("DocId", idResolver.toRef(InvoiceId.intValue()));
                result.put("DocCounter", Invoice.getInt("DocCounter"));
                result.put("InvoiceNumber", Invoice.getString("DocNumber"));
                result.put("DocNumber", Invoice.getString("DocNumber"));

                // This commit makes the type change, the cashier update, the link record and the
                // description durable. Everything below runs after it, so a rollback in the catch
                // blocks only reverts work done past this point.
                commitQuietly(connection);

                // sumy faktury przepisane z paragonu zwrotu
                DataRecord invoiceRecord = DocumentRecords.read(InvoiceId, connection, false);
                String[] totalKeys = new String[5];
                totalKeys[0] = "Netto";
                totalKeys[1] = "Brutto";
                totalKeys[2] = "Razem";
                totalKeys[3] = "DoZaplaty";
                totalKeys[4] = "Zaplacono";
                // The invoice is read back after the commit and its five total columns are
                // dropped, so the values merged below replace them rather than clash with them.
                DataRecord invoiceHeader = RecordUtils.without(invoiceRecord, totalKeys);
                DataMap totalsMap = new DataMap();
                totalsMap.put("Netto", refundRec.get("TotalNetto"));
                totalsMap.put("Brutto", refundRec.get("TotalBrutto"));
                // Razem repeats TotalBrutto and Zaplacono repeats TotalToPay, so the stored totals
                // always show gross equal to total and paid equal to due.
                totalsMap.put("Razem", refundRec.get("TotalBrutto"));
                totalsMap.put("DoZaplaty", refundRec.get("TotalToPay"));
                totalsMap.put("Zaplacono", refundRec.get("TotalToPay"));
                DocumentRecords.insert(RecordUtils.merge(invoiceHeader, totalsMap), Invoice.getString("DocNumber"), connection, "", false, connectionManager);

                CarDataWriter.write(connection, InvoiceId.intValue(), 17, refundRec.getString("Reason"), false);

                // dodaj relację
                ReceiptLinks.link(InvoiceId.intValue(), idResolver.toId(refundRec.getRef("BaseInvoiceId")), connection, false);

                // dodaj rozliczenie
                SettlementDao.write(InvoiceId, Integer.valueOf(1), baseReceiptId, new BigDecimal(0), "", connection, false);

                // kopia faktury bazowej jako dokument typu 38 wraz z pozycjami
                DataRecord docIndRecord = DocumentRecords.read(idResolver.toId(refundRec.getRef("BaseInvoiceId")), connection, false);
                // Dropping DokId and DokType lets the copy take type 38 from the merge below and a
                // fresh id from insert. The same keys are reused for the items so each item loses
                // its old DokId.
                String[] docKeys = new String[2];
                docKeys[0] = "DokId";
                docKeys[1] = "DokType";
                DataRecord docIndRecord2 = RecordUtils.without(docIndRecord, docKeys);

                DataMap docIndMap = new DataMap();
                docIndMap.put("DokType", Integer.valueOf(38));
                DataRecord docIndRecord3 = RecordUtils.merge(docIndRecord2, docIndMap);

                // The copy keeps the base invoice's NrDok; no new number is generated for it.
                String docNUmber = docIndRecord2.getString("NrDok");

                int newDocId = DocumentRecords.insert(docIndRecord3, docNUmber, connection, getConfigId(), false, connectionManager);
                RecordCursor ItemRecsBase = ItemRecords.read(idResolver.toId(refundRec.getRef("BaseInvoiceId")), connection, false);

                ArrayList<DataRecord> itemRecordList = new ArrayList<>();

                DataMap RecordUpdateMap = new DataMap();
                // Every copied item is pointed at the new document's id.
                RecordUpdateMap.put("DokId", Integer.valueOf(newDocId));

                // All item rows are collected and the cursor is closed before any insert runs on
                // the same connection.
                while (ItemRecsBase.next()) {
                    itemRecordList.add(RecordUtils.merge(RecordUtils.without(ItemRecsBase.current(), docKeys), RecordUpdateMap));
                }
                ItemRecsBase.close();
                for (DataRecord ItemData : itemRecordList) {
                    ItemRecords.insert(ItemData, connection, "", false, connectionManager);
                }
                // dodaj relację
                ReceiptLinks.link(newDocId, InvoiceId.intValue(), connection, false);

            } catch (DatabaseException ex) {
                rollbackQuietly(connection);
                throw ex;
            } catch (ConfigException ex) {
                rollbackQuietly(connection);
            } catch (RecordException ex) {
                rollbackQuietly(connection);
                throw new DatabaseException("[TPcmDbController:printerWrite]" + describe() + "Błąd przy odczycie ID kasy ", ex);
            } catch (DbException ex) {
                rollbackQuietly(connection);
                throw new DatabaseException("[TPcmDbController:printerWrite]" + describe() + "Błąd przy odczycie ID kasy ", ex);
            } catch (ConfigException3 ex) {
                rollbackQuietly(connection);
                throw new DatabaseException("[TPcmDbController:printerWrite]" + describe() + "Błąd przy konwersji daty dokumentu ", ex);
            } finally {
                // Released on every path once the invoice exists, including the rethrowing
                // catches.
                connection.release();
            }
        }

        return result;
    }

    /**
     * Returns the invoice, and when a settlement row exists, the connected receipt merged in under
     * "Receipt". Only the first settlement row is used. With none, the invoice is returned alone.
     */
    @Override
    public DataRecord readInvoiceWithReceipt(ProductRef2 thCancelledTIerino) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();

        DataRecord result = ReceiptDocuments.readDocument(36, thCancelledTIerino, readColumns(), connection, false);

        RecordCursor receiptProduct;
        String[] keys;
        DataRecord incomingRecord;
        try {

            receiptProduct = SettlementDao.readByDocument(thCancelledTIerino, connection, idResolver, false);
            incomingRecord = null;
            if (receiptProduct.next()) {
                incomingRecord = receiptProduct.current();
            }
            receiptProduct.close();

            if (incomingRecord == null) {
                return result;
            }

            // ConnectedDok is an integer id and is turned back into a reference before the receipt
            // is read.
            int oRigIdInt = incomingRecord.getInt("ConnectedDok");

            DataRecord oRigRecord = ReceiptDocuments.readReceipt(idResolver.toRef(oRigIdInt), idResolver, connection, false);
            DataMap store = new DataMap();
            store.put("Receipt", oRigRecord);
            keys = new String[1];
            keys[0] = "Receipt";
            result = RecordUtils.merge(result, store);
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getDescription(), ex);
        } catch (RecordException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getLocalizedMessage(), ex);
        } finally {
            connection.release();
        }
        return result;

    }

    @Override
    public RecordCursor readDefaultDocumentList(DatePeriod from, DatePeriod to, String onlyWithoutRelated, String oryginal, ProductRef2 filterRelactedTo) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();

        return ReceiptDocuments.readList(DocumentQueries.DEFAULT_LIST_DOC_TYPE, from, to, connection, true);
    }

    @Override
    public RecordList readPriceScheduleList() throws DatabaseException {
        return SchedulePriceBuffer.readList(connectionProvider.getConnection(), idResolver, true);
    }

    @Override
    public DataRecord readPriceSchedule(ProductRef2 cahceProductKey) throws DatabaseException {
        return SchedulePriceBuffer.read(connectionProvider.getConnection(), cahceProductKey, idResolver, true);
    }

    @Override
    public RecordCursor readFeed(String feedType, Amount skieroId) throws DatabaseException {
        throw new DatabaseException("Metoda nie zaimplementowana");
    }

    @Override
    public void writeDocumentCounter(DataRequest request, int counterValue, DatePeriod period, int registerId) throws DatabaseException {
        throw new DatabaseException("Metoda nie zaimplementowana");
    }

    public DataRecord[] readPointsRules() throws Exception {
        return PointsRules.readAll(currentConnection(), idResolver);
    }

    @Override
    public Amount calculatePoints(ProductRef2 Clientid, DataRecord item, ProductRef2 RecordId) throws DatabaseException, DbException {
        // The client reference is resolved to an integer id and passed through removePending
        // before points are calculated. The original reference is still passed as well.
        int artIdIResolved = removePending(idResolver.toId(Clientid));
        return PointsRules.calculate(currentConnection(), RecordId, Clientid, artIdIResolved, item, idResolver, true);

    }

    @Override
    public void writeKitchenOrderNumber(ProductRef2 docId, String serial) throws DatabaseException {
        try {
            KitchenOrders.writeField(idResolver.toId(docId), 82, serial, connectionProvider.getConnection(), true);
            return;
        } catch (Throwable e) {
            throw new DatabaseException("Nie można zapisać numeru zamówienia kuchennego", e);
        }

    }

    public RecordCursor readBySerial(String aCode) throws DatabaseException, DbException {
        return ProductSerials.read(currentConnection(), aCode, idResolver);
    }

    @Override
    public ReceiptSaveResult rcpEvent(ProductRef2 ref, boolean isCloseWhenSuccess) throws DatabaseException {

        throw new DatabaseException("rcpEvent - funkcja nieobsługiwana");
    }

    @Override
    public void setListener(DataListener tdo) {
        // TODO: nieobsłużona
    }

    @Override
    public ProductRef2 operatorProfileWrite(DataRecord profileRec) throws DatabaseException {
        throw new DatabaseException("operatorProfileWrtie - funkcja nieobsługiwana");
    }

    @Override
    public DataRecord[] readProductIdBySerialNumber(String serialNumber) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2 : readProductIdBySerialNumber ");
    }

    @Override
    public HashMap<String, Amount> readProductIdBySerialNumberTab(String[] serialNumbers) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2 : readProductIdBySerialNumberTab ");
    }

    @Override
    public ReceiptEditor createReceiptEditor() {
        return new DefaultReceiptEditor();
    }

    @Override
    public RecordCursor readAirlines() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: readAirlines ");
    }

    @Override
    public RecordCursor readAirports() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: readAirports ");
    }

    @Override
    public DataRecord readReceiptProductByIdAndTime(ProductRef2 productId, DatePeriod time) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: readReceiptProductByIdAndTime ");
    }

    @Override
    public DataRecord saveSSDocument(DataRecord document) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: saveSSDocument ");
    }

    @Override
    public boolean isAnySSDocumentThisDayWritten() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: isAnySSDocumentThisDayWritten ");
    }

    @Override
    public FrozenReceiptEditor freezeReceiptEditorInDatabase(DataRecord frozenReceiptRec) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: freezeReceiptEditorInDatabase ");
    }

    @Override
    public void cashierLogin(ProductRef2 cashierId) {
    }

    @Override
    public void setActivateProduct(ProductRef2 docRef, boolean noFiskal) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: setActivateProduct ");
    }

    @Override
    public RecordCursor readMenuItems(String menuUSerType, String[] keys) {
        // Always an empty cursor, never null, so callers can iterate without a null check.
        RecordCursor rc = RecordUtils.toCursor(new DataRecord[0]);
        return rc;
    }

    @Override
    public void setCorrectedReceiptAsReaded(ProductRef2 receiptId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: setCorrectedReceiptAsReaded ");
    }

    @Override
    public DataRecord getProcurementDocument(ProductRef2 documentId) {
        return null;
    }

    @Override
    public void updatePaymentMethod(PaymentMethod paymentMethod, ProductRef2 documentId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: updatePaymentMethod ");
    }

    @Override
    public DatePeriod getShiftedDate(int roundingHoursShift) {
        return null;
    }

    @Override
    public int readUnitNumber(ProductRef2 snunitGid) {
        return 0;

    }

    @Override
    public DatePeriod readUnitDate(ProductRef2 snunitGid) {
        return null;

    }

    @Override
    public List<RecipeTemplateList> readRecipeTemplates(ProductRef2 Product, boolean defExclude) {
        return new ArrayList<RecipeTemplateList>();
    }

    @Override
    public DataRecord lastCloseSafePaymentRead() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: lastCloseSafePaymentRead ");
    }

    @Override
    public DataRecord safeStatusRead() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: safeStatusRead ");
    }

    @Override
    public void setInterval(int interval) {
    }

    @Override
    public DataRecord readLotsForItem(ProductRef2 itemId, ProductRef2 serial) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsForItem ");
    }

    @Override
    public DataRecord getOneFrozenReceiptEditorFromDatabase(ProductRef2 refOrderInProgress, boolean onlyHeadInfo) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getOneFrozenReceiptEditorFromDatabase ");
    }

    @Override
    public boolean isSafeOpen() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: isSafeOpen ");
    }

    @Override
    public void backupDatabase(Callback conn, String tmpPath, String plik, boolean autoClose) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: backupDatabase ");
    }

    @Override
    public DataRecord getLastCashierClearing(ProductRef2 sklepId, Callback callBack, boolean inverse) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getLastCashierClearing ");
    }

    @Override
    public RecordList getFirstOpenPaymentAtDay(DatePeriod includeFrom, int howMuch, Callback less) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getFirstOpenPaymentAtDay ");
    }

    @Override
    public RecordCursor readDispenserTransactionsList(DatePeriod dateFromRec, DatePeriod date) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readDispenserTransactionsList ");

    }

    @Override
    public DataRecord readLastLot(String lotNum, Amount itemId, ProductRef2 Order) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLastLot ");
    }

    @Override
    public String readParamConfigTable(String configName, String path) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readParamConfigTable ");
    }

    @Override
    public void writeParamConfigTable(String configName, String path, String comment, boolean useTransaction) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeParamConfigTable ");
    }

    @Override
    public void removeParamConfigTable(String configName, String path) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: removeParamConfigTable ");
    }

    @Override
    public Amount readProductAmount(ProductRef2 ProductId, Amount UnitId, ProductRef2 uintID) {
        return null;
    }

    @Override
    public RecordCursor readSalesPointList(int[] idSalesPoint, DatePeriod from, DatePeriod to, RecordAction fromModeServer, ProductRef2 objecId, Integer dataCahe, RecordSort dbThread) {
        return null;
    }

    @Override
    public DataRecord[] customerReadByCarLicensePlate(String string, boolean discountedClient) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByCarLicensePlate ");
    }

    @Override
    public DataRecord[] customerReadByNip(String nip) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByNip ");
    }

}
