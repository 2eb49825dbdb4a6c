package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.DbVersion;
import pl.com.galnolix.pos72db.DocumentFormulaType;
import pl.com.galnolix.pos72db.DocumentNumberFormats;
import pl.com.galnolix.pos72db.KitItem;
import pl.com.galnolix.pos72db.KitItemInfo;
import pl.com.galnolix.pos72db.LotQueries;
import pl.com.galnolix.pos72db.LotUpdateDao;
import pl.com.galnolix.pos72db.PriceDao;
import pl.com.galnolix.pos72db.ProductDescriptionDao;
import pl.com.galnolix.pos72db.ReceiptDao;
import pl.com.galnolix.pos72db.Receipts;
import pl.com.galnolix.pos72db.RuleStatus;
import pl.com.galnolix.pos72db.SystemOption;
import unnamed.LotStock;
import unnamed.LotStockRecord;
import unnamed.DatabaseException;
import unnamed.DataAccess2;
import unnamed.DataRequest;
import unnamed.ReceiptChangeSet;
import unnamed.CacheHolder;
import unnamed.DataHolder;
import unnamed.ItemFilter;
import unnamed.RuleType;
import unnamed.Config;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.NamedQueryParams;
import unnamed.Paths;
import unnamed.DataList;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.ConfigException3;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DbConnection;

/**
 * Database access for the POS over the main connection, with a local database used for some reads
 * when isLocal() holds. Most failures are rethrown as DatabaseException; the balance, points and
 * id lookups return a default instead.
 */
class PosPremiumController implements DataAccess2 {

    ConcurrentHashMap<String, ProductRef2> retCache = null;
    ConcurrentHashMap<String, String> stringCache = null;
    /**
     * Loaded on the first call that needs it while isFeatureEnabled() holds, then refreshed on
     * every later such call, so each of those calls still queries the database.
     */
    StockCache helper;
    private Config settings;
    private ProductRef2 currentRet;
    private ProductRef2 currentReceipt = null;
    private DbConnection backupDb = null;
    private DbVersion amount = DbVersion.ZERO;
    PospremiumDbController controller = null;
    private boolean closing;
    String connectString = "";
    private String dbUser = "";
    private String dbPassword = "";
    private int batchSize = 1;
    private UpdateTask currentSession = null;
    private Thread syncThread = null;
    private CacheHolder dbStatus;
    private DataHolder connectionMode;
    boolean pendingSave = false;
    private Thread workerThread = null;

    // Balance of the active account of the customer owning a currently valid card.
    private Amount getCustomerAccountBalance(String cardCode) throws DatabaseException {
        DbConnection3 connection = backupDb.getConnection();
        try {
            // The card conditions appear twice, once to pick the account and once to pick the
            // customer. That is why each named parameter is bound twice, with suffixes 1 and 2. A
            // card counts when it is active, not suspended, not invalidated before now, has
            // ValidFrom strictly before now, and has ValidUntil not before now.dateOnly().
            String sql = " select Balance from CustomerAccount WHERE   CustomerAccount.IsActive=1 AND   CustomerAccount.Type=1   AND AccountId IN (SELECT AccountId from CustomerCard cc WHERE cc.IsActive=1 AND cc.CardCode=:dCardCode1     AND cc.IsSuspended=0 AND ((cc.Invalidated is NULL) OR (cc.Invalidated IS NOT NULL AND cc.Invalidated>:dInvalidated1 ))     AND ((cc.ValidFrom is NULL) OR (cc.ValidFrom IS NOT NULL AND cc.ValidFrom < :dvalidFrom1 ))     AND ((cc.ValidUntil is NULL) OR (cc.ValidUntil IS NOT NULL AND :dvalidUntil1 <= cc.ValidUntil  )))    AND CustomerId IN (SELECT CustomerId from Customer   WHERE customerId IN (SELECT CustomerId from CustomerCard cc WHERE cc.IsActive=1      AND cc.CardCode=:dCardCode2 AND cc.IsSuspended=0     AND ((cc.Invalidated is NULL) OR (cc.Invalidated IS NOT NULL AND cc.Invalidated>:dInvalidated2 ))     AND ((cc.ValidFrom is NULL) OR (cc.ValidFrom IS NOT NULL AND cc.ValidFrom < :dvalidFrom2 ))      AND ((cc.ValidUntil is NULL) OR (cc.ValidUntil IS NOT NULL AND  :dvalidUntil2 <= cc.ValidUntil )))    AND Customer.IsActive=1 ) ";
            ArrayList params = NamedQueryParams.newList();
            DatePeriod now = DateUtils.now();
            params.add(NamedQueryParams.stringParam("dCardCode1", cardCode));
            params.add(NamedQueryParams.stringParam("dCardCode2", cardCode));
            params.add(NamedQueryParams.dateParam("dvalidFrom1", now));
            params.add(NamedQueryParams.dateParam("dvalidFrom2", now));
            params.add(NamedQueryParams.dateParam("dInvalidated1", now));
            params.add(NamedQueryParams.dateParam("dInvalidated2", now));
            // Only the ValidUntil bound uses now.dateOnly(); the other three bounds use the full
            // now, so changing one of them changes which cards count on their first or last day.
            params.add(NamedQueryParams.dateParam("dvalidUntil1", now.dateOnly()));
            params.add(NamedQueryParams.dateParam("dvalidUntil2", now.dateOnly()));
            DataRecord dr = NamedQueryParams.querySingle(connection, sql, params, (QueryOptions) null, true);
            // No matching account, a null balance and any record, db or config error all give
            // zero, so callers cannot tell "no account" from a failed read. A DatabaseException
            // from getConnection() still propagates.
            if (dr == null) {
                return AmountFactory.ZERO;
            }
            BigDecimal balance = dr.getBigDecimal("Balance");
            if (balance == null) {
                return AmountFactory.ZERO;
            }
            return AmountFactory.of(balance);
        } catch (RecordException ex) {
            ex.printStackTrace();
            return AmountFactory.ZERO;
        } catch (DbException ex) {
            ex.printStackTrace();
            return AmountFactory.ZERO;
        } catch (ConfigException3 ex) {
            ex.printStackTrace();
            return AmountFactory.ZERO;
        }
    }

    /**
     * Points of the active customer behind a card code. The card is checked only for IsActive and
     * CardCode, with no suspension or date rules. min(CustomerId) picks one customer when the code
     * sits on several cards. No row, a null value and query errors all give zero.
     */
    private Amount getLoyaltyPoints(String cardCode) throws DatabaseException {
        DbConnection3 connection = backupDb.getConnection();
        String sql = "select LoyaltyPoints from Customer Where IsActive=1 and CustomerId = (select min(CustomerId) from CustomerCard cc where cc.IsActive=1 and cc.CardCode=:dCardCode)";
        ArrayList params = NamedQueryParams.singleParam("dCardCode", cardCode);
        try {
            DataRecord dr = NamedQueryParams.querySingle(connection, sql, params, (QueryOptions) null, true);
            if (dr == null) {
                return AmountFactory.ZERO;
            }
            BigDecimal points = dr.getBigDecimal("LoyaltyPoints");
            if (points == null) {
                return AmountFactory.ZERO;
            }
            return AmountFactory.of(points);
        } catch (RecordException ex) {
            ex.printStackTrace();
            return AmountFactory.ZERO;
        } catch (DbException ex) {
            ex.printStackTrace();
            return AmountFactory.ZERO;
        }
    }

    @Override
    public HashMap<String, RecordList> getBatchesByProducts(ProductRef2[] prs) throws DatabaseException {
        try {
            // In local mode, lot data comes from the local database only while the shift flag is
            // false; with the flag set the call throws. The same pattern holds for every lot
            // method down to findBatch.
            if (isLocal()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return LotQueries.findBatchesByProducts(prs, getSettings(), getLocalDb().getConnection(), true);
                } else {
                    throw new DatabaseException("Nie można odczytać informacji o partiach towarów gdy praca w trybie offline");
                }
            } else {
                return LotQueries.findBatchesByProducts(prs, getSettings(), getMainConnection(), true);
            }
        } catch (DbException ex) {
            ex.printStackTrace();
            // DbException keeps its error message and RecordException its localized message; both
            // are attached as the cause.
            throw new DatabaseException(ex.getErrorMessage(), ex);
        } catch (RecordException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public DataRecord getBatch(ProductRef2 pr, Amount mnoznik, boolean wymaganaIlosc) throws DatabaseException {
        try {
            if (isLocal()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return LotQueries.findBatchForQuantity(pr, getSettings(), getLocalDb().getConnection(), mnoznik, wymaganaIlosc, true);
                } else {
                    throw new DatabaseException("Nie można odczytać informacji o partiach towarów gdy praca w trybie offline");
                }
            } else {
                return LotQueries.findBatchForQuantity(pr, getSettings(), getMainConnection(), mnoznik, wymaganaIlosc, true);
            }
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getErrorMessage(), ex);
        } catch (RecordException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public DataRecord getBatchByCode(String code, Amount mnoznik, ProductRef2 pr) throws DatabaseException {
        try {
            if (isLocal()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return LotQueries.findBatchByCode(code, mnoznik, pr, getSettings(), getLocalDb().getConnection(), true);
                } else {
                    throw new DatabaseException("Nie można odczytać informacji o partiach towarów gdy praca w trybie offline");
                }
            } else {
                return LotQueries.findBatchByCode(code, mnoznik, pr, getSettings(), getMainConnection(), true);
            }
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getErrorMessage(), ex);
        } catch (RecordException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public DataRecord getBatchRange(ProductRef2 prmin, ProductRef2 prmax) throws DatabaseException {
        try {
            if (isLocal()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return LotQueries.findBatchRange(prmin, prmax, getSettings(), getLocalDb().getConnection(), true);
                } else {
                    throw new DatabaseException("Nie można odczytać informacji o partiach towarów gdy praca w trybie offline");
                }
            } else {
                return LotQueries.findBatchRange(prmin, prmax, getSettings(), getMainConnection(), true);
            }
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getErrorMessage(), ex);
        } catch (RecordException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public DataRecord getBatches(ProductRef2 pr, boolean first, boolean descending) throws DatabaseException {
        try {
            if (isLocal()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return LotQueries.findBatches(pr, getSettings(), getLocalDb().getConnection(), first, descending, true);
                } else {
                    throw new DatabaseException("Nie można odczytać informacji o partiach towarów gdy praca w trybie offline");
                }
            } else {
                return LotQueries.findBatches(pr, getSettings(), getMainConnection(), first, descending, true);
            }
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getErrorMessage(), ex);
        } catch (RecordException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void reserveQuantityFromBatch(ProductRef2 pr, Amount ilosc, boolean czyWartosc) throws DatabaseException {
        try {
            if (isLocal()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    LotQueries.reserveQuantity(pr, ilosc, czyWartosc, getSettings(), getLocalDb().getConnection(), true);
                } else {
                    throw new DatabaseException("Nie można zarezerwować ilości z parti gdy praca w trybie offline");
                }
            } else {
                LotQueries.reserveQuantity(pr, ilosc, czyWartosc, getSettings(), getMainConnection(), true);
            }
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getErrorMessage(), ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void reserveBatch(ProductRef2 batch, Amount mnoznik) throws DatabaseException {
        try {
            if (isLocal()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    LotQueries.reserveBatch(batch, mnoznik, getSettings(), getLocalDb().getConnection(), true);
                } else {
                    throw new DatabaseException("Nie można zarezerwować ilości z parti gdy praca w trybie offline");
                }
            } else {
                LotQueries.reserveBatch(batch, mnoznik, getSettings(), getMainConnection(), true);
            }
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getErrorMessage(), ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord findBatch(ProductRef2 pr, Amount posRef, String batch, Amount quantity) throws DatabaseException {
        try {
            if (isLocal()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    // The lookup is tied to the receipt in progress through currentReceipt.
                    return LotQueries.findLot(pr, posRef, currentReceipt, batch, quantity, getSettings(), getLocalDb().getConnection(), true);
                } else {
                    throw new DatabaseException("Nie można znajdować partii gdy praca w trybie praca w trybie offline");
                }
            } else {
                return LotQueries.findLot(pr, posRef, currentReceipt, batch, quantity, getSettings(), getMainConnection(), true);
            }
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getErrorMessage(), ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public HashMap<String, LotStock> findLots(ProductRef2[] productRef2s) throws DatabaseException {
        DbConnection3 cgm = null;
        try {
            cgm = getMainConnection();
            RecordCursor rc = LotQueries.findLotStocks(productRef2s, currentReceipt, getSettings(), cgm);

            HashMap<String, LotStock> result = new HashMap<String, LotStock>();
            while (rc.hasNext()) {
                DataRecord dr = rc.nextRecord();
                ProductRef2 pr = dr.getRef("ProductId");
                // Rows are grouped by the product ref's string form, so several lot rows for one
                // product add up in a single LotStock.
                String key = pr.toString();
                LotStock ls = new LotStock(pr);
                if (result.containsKey(key)) {
                    ls = result.get(key);
                }
                ls.addRecord(new LotStockRecord(dr));
                result.put(key, ls);
            }

            // Products with no lot rows get one more lookup by empty code and null multiplier.
            // When that finds nothing, an empty LotStock is still stored.
            for (ProductRef2 pr : productRef2s) {
                String key = pr.toString();
                if (!result.containsKey(key)) {
                    LotStock ls = new LotStock(pr);
                    DataRecord dr = LotQueries.findBatchByCode("", null, pr, getSettings(), cgm, false);
                    if (dr != null) {
                        ls.addRecord(new LotStockRecord(dr));
                    }
                    result.put(key, ls);
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: findLot");
        } finally {
            if (cgm != null) {
                cgm.release();
            }
        }
    }

    @Override
    public boolean supportsBatches() {
        return true;
    }

    @Override
    public RecordCursor getAllRecords() throws DatabaseException {
        return CustomerDataExchange.readAll(getMainConnection(), getSettings(), true);
    }

    DataRecord[] getItemsByCode(String code) throws DatabaseException {
        return ShiftParams.findByCode(code, getSettings(), getMainConnection(), true);
    }

    DataRecord[] getItemsByCodeAndId(String code, Integer id, boolean last) throws DatabaseException {
        return ShiftParams.findByCodeAndId(code, id, last, getSettings(), getMainConnection(), true);
    }

    /**
     * Returns null on any failure instead of throwing. The connection is released in every case.
     */
    public Integer findIdByCode(String codePart, Integer startId) {
        Integer ret = null;
        DbConnection3 cg = null;
        try {
            cg = getMainConnection();
            return ShiftParams.findIdByCode(codePart, startId, getSettings(), cg);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cg != null) {
                cg.release();
            }
        }
        return ret;
    }

    DataRecord[] getAllItems() throws DatabaseException {
        return ShiftParams.findAll(getMainConnection(), true);
    }

    public void updateLot(String code, Amount amount) throws DatabaseException {
        try {
            LotUpdateDao.update(code, amount, AppSettings.getInstance().getPosConfig().isHidePriceOutVat(), getSettings(), getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public RecordList getStockStructure() throws DatabaseException {
        // With the feature off, an empty STRUCT list is returned without touching the database.
        if (!isFeatureEnabled()) {
            return new DataList(ValueType.STRUCT);
        } else {
            if (helper == null) {
                helper = StockCache.load(getMainConnection(), getSettings(), true);
            } else {
                StockCache.refresh(getMainConnection(), helper, getSettings(), true);
            }
            return helper.getStructure();
        }
    }

    @Override
    public void addListener(ReceiptChangeSet set) throws DatabaseException {
        // With the feature off, listener registration is a no-op. removeListener below follows the
        // same rule.
        if (!isFeatureEnabled()) {
            return;
        } else {
            if (helper == null) {
                helper = StockCache.load(getMainConnection(), getSettings(), true);
            } else {
                StockCache.refresh(getMainConnection(), helper, getSettings(), true);
            }
            helper.addListener(set);
        }
    }

    @Override
    public void removeListener(ReceiptChangeSet set) throws DatabaseException {
        if (!isFeatureEnabled()) {
            return;
        } else {
            if (helper == null) {
                helper = StockCache.load(getMainConnection(), getSettings(), true);
            } else {
                StockCache.refresh(getMainConnection(), helper, getSettings(), true);
            }
            helper.removeListener(set);
        }
    }

    @Override
    public DataRecord calculateRecord(DataRecord rec) throws DatabaseException {
        try {
            rec = Receipts.prepare(rec, controller.getReceiptContext());
            return Receipts.calculate(rec, getMainConnection(), getStationName(), getStation(), getDefaultRet(), true, currentReceipt, getSettings(), getAltRet());
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord getRecordByProduct(ProductRef2 product) throws DatabaseException {
        try {
            return Receipts.findByProduct(getMainConnection(), product, true);
        } catch (Throwable t) {
            throw new DatabaseException(t.getMessage(), t);
        }
    }

    @Override
    public RecordCursor getRefundInvoices(DatePeriod period, DatePeriod deliveryPeriod, String counter, String cfCode, ProductRef2 retailOutlet) throws DatabaseException {
        try {
            // A null outlet falls back to currentRet.
            if (retailOutlet == null) {
                retailOutlet = currentRet;
            }

            // Unlike the lot methods, local mode reads the local database here regardless of the
            // shift flag.
            if (isLocal()) {
                return ReceiptDao.findDocuments(getLocalDb().getConnection(), DocumentFormulaType.RECEIPTREFUNDINVOICE, period, deliveryPeriod, counter, cfCode, retailOutlet, null);
            } else {
                return ReceiptDao.findDocuments(getMainConnection(), DocumentFormulaType.RECEIPTREFUNDINVOICE, period, deliveryPeriod, counter, cfCode, retailOutlet, null);
            }
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public String getKitComponents(ProductRef2 prodRef) throws DatabaseException {
        DbConnection3 cgm = null;
        String result = "";
        try {
            cgm = getMainConnection();

            // The stock cache is loaded or refreshed before the kit option is checked, so that
            // happens even when the method then returns an empty string.
            if (isFeatureEnabled()) {
                if (helper == null) {
                    helper = StockCache.load(getMainConnection(), getSettings(), true);
                } else {
                    StockCache.refresh(getMainConnection(), helper, getSettings(), true);
                }
            }

            final int prId = getSettings().getProductId(prodRef);
            int kittingMode;

            // The kit option selects the kit mode: "1" maps to 0, while "2", "3" and "4" keep
            // their own number. A missing option or any other value gives an empty string.
            String value = DocumentNumberFormats.readOption(cgm, SystemOption.kompletyTowarow, "_pcm", false);
            if (value == null) {
                return result;
            }

            if (value.equalsIgnoreCase("1")) {
                kittingMode = 0;
            } else if (value.equalsIgnoreCase("2")) {
                kittingMode = 2;
            } else if (value.equalsIgnoreCase("3")) {
                kittingMode = 3;
            } else if (value.equalsIgnoreCase("4")) {
                kittingMode = 4;
            } else {
                return result;
            }

            ArrayList<KitItem> lk = KitItem.findByProduct(cgm, prId, kittingMode, false);
            String dostId = "";

            // Component codes are joined with no separator. For example, codes "A" and "B" become
            // the single string "AB", which is then passed on as one value.
            for (int i = 0; i < lk.size(); i++) {
                dostId += lk.get(i).getCode();
            }

            ArrayList<KitItemInfo> ld = KitItemInfo.findByCodes(cgm, dostId, false);
            // Descriptions are joined with no separator as well. Two components described "X" and
            // "Y" give "XY".
            for (int i = 0; i < ld.size(); i++) {
                result += ld.get(i).getDescription();
            }
        } catch (Exception ex) {
            throw new DatabaseException("Błąd odczytu kompletu", ex);
        } finally {
            if (cgm != null) {
                cgm.release();
            }
        }
        return result;
    }

    @Override
    public RecordList getSummary() throws DatabaseException {
        return ListItem.readAll(getMainConnection(), true);
    }

    @Override
    public DataRecord getProductRecord(ProductRef2 item) throws DatabaseException {
        return ListItem.read(getMainConnection(), item, getSettings(), true);
    }

    public RecordCursor findRecords(String code) throws DatabaseException {
        try {
            if (isLocal()) {
                // In local mode with the shift flag set, this falls back to the main connection
                // instead of throwing as the lot methods do.
                if (!OperatorShiftDb.getShiftFlag()) {
                    return Receipts.findByCode(getLocalDb().getConnection(), getSettings(), code);
                } else {
                    return Receipts.findByCode(getMainConnection(), getSettings(), code);
                }
            } else {
                return Receipts.findByCode(getMainConnection(), getSettings(), code);
            }
        } catch (DbException ex) {
            ex.printStackTrace();

            throw new DatabaseException(ex.getErrorMessage(), ex);
        }
    }

    public String getValue(ProductRef2 product, String name) throws DatabaseException {
        try {
            return ProductDescriptionDao.readValue(getMainConnection(), getSettings().getProductId(product), name, true);
        } catch (DbException ex) {
            ex.printStackTrace();

            throw new DatabaseException(ex.getErrorMessage(), ex);
        } catch (RecordException re) {
            re.printStackTrace();

            throw new DatabaseException(re.getMessage(), re);
        }
    }

    @Override
    public void forwardUpdate(DataRequest dr, int type, DatePeriod period, int timeout) throws DatabaseException {
        controller.forwardUpdate(dr, type, period, timeout);
    }

    public DataRecord[] getRecords(boolean discount) throws DatabaseException {
        try {
            return PriceDao.readAll(getMainConnection(), discount, true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

    }

    /**
     * Only the first id from ShiftParams.findIds is returned. An empty or null list, or any
     * exception, gives null.
     */
    public Integer findFirstId(String codePart) {
        Integer ret = null;
        DbConnection3 cg = null;
        try {
            cg = getMainConnection();
            ArrayList<Integer> rc;

            rc = ShiftParams.findIds(codePart, getSettings(), cg);
            if (rc != null && rc.size() > 0) {
                ret = rc.get(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cg != null) {
                cg.release();
            }
        }
        return ret;
    }

    public int countItems(boolean discounts, ItemFilter filter) throws DatabaseException {
        return ShiftParams.count(filter, discounts, getMainConnection());
    }

    public DataRecord getLatestRecord(ProductRef2 item) throws DatabaseException {
        return ShiftParams.findLatest(getMainConnection(), item);
    }

    public DataRecord getRecordByName(String code) throws DatabaseException {
        return ShiftParams.findByName(getMainConnection(), code);
    }

    public DataRecord[] getFilteredRecords(int t, RuleType[] ct, RuleStatus st, DatePeriod validFrom, DatePeriod validTo) throws DatabaseException {
        return ShiftParams.findFiltered(t, ct, st, validFrom, validTo, getMainConnection());
    }

    @Override
    public Amount getPriceForRecord(ProductRef2 product, DataRecord dr, ProductRef2 station) throws DatabaseException, DbException {
        // The VAT display flag is read from AppSettings on every call, so a settings change
        // applies to the next price.
        boolean hidePriceOutVat = AppSettings.getInstance().getPosConfig().isHidePriceOutVat();
        return PriceDao.calculatePrice(product, dr, station, getMainConnection(), hidePriceOutVat, true);
    }

    @Override
    public void saveKitchenOrderNumber(ProductRef2 documentRef, String number) throws DatabaseException {
        DbConnection3 cgm = getMainConnection();
        // Attribute ids for the three values carried in number.
        final int KITCHEN_ORDER_NUMBER = 39;
        final int KITCHEN_WAYBILL_NUMBER = 40;
        final int KITCHEN_WAYBILL_NUMBER2 = 41;
        try {
            try {
                // Old values are deleted and the new ones saved in one transaction, so a failed
                // save never leaves a mix of old and new attributes.
                cgm.beginTransaction();
                Receipts.deleteAttribute(cgm, documentRef, KITCHEN_ORDER_NUMBER, getSettings(), false);
                Receipts.deleteAttribute(cgm, documentRef, KITCHEN_WAYBILL_NUMBER, getSettings(), false);
                Receipts.deleteAttribute(cgm, documentRef, KITCHEN_WAYBILL_NUMBER2, getSettings(), false);

                // number is expected to hold three ';'-separated parts, in order: order number,
                // waybill number, second waybill number.
                String[] numbers = Paths.split(number, "[;]");

                Receipts.saveAttribute(cgm, documentRef, getStation(), KITCHEN_ORDER_NUMBER, numbers[0], false, false);
                Receipts.saveAttribute(cgm, documentRef, getStation(), KITCHEN_WAYBILL_NUMBER, numbers[1], false, false);
                Receipts.saveAttribute(cgm, documentRef, getStation(), KITCHEN_WAYBILL_NUMBER2, numbers[2], false, false);
                cgm.commit();
            } catch (DbException ex) {
                // Only DbException triggers a rollback here; connection and SQL exceptions are
                // wrapped further out with the same message.
                cgm.rollback();
                throw new DatabaseException("Nie można zapisać numeru zamówienia kuchennego", ex);
            }
        } catch (ConnectionException2 ce) {
            throw new DatabaseException("Nie można zapisać numeru zamówienia kuchennego", ce);
        } catch (ConnectionException ce) {
            throw new DatabaseException("Nie można zapisać numeru zamówienia kuchennego", ce);
        } catch (SQLException e) {
            throw new DatabaseException("Nie można zapisać numeru zamówienia kuchennego", e);
        } finally {
            // The connection is released on every path, including after a rollback.
            cgm.release();
        }
    }
}
