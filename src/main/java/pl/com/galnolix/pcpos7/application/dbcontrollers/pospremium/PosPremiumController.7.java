package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.DocumentFormulaType;
import pl.com.galnolix.pos72db.DocumentLink;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.ReceiptDao;

import unnamed.TextCipher;
import unnamed.ItemEntry;
import unnamed.ItemWriter;
import unnamed.ReceiptLotBatch;
import unnamed.ProductQuery;
import unnamed.RecipeTemplateList;
import unnamed.RecipeTemplateNode;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.ProductLookupException;
import unnamed.StorageException;
import unnamed.DataAccess2;
import unnamed.DataRequest;
import unnamed.DataListener2;
import unnamed.Callback;
import unnamed.Config;
import unnamed.DbException;
import unnamed.DbType;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.NamedQueryParams;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.DbConnection;

class PosPremiumController implements DataAccess2 {

    ConcurrentHashMap<String, ProductRef2> retCache = null;
    ConcurrentHashMap<String, String> stringCache = null;
    StockCache helper;
    private Config settings;
    private boolean busy = false;
    private ProductRef2 currentRet;
    private ProductRef2 currentReceipt = null;
    private int posNumber = 0;
    private ProductRef2 adminPosRet = null;
    private DbConnection paymentQuery = null;
    private ArrayList<DataListener2> listeners = new ArrayList<>();
    private DbConnection backupDb = null;
    private pl.com.galnolix.pos72db.DbVersion amount = pl.com.galnolix.pos72db.DbVersion.ZERO;
    PospremiumDbController controller = null;
    private boolean autoCommit = true;
    private boolean closing;
    private String message = "";
    String connectString = "";
    private String dbUser = "";
    private boolean local = false;
    private SyncTask syncTask = null;
    private UpdateTask updateTask = null;
    private DataRecord currentDoc;
    private String databaseName = "Database";

    @Override
    public DataRecord closeShiftWithDocument(ProductRef2 operatorId, boolean run, DataRecord doc) throws DatabaseException {
        DataMap ret = new DataMap();
        try {
            if (doc != null) {
                ProductRef2 currencyId = doc.getId("CurrencyId");
                DataRecord currency = null;

                // The currency stays null when the document carries an empty CurrencyId.
                if (!currencyId.isEmpty()) {
                    currency = getCurrencyByRet(currencyId);
                }

                RecordCursor paymentForms = loadPaymentForms();

                // first payment form of type 0 (cash)
                boolean cashPaymentFound = false;
                DataRecord temp = null;
                // Takes the first payment form of type 0. If none has type 0, temp is left holding
                // the last form read, or null when the list is empty, and that value is passed on
                // to createDocument.
                while (cashPaymentFound == false && paymentForms.hasNext()) {
                    temp = paymentForms.nextRecord();
                    int paymentFormType = temp.getInteger("type");
                    if (paymentFormType == 0) {
                        cashPaymentFound = true;
                    }
                }
                boolean netPrice = pl.com.galnolix.pcpos7.application.main.AppSettings.getInstance().getConfig().isNetPrice();
                doc = pl.com.galnolix.pos72db.DbLibDocument.createDocument(doc, pl.com.galnolix.pos72db.DocumentFormulaType.DOCUMENT_ON_CLOSE, currency, operatorId, temp, getStationName(), getStation(), getDefaultRet(), getMainConnection(), true, true, netPrice);
                if (doc.hasValue("DocNumber")) {
                    ret.put("DocNumber", doc.getString("DocNumber"));
                }
                if (doc.hasValue("DocId")) {
                    ret.put("DocId", doc.getId("DocId"));
                }
            }
        } catch (RecordException ex) {
            throw new DatabaseException(ex.getMessage());
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            ex.printStackTrace();
        }
        // With offline mode allowed, the same shift link and status are written to both the main
        // and the local database, main first. A failure on the local write leaves the main one
        // already done.
        if (isOfflineAllowed() && !OperatorShiftDb.isDisabled()) {
            try {
                ProductRef2 shiftId = OperatorShiftDb.newShiftId();
                // currentDoc must already be set, because its sessionId links the new shift to the
                // session.
                OperatorShiftDb.linkSession(getMainConnection(), operatorId, currentDoc.getId("sessionId"), shiftId, true);
                OperatorShiftDb.linkSession(getLocalDb().getConnection(), operatorId, currentDoc.getId("sessionId"), shiftId, true);
                // The returned ShiftStatus is always the stored status plus one: run stores 1 and
                // returns 2, otherwise it stores 2 and returns 3.
                if (run) {
                    OperatorShiftDb.setShiftStatus(getMainConnection(), operatorId, shiftId, 1, false, null, true);
                    OperatorShiftDb.setShiftStatus(getLocalDb().getConnection(), operatorId, shiftId, 1, false, null, true);
                    ret.put("ShiftStatus", Integer.valueOf(2));
                } else {
                    OperatorShiftDb.setShiftStatus(getMainConnection(), operatorId, shiftId, 2, false, null, true);
                    OperatorShiftDb.setShiftStatus(getLocalDb().getConnection(), operatorId, shiftId, 2, false, null, true);
                    ret.put("ShiftStatus", Integer.valueOf(3));
                }
                ret.put("shiftId", shiftId);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage());
            } catch (RecordException ex) {
                throw new DatabaseException(ex.getMessage());
            }
        } else {
            try {
                ProductRef2 shiftId;
                shiftId = OperatorShiftDb.newShiftId();
                OperatorShiftDb.linkSession(getMainConnection(), operatorId, currentDoc.getId("sessionId"), shiftId, true);
                if (run) {
                    OperatorShiftDb.setShiftStatus(getMainConnection(), operatorId, shiftId, 1, false, null, true);
                    ret.put("ShiftStatus", Integer.valueOf(2));
                } else {
                    OperatorShiftDb.setShiftStatus(getMainConnection(), operatorId, shiftId, 2, false, null, true);
                    ret.put("ShiftStatus", Integer.valueOf(3));
                }
                ret.put("shiftId", shiftId);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage());
            } catch (RecordException ex) {
                throw new DatabaseException(ex.getMessage());
            }
        }

        // busy is cleared only when no exception was thrown above.
        busy = false;
        return ret;
    }

    @Override
    public void selectPos(String label, String posNo, int defaultRate) throws DatabaseException {
        boolean forUpdate = false;
        // Row locking during registration is requested only when the backup database is
        // PostgreSQL.
        if (getBackupDb().getDbType() == DbType.POSTGRESQL) {
            forUpdate = true;
        }
        try {
            pl.com.galnolix.pos72db.PosDbOperator.registerPos(getMainConnection(), label, posNo, defaultRate, getStationName(), forUpdate, true);
            DataRecord data = backupDb.getPosRecord(posNo);
            if (data != null) {
                // A station with PosPremiumType 2 is rejected. The StorageException is caught by
                // the outer catch and rethrown as a DatabaseException. When no record exists for
                // posNo, currentRet, posNumber and message keep their earlier values.
                if (data.getInteger("PosPremiumType") == 2) {
                    throw new StorageException("Nieprawidłowo skonfigurowane stanowisko kasowe");
                } else {
                    currentRet = data.getId("PosId");
                    posNumber = data.getInteger("Number");
                    message = posNo;
                }
            }
            try {

                // Station "999" is looked up separately. Any failure in this lookup is swallowed,
                // and adminPosRet is set only when that station has PosPremiumType 1.
                DataRecord adminPos = backupDb.getPosRecord("999");
                if (adminPos != null) {
                    if (adminPos.getInteger("PosPremiumType") == 1) {
                        adminPosRet = adminPos.getId("PosId");
                    }
                }
            } catch (Throwable ex) {

            }
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getLocalizedMessage(), ex);
        }

    }

    /**
     * dostęp do konkretnych parametrów opisu dokumentu
     */
    @Override
    public DataRecord readDocDescriptions(DataRequest properties) throws DatabaseException {
        try {
            return pl.com.galnolix.pos72db.DocumentNumberFormats.read(getMainConnection(), properties.toString(), true);
        } catch (RecordException ex) {
            throw new DatabaseException("Błąd przy odczycie opisów dokumentu ", ex);
        } catch (DbException ex) {
            throw new DatabaseException("Błąd przy odczycie opisów dokumentu ", ex);
        }
    }

    @Override
    public void writeDocDescriptions(DataRequest dataMap, boolean removeStamp, String[] stamp) throws DatabaseException {
        try {
            // The local database is written only when this controller is local and operator shifts
            // are not disabled. Otherwise the main connection is used.
            if (isLocal() && !OperatorShiftDb.isDisabled()) {
                pl.com.galnolix.pos72db.DocumentNumberFormats.write(getLocalDb().getConnection(), dataMap.toString(), removeStamp, stamp, true, true);
            } else {
                pl.com.galnolix.pos72db.DocumentNumberFormats.write(getMainConnection(), dataMap.toString(), removeStamp, stamp, true, true);
            }
        } catch (DbException ex) {
            throw new DatabaseException("Błąd przy zapisie opisów dokumentu ", ex);

        }
    }

    @Override
    public DataRecord buildSaleResult(DataRecord saleResult) throws DatabaseException {
        DataMap ret;

        boolean netPrice = pl.com.galnolix.pcpos7.application.main.AppSettings.getInstance().getConfig().isNetPrice();
        DataRecord saleDoc = pl.com.galnolix.pos72db.DbLibDocument.prepareDocument(saleResult, controller.isPreloadEnabled());
        // The sale is saved before the packaging document is attempted. A failure in saveSale
        // propagates, while packaging failures below are only printed or logged and never undo the
        // saved sale.
        ret = RecordUtils.toDataMap(controller.saveSale(saleDoc, getStation(), getDefaultRet(), netPrice));
        try {
            if (saleResult.hasValue("udrObrotOpakowaniami")) {
                try {
                    // The packaging document is tied to the sale through the docId returned by
                    // saveSale.
                    ret.put("obrotOpakowaniami", pl.com.galnolix.pos72db.DbLibDocument.createPackagingDocument(saleResult.getNested("udrObrotOpakowaniami"), getMainConnection(), getStationName(), getStation(), getAltRet(), getDefaultRet(), true, pl.com.galnolix.pos72db.DocumentFormulaType.OBROT_OPAKOWANIAMI, true, ret.getId("docId")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            pl.com.galnolix.pcpos7.application.main.AppSettings.getLogger().log(Level.WARNING, ex.getMessage(), ex);
        }

        return ret;
    }

    @Override
    public pl.com.galnolix.pcpos7.application.main.Session openSession() throws DatabaseException, ProductLookupException {
        DbConnection3 dbc = null;
        try {
            dbc = getMainConnection();
            return new PosPremiumSession(dbc, getLogger());
        } finally {
            if (dbc != null) {
                dbc.release();
            }
        }
    }

    @Override
    public void storeItems(ItemEntry[] items) throws DatabaseException {
        DbConnection3 conn = null;

        try {
            conn = getMainConnection();
            ItemWriter wire = new ItemWriter();

            wire.write(conn, items);

        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
    }

    @Override
    public void setExchangePassword(String password) throws DatabaseException {
        DbConnection3 conn = null;
        try {
            conn = getMainConnection();
            // The password is stored encoded through TextCipher and is decoded again by
            // getExchangePassword.
            pl.com.galnolix.pos72db.SettingsTable.setValue(conn, "CMarket", "ExchangePassword", TextCipher.encode(password), false);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.release();
            }
        }

    }

    @Override
    public String getExchangePassword() throws DatabaseException {
        DbConnection3 conn = null;
        String value = "";
        try {
            conn = getMainConnection();
            String data = pl.com.galnolix.pos72db.SettingsTable.getValue(conn, "CMarket", "ExchangePassword", false);
            // A missing setting yields an empty string, not null.
            if (data != null) {
                value = TextCipher.decode(data);
            }
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
        return value;
    }

    @Override
    public void setAccountName(String name) throws DatabaseException {
        DbConnection3 conn = null;

        try {
            conn = getMainConnection();
            pl.com.galnolix.pos72db.SettingsTable.setValue(conn, "CMarket", "NazwaKonta", TextCipher.encode(name), false);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
    }

    @Override
    public String getAccountName() throws DatabaseException {
        DbConnection3 conn = null;
        String value = "";
        try {
            conn = getMainConnection();
            String data = pl.com.galnolix.pos72db.SettingsTable.getValue(conn, "CMarket", "NazwaKonta", false);
            if (data != null) {
                value = TextCipher.decode(data);
            }
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
        return value;

    }

    @Override
    public void setLastServerTime(DatePeriod lastServerTime) throws DatabaseException {
        DbConnection3 conn = null;
        try {
            conn = getMainConnection();
            pl.com.galnolix.pos72db.SettingsTable.setValue(conn, "CMarket", "LastServerTime", lastServerTime.format(), false);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
    }

    @Override
    public DatePeriod getLastServerTime() throws DatabaseException {
        DbConnection3 conn = null;
        DatePeriod ret = null;
        try {
            conn = getMainConnection();
            String value = pl.com.galnolix.pos72db.SettingsTable.getValue(conn, "CMarket", "LastServerTime", false);
            // Returns null when no server time has been stored yet.
            if (value != null) {
                ret = DateUtils.create();
                ret.parse(value);
            }
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
        return ret;
    }

    @Override
    public String getLastReceiptDescription() throws DatabaseException {
        String ret = null;
        DbConnection3 conn = null;
        try {
            conn = getMainConnection();
            int posId = getSettings().getPosId(currentRet);
            // "top 1" is the default row limit. PostgreSQL and MySQL need the "limit 1" form below
            // instead. posId is an int, so only digits are concatenated into the SQL.
            String sql = "select top 1 PosId, ReceiptId, (select Description from ReceiptDescription rd where rd.PosId=r.PosId and rd.ReceiptId=r.ReceiptId and rd.DescType=99) as Description "
                    + "from Receipt r where r.PosId=" + Integer.toString(posId) + " and r.Type=1 order by r.OperationDate desc";
            if (conn.getDbType() == DbType.POSTGRESQL || conn.getDbType() == DbType.MYSQL) {
                sql = "select PosId, ReceiptId, (select Description from ReceiptDescription rd where rd.PosId=r.PosId and rd.ReceiptId=r.ReceiptId and rd.DescType=99) as Description "
                        + "from Receipt r where r.PosId=" + Integer.toString(posId) + " and r.Type=1 order by r.OperationDate desc limit 1";
            }
            DataRecord data = NamedQueryParams.queryRecord(conn, sql,
                    NamedQueryParams.defaults(), (QueryOptions) null, false);
            // Returns null when the station has no type 1 receipt, or when its DescType 99
            // description is absent or null.
            if (data != null && data.hasField("Description") && data.getValue("Description") != null) {
                ret = data.getString("Description");
            }
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
        return ret;
    }

    @Override
    public RecordCursor getInvoiceReceipts(DatePeriod dateStart, DatePeriod dateEnd, String number, String invoiceTitle, ProductRef2 ret) throws DatabaseException {
        try {
            // A null ret defaults to the current station, except in PosAdmin mode, where null is
            // passed on unchanged.
            if (ret == null) {
                if (pl.com.galnolix.pcpos7.application.main.AppSettings.getAppMode() != pl.com.galnolix.pcpos7.application.main.AppMode.PosAdmin) {
                    ret = currentRet;
                }
            }
            // Reads from the local database when this controller is local, otherwise from the main
            // connection.
            if (isLocal()) {
                return ReceiptDao.findReceipts(getLocalDb().getConnection(), DocumentFormulaType.INVOICEFORRECEIPT, dateStart, dateEnd, number, invoiceTitle, ret, null);
            } else {
                return ReceiptDao.findReceipts(getMainConnection(), DocumentFormulaType.INVOICEFORRECEIPT, dateStart, dateEnd, number, invoiceTitle, ret, null);
            }
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public RecordCursor getRefundReceipts(DatePeriod dateStart, DatePeriod dateEnd, String number, String invoiceTitle, ProductRef2 ret) throws DatabaseException {
        try {
            // Same defaulting of a null ret as in getInvoiceReceipts.
            if (ret == null) {
                if (pl.com.galnolix.pcpos7.application.main.AppSettings.getAppMode() != pl.com.galnolix.pcpos7.application.main.AppMode.PosAdmin) {
                    ret = currentRet;
                }
            }
            if (isLocal()) {
                return ReceiptDao.findReceipts(getLocalDb().getConnection(), DocumentFormulaType.RECEIPTREFUND, dateStart, dateEnd, number, invoiceTitle, ret, null);
            } else {
                return ReceiptDao.findReceipts(getMainConnection(), DocumentFormulaType.RECEIPTREFUND, dateStart, dateEnd, number, invoiceTitle, ret, null);
            }
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord findRecord(ProductRef2 docId) throws DatabaseException {
        return RecordFinder.find(docId, getMainConnection(), true);
    }

    @Override
    public DataRecord loadReceiptDocument(ProductRef2 receiptId) throws DatabaseException {
        try {
            return pl.com.galnolix.pos72db.DbLibDocument.loadDocument(getMainConnection(), receiptId, true, true);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public Pos72ReceiptDescription getReceiptDescription(int i, int i1, int i2) throws DatabaseException {
        try {
            return Pos72ReceiptDescription.load(getMainConnection(), i, i1, i2, true);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public pl.com.galnolix.pos72db.DocumentLink findPos(int code, int number, int id, int day, int month) throws DatabaseException {
        DbConnection3 conn = null;
        try {
            conn = getMainConnection();
            // Both code and number must be positive to load by code, number and id. Otherwise the
            // link is searched by month, day and id. A code lookup that finds nothing returns
            // null.
            if (code > 0 && number > 0) {
                DocumentLink pos = new DocumentLink();
                pos.setCode(code);
                pos.setNumber(number);
                pos.setId(id);
                if (pos.load(conn, false)) {
                    return pos;
                } else {
                    return null;
                }
            } else {
                return DocumentLink.find(month, day, id, conn);
            }
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
    }

    @Override
    public void saveDocument(Callback callback, DatePeriod operatorDate) throws DatabaseException {
        try {
            // Sync is begun and updates are suspended before saving. The finally block undoes them
            // in reverse order, even when the save fails.
            if (syncTask != null) {
                syncTask.begin();
            }
            if (updateTask != null) {
                updateTask.suspend();
            }
            DocumentSaver.save(getMainConnection(), callback, operatorDate, true);

        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (updateTask != null) {
                updateTask.resume();
            }
            if (syncTask != null) {
                syncTask.end();
            }
        }
    }

    @Override
    public String getPosNumber() {
        return Integer.toString(amount.intValue());
    }

    @Override
    public List<RecipeTemplateList> loadDocumentTree(ProductRef2 rootId, boolean onlyReceipt) throws DatabaseException {
        // Each recursive call takes its own main connection while the caller still holds its own.
        // A tree of depth n therefore holds n connections at once, and a template that leads back
        // to itself would never stop recursing.
        DbConnection3 conn = getMainConnection();
        List<RecipeTemplateList> lists = new ArrayList<>();

        try {

            lists = RecipeIngredientDao.load(rootId, conn);
            if (onlyReceipt) {
                for (RecipeTemplateList list : lists) {
                    List<RecipeTemplateList> replacements = loadDocumentTree(list.getTemplate().getId(), onlyReceipt);
                    ((RecipeTemplateNode) list).setChildren(replacements);
                }
            }

        } finally {
            if (conn != null) {
                conn.release();
            }
        }

        return lists;
    }

    @Override
    public ArrayList<ReceiptLotBatch> loadItems(ProductQuery itemQuery, DataRequest dataQuery) throws DatabaseException {
        DbConnection3 conn = null;
        ArrayList<ReceiptLotBatch> items;

        try {
            boolean preload = controller.isPreloadEnabled();

            conn = getMainConnection();
            // The lot load runs inside one transaction, so a failure rolls back anything it wrote.
            conn.beginTransaction();
            items = LotDao.load(itemQuery, preload, conn, getStation(), getStationName());

            conn.commit();

        } catch (DbException ex) {
            // Rolls back only when a transaction is still open, because the failure may occur
            // after commit.
            if (conn.isInTransaction()) {
                rollbackTransaction(conn);
            }
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            if (conn.isInTransaction()) {
                rollbackTransaction(conn);
            }
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException2 ex) {
            if (conn.isInTransaction()) {
                rollbackTransaction(conn);
            }
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (SQLException ex) {
            if (conn.isInTransaction()) {
                rollbackTransaction(conn);
            }
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (RecordException ex) {
            if (conn.isInTransaction()) {
                rollbackTransaction(conn);
            }
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
        return items;
    }

    /**
     * Rollback errors are only printed, so the caller's original exception is the one rethrown.
     */
    private static void rollbackTransaction(DbConnection3 conn) {
        try {
            conn.rollback();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public RecordList listShifts(boolean filterRange) throws DatabaseException {
        RecordCursor cursor;
        try {
            cursor = pl.com.galnolix.pos72db.PosDbOperator.loadShifts(filterRange, getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

        // The cursor is copied fully into memory. It is closed only when iteration succeeds.
        DataList shifts = new DataList(ValueType.STRUCT);
        try {
            while (cursor.hasNext()) {
                shifts.add(cursor.nextRecord());
            }
            cursor.close();
        } catch (RecordException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

        return shifts;

    }

    @Override
    public String getConfigValue(ProductRef2 ret, String module, String key) throws DatabaseException {

        // The cache is consulted only when both maps exist. A miss reads from the database without
        // storing the result in stringCache.
        if (stringCache != null && retCache != null) {
            String value = null;
            value = stringCache.get(buildCacheKey(ret, module, key));
            if (value != null) {
                return value;
            }
        }
        return PosConfigDb.getValue(getMainConnection(), ret, module, key, true);
    }

    @Override
    public void removeConfigValue(ProductRef2 ret, String module, String key) throws DatabaseException {
        // The cache entry is dropped before the database delete, so a failed delete still leaves
        // the key uncached.
        if (stringCache != null && retCache != null) {
            stringCache.remove(buildCacheKey(ret, module, key));
        }
        PosConfigDb.removeValue(getMainConnection(), ret, module, key, true);
    }

    @Override
    public void resetConfigValue(ProductRef2 ret, String module, String key) throws DatabaseException {
        // stringCache is not touched here, so getConfigValue keeps returning any value cached for
        // this key. After a reset while closing is set, restart() is called.
        PosConfigDb.resetValue(getMainConnection(), ret, module, key, true);
        if (closing) {
            restart();
        }
    }

    @Override
    public void setConfigValue(ProductRef2 ret, String module, String key, String value) throws DatabaseException, ConfigException {

        // The cache is updated before the database write. A failed write leaves the new value
        // cached. A null value makes ConcurrentHashMap.put throw before the database is reached.
        if (stringCache != null && retCache != null) {
            stringCache.put(buildCacheKey(ret, module, key), value);
        }
        PosConfigDb.setValue(getMainConnection(), ret, module, key, value, true);
    }

    protected ProductRef2 getCachedRet() {
        return currentReceipt;
    }

    void flushCache() {
        if (helper != null) {
            helper.clear();
        }
    }

    @Override
    public RecordCursor listOperatorChanges(final DatePeriod startDate, final DatePeriod endDate, final ProductRef2 posId) throws DatabaseException {
        try {
            return OperatorShiftDb.listShifts(getMainConnection(), startDate, endDate, posId, getSettings(), true);
        } catch (DbException ex) {
            throw new DatabaseException("Błąd podczas wczytywania listy zmian operatorów ", ex);
        } catch (RecordException ex) {
            throw new DatabaseException("Błąd podczas wczytywania listy zmian operatorów ", ex);
        }

    }

    Amount findByNumber(final String scan) throws DatabaseException {
        String number = scan;
        try {
            // Numeric scans are normalised through BigInteger, so "00590123" becomes "590123". A
            // non-numeric scan throws NumberFormatException and is used unchanged.
            number = new BigInteger(scan).toString();
        } catch (RuntimeException ex) {
            //ignore
        }
        // The net-price setting chooses which batch lookup receives the number.
        if (pl.com.galnolix.pcpos7.application.main.AppSettings.getInstance().getConfig().isNetPrice()) {
            return findBatchAmount(number);
        } else {
            return findBatchAmountAlt(number);
        }
    }

}
