package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import pl.com.galnolix.pcpos7.application.main.AppMode;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.CachedItemDao;
import pl.com.galnolix.pos72db.ContractorCode;
import pl.com.galnolix.pos72db.ContractorEntity;
import pl.com.galnolix.pos72db.Country;
import pl.com.galnolix.pos72db.CustomerDao;
import pl.com.galnolix.pos72db.DbVersion;
import pl.com.galnolix.pos72db.DocumentDao;
import pl.com.galnolix.pos72db.DocumentKind;
import pl.com.galnolix.pos72db.IdentifiedRecords;
import pl.com.galnolix.pos72db.LotDao;
import pl.com.galnolix.pos72db.ParameterDao;
import pl.com.galnolix.pos72db.PayInOutDao;
import pl.com.galnolix.pos72db.PriceRules;
import pl.com.galnolix.pos72db.ProductDescription;
import pl.com.galnolix.pos72db.RecordSearch;
import pl.com.galnolix.pos72db.VatRateDao;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.CacheHolder;
import unnamed.CachedItem;
import unnamed.Config;
import unnamed.DataAccess2;
import unnamed.DataHolder;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.FiscalReportDao;
import unnamed.IdentifiedRecord;
import unnamed.IdentifierFactories;
import unnamed.ListOption;
import unnamed.NamedQueryParams;
import unnamed.Paths;
import unnamed.PostEntry;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.ReceiptQueries;
import unnamed.RecordAction;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.ServiceException;
import unnamed.ValueType;
import unnamed.VatSummaryConverter;
import unnamed.VatSummaryItem;
import unnamed.DbConnection;

/**
 * Implements DataAccess over the main database. Most methods open their own connection, close it
 * in a finally block, and rethrow failures as DatabaseException, so no connection outlives a call
 * on those paths.
 */
class PosPremiumController implements DataAccess2 {

    private Config settings;
    private boolean busy = false;
    private ProductRef2 currentRet;
    private ProductRef2 currentReceipt = null;
    private DbConnection pR = null;
    private DbConnection mR = null;
    private DbVersion amount = DbVersion.ZERO;
    private boolean autoCommit = true;
    String statusText = "";
    private SyncTask sT = null;
    private UpdateTask uT = null;
    private Thread sTT = null;
    private DataRecord currentDoc;
    private CacheHolder dbStatus;
    private DataHolder connectionMode;
    private String databaseName = "Database";
    private String applicationName = "Application";
    private boolean closed = false;
    private Integer cachedId = null;

    @Override
    public DataRecord[] findLotsByNumber(String number) throws DatabaseException {

        // This is obtained outside the try block. If it fails, the exception propagates directly
        // and there is nothing to close.
        DbConnection3 connection = getMainConnection();
        DataRecord[] result;
        try {
            result = LotDao.findByNumber(number, false, getSettings(), connection, true);

        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;
    }

    @Override
    public RecordList findClearedLots(ProductRef2[] product, ProductRef2 receiptItem, ProductRef2 receipt) throws DatabaseException {

        DbConnection3 connection = getMainConnection();
        RecordList result;
        try {
            result = LotDao.findClearedByReceiptItem(product, receiptItem, receipt, this.getSettings(), connection);

        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;
    }

    @Override
    public RecordList findProductLots(ProductRef2 productRef) throws DatabaseException {
        DbConnection3 connection = getMainConnection();
        RecordList result;
        try {
            result = LotDao.findForProduct(productRef, this.getSettings(), connection);

        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;

    }

    @Override
    public RecordList findLotsForReceiptItem(int actualReceiptId) throws DatabaseException {
        DbConnection3 connection = getMainConnection();
        RecordList result;
        try {
            result = LotDao.findForReceiptItem(connection, this.getSettings().toRef(actualReceiptId), this.getSettings(), true);

        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;

    }

    @Override
    public RecordList findLotIdsForReceiptItem(int itemId, int receiptId, int fromLotId) throws DatabaseException {

        DbConnection3 connection = getMainConnection();
        RecordList result;
        try {
            result = LotDao.findLotIds(connection, itemId, receiptId, fromLotId);

        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;
    }

    ConcurrentHashMap<String, ProductRef2> retCache = null;
    ConcurrentHashMap<String, String> stringCache = null;

    StockCache helper;

    /**
     * The reference is converted to a numeric id with the default identifier factory before the
     * query.
     */
    @Override
    public DataRecord readDocumentsSince(ProductRef2 ret, DatePeriod dp, boolean fixed) throws DatabaseException {
        DbConnection3 connection = this.getMainConnection();
        DataRecord result;
        try {
            result = DocumentDao.readSince(connection, IdentifierFactories.getDefault().toId(ret), dp, fixed, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;
    }

    /**
     * Returns null when no contractor has this number. Any Throwable, errors included, is rethrown
     * as DatabaseException.
     */
    @Override
    public ProductRef2 findContractorByNumber(String ncp) throws DatabaseException {
        ProductRef2 ret = null;
        DbConnection3 connection = this.getMainConnection();
        try {
            ContractorEntity contractor = ContractorEntity.findByNumber(connection, ncp, true, false);
            if (contractor != null) {
                ret = IdentifierFactories.getDefault().fromId(contractor.getId().intValue());
            }
            return ret;
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Returns null when no contractor code matches.
     */
    @Override
    public ProductRef2 findContractorByCode(String code) throws DatabaseException {
        ProductRef2 ret = null;
        DbConnection3 connection = this.getMainConnection();
        try {
            ContractorCode p = ContractorCode.findByCode(connection, code, true, false);
            if (p != null) {
                ret = IdentifierFactories.getDefault().fromId(p.getId().intValue());
            }
            return ret;
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * The last report date is read for this station only.
     */
    @Override
    public DatePeriod getLastReportDate() throws DatabaseException {
        DbConnection3 connection = this.getMainConnection();
        try {
            return FiscalReportDao.readLastReportDate(this.getStation(), connection, false);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    @Override
    public CachedItem[] getCachedItems() throws DatabaseException {
        DbConnection3 connection = null;
        try {
            // This statement never runs. It only makes the RecordException catch below legal under
            // Java's checked-exception rules.
            if (false) throw (RecordException) null;
            connection = this.getMainConnection();
            return CachedItemDao.readAll(connection);
        } catch (RecordException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * When getting the connection fails with DatabaseException, the trace is printed and null is
     * returned. Callers must handle a null cursor.
     */
    @Override
    public RecordCursor listReceiptsByFilter(int[] receiptTypes, DatePeriod fromDate, DatePeriod toDate, RecordAction action, ListOption option) throws ServiceException {
        try {
            // This statement never runs. It exists so the RecordException in the multi-catch below
            // is allowed.
            if (false) throw (RecordException) null;
            return ReceiptQueries.listByFilter(this.getMainConnection(), receiptTypes, fromDate, toDate, this.getSettings(), action, true, option);
        } catch (DbException | RecordException ex) {
            throw new ServiceException(ex.getMessage(), ex);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one summary item per VAT rate for the period. Rates with no sales in the period still
     * appear, with zero gross and zero VAT.
     */
    @Override
    public ArrayList<VatSummaryItem> getVatSummaryItems(DatePeriod period) throws DatabaseException {
        DbConnection3 connection = this.getMainConnection();
        RecordCursor vatRatesCursor = null;
        RecordCursor itemsCursor = null;
        ArrayList<VatSummaryItem> result = new ArrayList<>();
        try {
            HashMap<String, RunningTotals> map = new HashMap<>();

            // every known VAT rate starts with zero totals
            vatRatesCursor = VatRateDao.readAll(connection, this.getSettings(), false, false);
            while (vatRatesCursor.hasNext()) {
                DataRecord record = vatRatesCursor.current();
                Amount value = AmountFactory.parse(record.getString("Value"));
                // A negative stored value is rescaled with the same factor as in the totals loop
                // below. This keeps both loops producing the same key text for the same rate.
                if (value.isNegative()) {
                    value = value.scale(AmountFactory.FACTOR, 2);
                }
                this.addVatEntry(map, value, AmountFactory.ZERO, AmountFactory.ZERO);
            }

            itemsCursor = FiscalReportDao.readVatTotals(connection, this.getStation(), period, false);
            while (itemsCursor.hasNext()) {
                DataRecord record = itemsCursor.current();
                Amount vatRate = AmountFactory.parse(record.getString("vatrate"));
                // This must match the normalisation of the seeding loop. Otherwise a sold rate
                // would land under a second key next to its zero entry.
                if (vatRate.isNegative()) {
                    vatRate = vatRate.scale(AmountFactory.FACTOR, 2);
                }
                Amount brutto = AmountFactory.parse(record.getString("brutto"));
                Amount vatAmount = AmountFactory.parse(record.getString("vat"));
                this.addVatEntry(map, vatRate, brutto, vatAmount);
            }

            // Map order is unspecified, so callers get the items in no fixed rate order.
            for (Map.Entry<String, RunningTotals> entry : map.entrySet()) {
                DataMap dm = new DataMap();
                dm.put("brutto", entry.getValue().getGross().toNumber());
                dm.put("Vat", entry.getValue().getVat().toNumber());
                dm.put("vatRateValue", AmountFactory.parse(entry.getKey()).toNumber());
                result.add((VatSummaryItem) VatSummaryConverter.fromMap(dm));
            }

        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (itemsCursor != null) {
                itemsCursor.close();
            }
            if (vatRatesCursor != null) {
                vatRatesCursor.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return result;
    }

    /**
     * Entries are keyed by the rate's text form. Two amounts that are numerically equal but format
     * differently would give separate entries.
     */
    private void addVatEntry(HashMap<String, RunningTotals> map, Amount vatRate, Amount grossAmount, Amount vatAmount) {
        // A repeated rate adds to its running totals. A new rate starts from the given amounts,
        // which are zero when called from the seeding loop.
        if (map.containsKey(vatRate.toString())) {
            map.get(vatRate.toString()).add(grossAmount, vatAmount);
        } else {
            map.put(vatRate.toString(), new RunningTotals(this, grossAmount, vatAmount));
        }
    }

    @Override
    public ArrayList<DataRecord> findRecordsByText(String searchedText) throws DatabaseException {
        DbConnection3 connection = this.getMainConnection();
        try {
            return RecordSearch.find(connection, searchedText, false);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * A DbException is passed on unwrapped, unlike the other methods, which convert it to
     * DatabaseException.
     */
    @Override
    public Amount calculateAmount(Amount amount, ProductRef2 ret) throws DatabaseException, DbException {
        return PriceRules.calculate(amount, ret, this.getMainConnection(), true);
    }

    @Override
    public DataRecord readCustomerRecord(ProductRef2 contractor) throws DatabaseException {
        try {
            return CustomerDao.readRecord(contractor, this.getSettings(), this.getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void refreshShiftParams() throws DatabaseException {
        DbConnection3 connection = this.getMainConnection();
        try {
            DataListener dl = new DataListener(this.getLogger());
            ShiftParams.refresh(this.getSettings(), dl, connection, false);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * When the feature is on, the stock cache is built on the first call and refreshed on each
     * later call. It is passed on only when special handling is needed, and null is passed
     * otherwise.
     */
    @Override
    public HashMap<Integer, DataRecord> getProductsById(ProductRef2[] products) throws DatabaseException {
        if (this.isFeatureEnabled()) {
            if (this.helper == null) {
                this.helper = StockCache.create(this.getMainConnection(), this.getSettings(), true);
            } else {
                StockCache.update(this.getMainConnection(), this.helper, this.getSettings(), true);
            }
        }
        try {
            return ProductDbAccess.readProductsMapById(products, this.currentReceipt, this.getSettings(), this.getMainConnection(), this.needsSpecialHandling() ? this.helper : null, this.autoCommit, this.isCachedLegacyFlag(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns null without touching the database when the application features are disabled.
     */
    @Override
    public ProductRef2 findCustomerRet(ProductRef2 ncp) throws DatabaseException {
        try {
            if (!AppSettings.getInstance().getFeatures().isEnabled()) {
                return null;
            }
            return CustomerDao.findRef(this.getMainConnection(), ncp, this.getSettings(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * A null reference falls back to currentRet, except in PosAdmin mode, where it stays null.
     */
    @Override
    public RecordCursor getPayInReceipts(DatePeriod dp, DatePeriod dp1, String string, String string1, ProductRef2 ret) throws DatabaseException {
        DataRecord dr = null;
        try {
            if (ret == null) {
                if (AppSettings.getAppMode() != AppMode.PosAdmin) {
                    ret = currentRet;
                }
            }
            // In local mode the documents are read from the local database instead of the main
            // connection.
            if (this.isLocal()) {
                return PayInOutDao.findDocuments(this.getLocalDb().open(), DocumentKind.PAY_IN, dp, dp1, string, string1, ret, null);
            }
            return PayInOutDao.findDocuments(this.getMainConnection(), DocumentKind.PAY_IN, dp, dp1, string, string1, ret, null);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public DataRecord readReceiptRecord(ProductRef2 contractor) throws DatabaseException {
        try {
            return PayInOutDao.readReceipt(contractor, this.getMainConnection(), true);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

    }

    /**
     * Every failure, including a connection failure, is rethrown as DatabaseException, and the
     * connection is closed once it was obtained.
     */
    public ArrayList<PostEntry> loadPostEntries(String postId, Integer actualRetId) throws DatabaseException {
        DbConnection3 connection = null;

        try {
            connection = this.getMainConnection();
            return PostEntryDao.load(connection, postId, actualRetId);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

    }

    @Override
    public DataRecord readPayInOutReceipt(ProductRef2 receiptRef, DataRequest type) throws DatabaseException {
        DbConnection3 connection = null;

        try {
            connection = this.getMainConnection();

            if (type == DataRequest.PAY_IN) {
                return PayInOutDao.readPayInOut(receiptRef, connection, false);
            } else {
                return PayInOutDao.readPayInOut(receiptRef, connection, false);

            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);

        } finally {
            if (connection != null) {
                connection.close();
            }
        }

    }

    @Override
    public RecordCursor listFiscalReportDates(DatePeriod dp, DatePeriod dp1, ProductRef2 ret) throws DatabaseException {
        try {
            return FiscalReportDao.listReports(this.getMainConnection(), dp, dp1);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord getFiscalReportDaily(ProductRef2 ret) throws DatabaseException {
        try {
            return FiscalReportDao.readReport(ret, this.getMainConnection(), true);
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns an empty array, never null, when the parameter is absent. Otherwise the value is
     * split on ';'.
     */
    @Override
    public String[] getVoivodeshipNames() throws DatabaseException {
        DbConnection3 connection = null;
        String[] result = new String[0];
        try {
            connection = this.getMainConnection();
            String config = ParameterDao.readValue(connection, "Dane_wojewodztwa", "Wojewodztwa", false);
            if (config != null) {
                result = Paths.split(config, "[;]");
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;

    }

    /**
     * Each country id is turned into a reference through the settings, so callers receive
     * references rather than raw ids.
     */
    @Override
    public RecordList getCountryList() throws DatabaseException {
        DbConnection3 connection = null;
        DataList result = new DataList(ValueType.STRUCT);
        try {
            connection = this.getMainConnection();
            ArrayList<Country> records = Country.readAll(connection, true, false);
            for (int i = 0; i < records.size(); i++) {
                Country countryRecord = records.get(i);
                DataMap dataMap = new DataMap();
                dataMap.put("CountryId", this.getSettings().toRef(countryRecord.getId().intValue()));
                dataMap.put("Name", countryRecord.getName());
                dataMap.put("Code", countryRecord.getCode());
                result.add(dataMap);
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;
    }

    /**
     * Failures are rethrown as a plain Exception, not as DatabaseException.
     */
    @Override
    public DatePeriod getLastUpdate(ProductRef2 contractor) throws Exception {
        try {
            return DocumentDao.readLastUpdate(contractor, this.getMainConnection(), true);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage(), ex);
        }
    }

    @Override
    public void updateReceiptStatus(ProductRef2 receiptRef, int status) throws DatabaseException {
        DbConnection3 connection = null;
        try {
            connection = this.getMainConnection();
            ReceiptQueries.updateStatus(connection, receiptRef, status, this.getSettings());
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Maps each VAT rate text to a product id that carries description type 16 (for type 1) or 15
     * (for any other type).
     */
    @Override
    public HashMap<String, String> getProductVatMap(int type) throws DatabaseException {
        DbConnection3 connection = null;
        HashMap<String, String> mapVR = new HashMap<>();
        try {
            final int descType;
            if (type == 1) {
                descType = 16;
            } else {
                descType = 15;
            }

            connection = this.getMainConnection();

            RecordCursor vats = NamedQueryParams.openCursor(connection, "select P.ProductId, VR.Value from Product P join VatRate VR on (P.VatRateId=VR.VatRateId) "
                    + "join ProductDescription PD on (P.ProductId=PD.ProductId and PD.DescType=" + Integer.toString(descType) + ")",
                    NamedQueryParams.noParams(), (QueryOptions) null, false);

            while (vats.hasNext()) {
                DataRecord vat = vats.current();
                Amount value = AmountFactory.parse(vat.getString("Value"));
                String strValue = null;
                // The marker rate is stored as "-1" instead of a formatted number, so callers can
                // tell it apart from real rates.
                if (value.compare(AmountFactory.MARKER.getValue()) == 0) {
                    strValue = "-1";
                } else {
                    // Other rates are moved two decimal places left and written with four
                    // decimals. For example, a value of 23 becomes "0.2300".
                    strValue = value.movePoint(-2).format("0.0000");
                }
                // Only one product is kept per rate. When several products share a rate, the last
                // one read replaces the earlier ones.
                mapVR.put(strValue, vat.getInteger("ProductId").toString());
            }
            vats.close();
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

        return mapVR;
    }

    /**
     * Brings the description rows of the chosen type in line with the given map. Products listed
     * in the map get a description, and products that had one but are no longer listed lose it.
     */
    @Override
    public void saveProductVatMap(int type, HashMap<String, String> mapVAT) throws DatabaseException {
        DbConnection3 connection = null;
        try {

            // This uses the same type-to-description mapping as getProductVatMap: 16 for type 1,
            // 15 otherwise.
            final int descType;
            if (type == 1) {
                descType = 16;
            } else {
                descType = 15;
            }

            connection = this.getMainConnection();

            // products that already carry this description type
            HashSet<String> oldVatProducts = new HashSet<>();

            RecordCursor vats = NamedQueryParams.openCursor(connection, "select P.ProductId from Product P join ProductDescription PD on (P.ProductId=PD.ProductId and PD.DescType=" + Integer.toString(descType) + ")",
                    NamedQueryParams.noParams(), (QueryOptions) null, false);

            while (vats.hasNext()) {
                DataRecord vat = vats.current();
                oldVatProducts.add(vat.getInteger("ProductId").toString());
            }
            vats.close();

            for (String vatValue : mapVAT.keySet()) {
                String productId = mapVAT.get(vatValue);

                // An empty product id means the rate has no product and is skipped. Any
                // non-numeric id makes parseInt throw, which is rethrown as DatabaseException.
                if (productId.length() > 0) {
                    // A product that already has the description is kept as is. Removing it from
                    // the set protects it from the delete loop below.
                    if (oldVatProducts.contains(productId)) {
                        oldVatProducts.remove(productId);
                        continue;
                    }
                    // New descriptions are always written with value "1" and index 0. The delete
                    // below removes rows at index 0 only.
                    ProductDescription pd = new ProductDescription();
                    pd.setProductId(Integer.valueOf(Integer.parseInt(productId)));
                    pd.setValue("1");
                    pd.setIndex(0);
                    pd.setDescType(descType);
                    pd.save(true, connection, false);
                }

            }

            // descriptions no longer mapped are removed
            for (String id : oldVatProducts) {
                // Whatever is still in the set was not in the map, so its description of this type
                // is deleted.
                ProductDescription.delete(connection, Integer.parseInt(id), descType, 0, false);

            }

        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    @Override
    public void setReceiptFlag(ProductRef2 ret) throws Exception {

        try {
            DocumentDao.setFlag(ret, this.getMainConnection(), true);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage(), ex);
        }

    }

    /**
     * Failures are rethrown as a plain Exception, not as DatabaseException.
     */
    @Override
    public boolean isReceiptFlagSet(ProductRef2 ret) throws Exception {
        try {
            return DocumentDao.isFlagSet(ret, this.getMainConnection(), true);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage(), ex);
        }

    }

    @Override
    public IdentifiedRecord[] getRecordsByIds(int[] ids) throws DatabaseException {
        DbConnection3 connection = null;
        try {
            // This statement never runs. It keeps the RecordException catch below legal.
            if (false) {
                throw (RecordException) null;
            }
            connection = this.getMainConnection();
            return IdentifiedRecords.readByIds(connection, ids, false);
        } catch (RecordException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Returns true only when the group, product, customer and receipt tables are all empty. A
     * single row in any one of them makes the result false.
     */
    @Override
    public boolean isDatabaseEmpty() throws DatabaseException {
        DbConnection3 connection = null;
        int result = 0;
        try {
            int groupFields = 0;
            int productFields = 0;
            int customerFields = 0;
            int receiptFields = 0;
            connection = this.getMainConnection();
            String query_sql1 = "select * from ProductGroup order by GroupId";
            String query_sql2 = "select * from Product order by ProductId";
            String query_sql3 = "select * from Customer order by CustomerId";
            String query_sql4 = "select * from Receipt order by ReceiptId";
            // Each query is cut to one row, since only the existence of a row matters here.
            query_sql1 = NamedQueryParams.limitQuery(connection, 1, query_sql1);
            query_sql2 = NamedQueryParams.limitQuery(connection, 1, query_sql2);
            query_sql3 = NamedQueryParams.limitQuery(connection, 1, query_sql3);
            query_sql4 = NamedQueryParams.limitQuery(connection, 1, query_sql4);
            DataRecord r1 = NamedQueryParams.readFirst(connection, query_sql1, NamedQueryParams.noParams(), (QueryOptions) null, false);
            DataRecord r2 = NamedQueryParams.readFirst(connection, query_sql2, NamedQueryParams.noParams(), (QueryOptions) null, false);
            DataRecord r3 = NamedQueryParams.readFirst(connection, query_sql3, NamedQueryParams.noParams(), (QueryOptions) null, false);
            DataRecord r4 = NamedQueryParams.readFirst(connection, query_sql4, NamedQueryParams.noParams(), (QueryOptions) null, false);
            if (r1 == null) {
                groupFields = 1;
            }
            if (r2 == null) {
                productFields = 1;
            }
            if (r3 == null) {
                customerFields = 1;
            }
            if (r4 == null) {
                receiptFields = 1;
            }

            // All four flags must be set. Empty tables alone are not enough while another table
            // still has rows.
            if (groupFields != 0 && customerFields != 0 && productFields != 0 && receiptFields != 0) {
                result = 1;
            }
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return (result == 1);
    }

    /**
     * Checks for a receipt of the given type on the given POS created strictly before dateLess.
     * Any row returned means one exists.
     */
    @Override
    public boolean hasReceiptOfType(int type, ProductRef2 ncp, DatePeriod dateLess) throws DatabaseException {
        DbConnection3 connection = null;
        try {
            connection = this.getMainConnection();

            String receiptQuery = "select 1 WHERE EXISTS  (SELECT receiptID from receipt where PosId = :posId AND Receipt.Type = :docType AND Creation < :dtLess) ";

            ArrayList params = new ArrayList();
            params.add(NamedQueryParams.param("docType", type));
            params.add(NamedQueryParams.param("posId", IdentifierFactories.getDefault().toId(ncp)));

            params.add(NamedQueryParams.param("dtLess", dateLess));

            DataRecord recordSet = NamedQueryParams.readFirst(connection, receiptQuery, params, (QueryOptions) null, false);
            if (recordSet != null) {
                return true;
            }

            return false;
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Looks up the default entry with no filter id, since the Integer argument is passed as null.
     */
    public ProductRef2 findDefaultRet() throws DatabaseException {
        DbConnection3 connection = null;
        try {
            connection = this.getMainConnection();
            return PriceRules.findDefault(connection, (Integer) null, false);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }
}
