package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import unnamed.CacheHolder;
import unnamed.CacheMode;
import unnamed.ConnectionListener;
import unnamed.ConfigException;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DataRecord;
import unnamed.DataType;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactory;
import unnamed.StockChangeMode;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;

/**
 * Database controller for a PCM schema. Each write takes its own connection from connectionHolder
 * and runs in a single transaction. Listeners are notified before the commit. ConfigException and
 * DatabaseException are rethrown unchanged after rollback, while RecordException is wrapped in
 * DatabaseException. The connection is closed in finally.
 */
class PcmDbController implements DbController {

    private DbLocation dbMode = DbLocation.REMOTE_DB;
    private boolean cacheEnabled2 = false;
    private PcmDbController delegate = null;
    private Integer defaultId = PcmDbController.NO_ID;
    private ProductRef2 operator = null;
    String docPrefix = "";
    String code = "";
    private String pathPrefix = "";
    private String schemaName = "";
    private ProductRef2 cachedPrinter = null;
    private CacheMode scope = CacheMode.ALL;
    private Boolean checkOnInit = true;
    private Boolean cloudFlagTwo = true;
    private Boolean printEnabled = true;
    private boolean autoRefund = false;
    private Boolean autoCommit = true;
    private Boolean autoCommit2 = true;
    private StockChangeMode printMode = StockChangeMode.YES;
    private boolean active = false;
    private DatePeriod date = DateUtils.now();
    private boolean activeOnly = true;
    private CacheHolder connectionInfo = null;
    private Integer cashRegisterId = 0;
    private ConnectionProvider connectionHolder = null;
    private PosGroupRowMapper dbContext = null;
    private boolean closed = false;
    final int maxRetries = 12;
    int cachedCount = 0;
    int batchIndex = 1;
    IdentifierFactory idResolver = null;
    String description;
    final Integer batchSize = 2000;
    private boolean debugEnabled = false;
    // when set, an existing id is checked in the database before writing
    private boolean verifyExistingIds = false;
    /**
     * Sentinel for "no id". defaultId starts with this value, and saveCashDesk does nothing while
     * it is unchanged.
     */
    static final Integer NO_ID = -1;
    private int counter = 1;
    private boolean secondaryMode = false;
    SchedulePriceBuffer resultCache;
    private ArrayList<ConnectionListener> listeners = new ArrayList<>();
    private int pendingCount = 0;
    private static boolean cacheEnabled = false;
    private HashMap<String, Integer> cache = null;
    /**
     * Fields run from largest to smallest and always give 14 digits, so strings in this format
     * sort in time order.
     */
    private final String dateTimeFormat = "yyyyMMddHHmmss";

    @Override
    public DataRecord productGroupWrite(DataRecord rec) throws DatabaseException, ConfigException {
        // The connection is taken before the try. If getConnection throws, there is nothing to
        // roll back or close.
        DbConnection3 connection = this.connectionHolder.getConnection();

        DataRecord written;
        try {
            // The transaction begins inside the try, so a failure while starting it also goes
            // through rollback and close.
            this.beginTransaction(connection);
            if (!this.verifyExistingIds) {
                written = DbQueries.writeRecord(connection, rec,
                        ProductGroupDao.writeQuery(rec),
                        ProductGroupDao.valuesQuery(rec, this.idResolver),
                        "ProductGroupId",
                        DataType.PRODUCT_GROUP,
                        this.getLastIdQuery(),
                        this.idResolver);
            } else {
                ProductRef2 groupRef = rec.getRef("ProductGroupId");
                // An empty ref skips the existence check and takes exactly the same path as an
                // unverified write.
                if (groupRef.isEmpty()) {
                    written = DbQueries.writeRecord(connection, rec,
                            ProductGroupDao.writeQuery(rec),
                            ProductGroupDao.valuesQuery(rec, this.idResolver),
                            "ProductGroupId",
                            DataType.PRODUCT_GROUP,
                            this.getLastIdQuery(),
                            this.idResolver);
                } else {
                    // The existence result selects both the statement and its values, so the two
                    // are always built from the same answer.
                    Integer nimId = this.idResolver.toId(groupRef);
                    Boolean flag = DbQueries.recordExists(connection, ProductGroupDao.existsQuery(), nimId, "Asortyment");
                    written = DbQueries.writeRecord(connection, rec,
                            ProductGroupDao.existingWriteQuery(flag),
                            ProductGroupDao.existingValuesQuery(rec, flag, this.idResolver),
                            "ProductGroupId",
                            DataType.PRODUCT_GROUP,
                            this.getLastIdQuery(),
                            this.idResolver);
                }
            }

            // Notification happens before the commit and inside the try. An exception of a caught
            // type raised here still rolls the write back.
            this.notifyListeners(RecordUtils.toCursor(written), DataType.PRODUCT_GROUP, false);
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            // Only this wrapping adds the method tag and describe(). Deletes and flag writes pass
            // on just the cause's message.
            throw new DatabaseException("[TPcmDbController:productGroupWrite]" + this.describe() + "Błąd przy odczycie ID asortymentu ", e);
        } finally {
            // This runs after the commit as well, so the connection is never reused by a later
            // call.
            connection.close();
        }

        return written;
    }

    @Override
    public DataRecord productGroupPrintLabels(Set<ProductRef2> groupRef) throws DatabaseException {
        // Always throws. This controller does not support label printing for product groups.
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productGroupPrintLabelsWrite");
    }

    @Override
    public DataRecord productGroupDelete(ProductRef2 ref) throws DatabaseException, ConfigException {
        DbConnection3 connection = this.connectionHolder.getConnection();

        DataRecord group;
        try {
            this.beginTransaction(connection);
            // The id is resolved inside the transaction, so a RecordException from toId is rolled
            // back and wrapped like any other.
            Integer id = this.idResolver.toId(ref);
            // The delete, link-delete and cleanup queries are all built for the same id and run in
            // one transaction.
            group = DbQueries.deleteWithLinks(connection,
                    ref,
                    "ProductGroupId",
                    ProductGroupDao.deleteQuery(id),
                    ProductGroupDao.deleteLinksQuery(id),
                    ProductGroupDao.cleanupQuery());
            this.notifyListeners(RecordUtils.toCursor(group), DataType.PRODUCT_GROUP, false);
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }

        return group;
    }

    /**
     * Always passes true, whatever the activeOnly setting is. fetchRecords uses the field instead.
     */
    public RecordCursor fetchAllRecords() throws DatabaseException {
        return this.fetchRecordsBy(true);
    }

    @Override
    public RecordCursor fetchRecords() throws DatabaseException {
        return this.fetchRecordsBy(this.activeOnly);
    }

    private RecordCursor fetchRecordsBy(boolean activeOnly) throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        // The connection goes to the cursor together with the query and is not closed in this
        // method.
        return DbQueries.queryCursor(connection, ProductGroupDao.selectAllQuery(this.schemaName, activeOnly), new ProductGroupRowMapper(this.idResolver));
    }

    @Override
    public DataRecord categoryRead(ProductRef2 catRef) throws DatabaseException {
        // Reads run without a transaction or rollback handling.
        DbConnection3 connection = this.connectionHolder.getConnection();

        try {
            Integer catId = this.idResolver.toId(catRef);
            return DbQueries.querySingle(connection, PcmCategoryQueries.selectQuery(catId), new CategoryRowMapper(this.idResolver), "Brak kategorii w bazie");
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public DataRecord categoryWrite(DataRecord rec) throws DatabaseException, ConfigException {
        DbConnection3 connection = this.connectionHolder.getConnection();

        DataRecord written;
        try {
            this.beginTransaction(connection);
            // The link, detail and order queries are the same in all three branches. Only the main
            // statement and its values depend on verification and existence.
            if (!this.verifyExistingIds) {
                written = DbQueries.writeCategory(connection, rec,
                        PcmCategoryQueries.writeQuery(rec),
                        PcmCategoryQueries.valuesQuery(rec, this.idResolver),
                        PcmCategoryQueries.linkQuery(rec, this.idResolver),
                        PcmCategoryQueries.detailQuery(rec),
                        PcmCategoryQueries.orderQuery(rec),
                        this.getLastIdQuery(),
                        this.idResolver);
            } else {
                ProductRef2 categoryRef = rec.getRef("CategoryId");
                if (categoryRef.isEmpty()) {
                    written = DbQueries.writeCategory(connection, rec,
                            PcmCategoryQueries.writeQuery(rec),
                            PcmCategoryQueries.valuesQuery(rec, this.idResolver),
                            PcmCategoryQueries.linkQuery(rec, this.idResolver),
                            PcmCategoryQueries.detailQuery(rec),
                            PcmCategoryQueries.orderQuery(rec),
                            this.getLastIdQuery(),
                            this.idResolver);
                } else {
                    Integer nimId = this.idResolver.toId(categoryRef);
                    Boolean flag = DbQueries.recordExists(connection, PcmCategoryQueries.existsQuery(), nimId, "Kategoria");
                    written = DbQueries.writeCategory(connection, rec,
                            PcmCategoryQueries.existingWriteQuery(flag),
                            PcmCategoryQueries.existingValuesQuery(rec, flag, this.idResolver),
                            PcmCategoryQueries.linkQuery(rec, this.idResolver),
                            PcmCategoryQueries.detailQuery(rec),
                            PcmCategoryQueries.orderQuery(rec),
                            this.getLastIdQuery(),
                            this.idResolver);
                }
            }

            this.notifyListeners(RecordUtils.toCursor(written), DataType.CATEGORY, false);
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:categoryWrite]" + this.describe() + "Błąd przy odczycie ID kategorii ", e);
        } finally {
            connection.close();
        }

        return written;
    }

    @Override
    public DataRecord categoryDelete(ProductRef2 catRef) throws DatabaseException, ConfigException {
        DbConnection3 connection = this.connectionHolder.getConnection();

        DataRecord deleted;
        try {
            this.beginTransaction(connection);
            Integer catId = this.idResolver.toId(catRef);
            // The category row and its links are removed in the same transaction.
            deleted = DbQueries.deleteRecord(connection, catRef, PcmCategoryQueries.deleteQuery(catId), PcmCategoryQueries.deleteLinksQuery(catId));
            this.notifyListeners(RecordUtils.toCursor(deleted), DataType.CATEGORY, false);
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }

        return deleted;
    }

    public RecordCursor fetchAllCategories() throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        return DbQueries.queryCursor(connection, PcmCategoryQueries.selectAllQuery(), new CategoryRowMapper(this.idResolver));
    }

    @Override
    public DataRecord barcodeFormatWrite(DataRecord rec) throws DatabaseException, ConfigException {
        DbConnection3 connection = this.connectionHolder.getConnection();

        DataRecord response;
        try {
            this.beginTransaction(connection);
            if (!this.verifyExistingIds) {
                response = DbQueries.writeRecord(connection, rec,
                        BarcodeFormatQueries.writeQuery(rec),
                        BarcodeFormatQueries.valuesQuery(rec, this.idResolver),
                        "BarcodeFormatId",
                        DataType.BARCODE_FORMAT,
                        this.getLastIdQuery(),
                        this.idResolver);
            } else {
                ProductRef2 recordRef = rec.getRef("BarcodeFormatId");
                if (recordRef.isEmpty()) {
                    response = DbQueries.writeRecord(connection, rec,
                            BarcodeFormatQueries.writeQuery(rec),
                            BarcodeFormatQueries.valuesQuery(rec, this.idResolver),
                            "BarcodeFormatId",
                            DataType.BARCODE_FORMAT,
                            this.getLastIdQuery(),
                            this.idResolver);
                } else {
                    Integer id = this.idResolver.toId(recordRef);
                    Boolean flag = DbQueries.recordExists(connection, BarcodeFormatQueries.existsQuery(), id, "Format kodów");
                    response = DbQueries.writeRecord(connection, rec,
                            BarcodeFormatQueries.existingWriteQuery(flag),
                            BarcodeFormatQueries.existingValuesQuery(rec, flag, this.idResolver),
                            "BarcodeFormatId",
                            DataType.BARCODE_FORMAT,
                            this.getLastIdQuery(),
                            this.idResolver);
                }
            }

            this.notifyListeners(RecordUtils.toCursor(response), DataType.BARCODE_FORMAT, false);
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:barcodeFormatWrite]" + this.describe() + "Błąd przy odczycie ID formatu kodu ważonego ", e);
        } finally {
            connection.close();
        }

        return response;
    }

    @Override
    public DataRecord barcodeFormatDelete(ProductRef2 ref) throws DatabaseException, ConfigException {
        DbConnection3 connection = this.connectionHolder.getConnection();

        DataRecord deleted;
        try {
            this.beginTransaction(connection);
            deleted = DbQueries.deleteById(connection, ref, BarcodeFormatQueries.deleteQuery(Integer.valueOf(this.idResolver.toId(ref))), "BarcodeFormatId");
            this.notifyListeners(RecordUtils.toCursor(deleted), DataType.BARCODE_FORMAT, false);
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }

        return deleted;
    }

    public RecordCursor fetchAllBarcodeFormats() throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        return DbQueries.queryCursor(connection, BarcodeFormatQueries.selectAllQuery(), new BarcodeFormatRowMapper(this.idResolver));
    }

    @Override
    public DataRecord customerCardFormatWrite(DataRecord rec) throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        // No transaction is opened here, and the connection is not closed in this method. The
        // write itself is delegated.
        DataRecord written = CustomerCardFormatDb.write(connection, rec, this.idResolver);

        try {
            // Listeners get a copy of the record rather than the returned instance. A
            // RecordException while copying or notifying is ignored, so the write result is still
            // returned.
            this.notifyListeners(RecordUtils.toCursor(RecordUtils.copyOf(written)), DataType.CUSTOMER_CARD_FORMAT, false);
        } catch (RecordException e) {
        }

        return written;
    }

    @Override
    public DataRecord customerCardFormatDelete(ProductRef2 ref) throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        DataRecord deleted = CustomerCardFormatDb.delete(connection, ref, this.idResolver);

        try {
            // Same handling as for the write: listeners get a copy, and a notification failure
            // does not affect the returned record.
            this.notifyListeners(RecordUtils.toCursor(RecordUtils.copyOf(deleted)), DataType.CUSTOMER_CARD_FORMAT, false);
        } catch (RecordException e) {
        }

        return deleted;
    }

    public RecordCursor fetchAllCustomerCardFormats() throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        return CustomerCardFormatDb.readAll(connection, this.idResolver);
    }

    @Override
    public DataRecord discountLevelRead(ProductRef2 levelId) throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        return DiscountLevelDb.read(connection, levelId, this.idResolver);
    }

    @Override
    public DataRecord discountLevelWrite(DataRecord rec) throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        DataRecord written = DiscountLevelDb.write(connection, rec, this.idResolver);
        // Discount levels are written without a transaction here, and listeners are notified after
        // the delegated write.
        this.notifyListeners(RecordUtils.toCursor(written), DataType.DISCOUNT_LEVEL, false);
        return written;
    }

    @Override
    public DataRecord discountLevelDelete(ProductRef2 ref) throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        DataRecord deleted = DiscountLevelDb.delete(connection, ref, this.idResolver);
        this.notifyListeners(RecordUtils.toCursor(deleted), DataType.DISCOUNT_LEVEL, false);
        return deleted;
    }

    public RecordCursor fetchAllDiscountLevels() throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        return DiscountLevelDb.readAll(connection, this.idResolver);
    }

    /**
     * Reads the value stored under key 81 for the given document and turns it back into a ref. An
     * empty value gives the empty ref. A non-numeric value, including one with surrounding spaces,
     * is logged and also gives the empty ref. For example, "123" gives toRef(123).
     */
    ProductRef2 resolveRemoteDocId(ProductRef2 docRef) throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        
        try {
            String str = CarDataWriter.readValue(connection, this.idResolver.toId(docRef), 81, true);
            ProductRef2 documentRef = this.idResolver.emptyRef();

            if (str.length() > 0) {
                try {
                    Integer id = Integer.parseInt(str);
                    documentRef = this.idResolver.toRef(id.intValue());
                } catch (NumberFormatException e) {
                    getLogger().log(Level.SEVERE, "Błąd konwersji zdalnego DokId", e);
                }
            }

            ProductRef2 result = documentRef;
            return result;
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            // The connection is closed on every path, including the parse-failure path.
            connection.close();
        }
    }

    /**
     * Links a document to a shift and, optionally, to another document. The shift is reset to 0
     * unless the document has TypDok 21 and its Zmiana is later than shiftDate. A non-empty DoKId
     * is then stored under key 81, the same key resolveRemoteDocId reads, so a later
     * resolveRemoteDocId(addToZmiana) returns DoKId's ref.
     */
    public void assignDocumentShift(ProductRef2 addToZmiana, final ProductRef2 DoKId, DatePeriod shiftDate) throws DatabaseException, ConfigException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        final Integer documentId;
        boolean resetShift = true;
        
        try {
            this.beginTransaction(connection);
            documentId = this.idResolver.toId(addToZmiana);
            String query = "select Zmiana, TypDok from Dok where DokId=" + documentId.toString();
            
            // Any failure while reading the document is only printed. In that case resetShift
            // stays true and the shift is reset anyway. A missing row (null record) also leads to
            // the reset.
            try {            	
                DataRecord record = DbConnectionFactory.queryRecord(connection, query, DbConnectionFactory.defaultMapper(), (QueryOptions)null, false);
                if (record != null) {
                    int docType = record.getInt("TypDok");
                    DatePeriod zmiana = DateUtils.from(record.getValue("Zmiana"));
                    if (docType == 21) {
                        // The comparison is strict: a Zmiana equal to shiftDate still resets the
                        // shift.
                        if (zmiana.compareTo(shiftDate) > 0) {
                            resetShift = false;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if (resetShift) {
                DbQueries.executeForId(connection, DocumentQueries.shiftQuery(0), documentId);
            }

            // A null or empty DoKId leaves the value stored under key 81 unchanged.
            if (DoKId != null && !DoKId.isEmpty()) {
                String DoKId_str = (new Integer(this.idResolver.toId(DoKId))).toString();
                CarDataWriter.writeValue(connection, documentId.intValue(), 81, DoKId_str, false);
            }

            commitQuietly(connection);
        } catch (ConfigException e) {
            rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }
    }

    @Override
    public void saveCashDesk() throws DatabaseException, ConfigException {
    	
    	// compareTo compares values. == on two Integer objects would compare references. While
    	// defaultId still holds the NO_ID sentinel, no change-log row is written and
    	// updateCashDesk is not reached.
    	if ((this.defaultId.compareTo(NO_ID) == 0)) {
    		// nothing to record without an id
    		return;
    	}

        DbConnection3 connection = this.connectionHolder.getConnection();
        
        // The active flag is written as the string "0".
        String isActive = "0";

        try {
            this.beginTransaction(connection);
            // The document type is stored as an enum ordinal, so reordering the constants of
            // DocumentTypeCodes changes the value written here.
            DbQueries.execute(connection, 
            		ChangeLogSql.insertQuery(this.defaultId, 
            				ChangeLogSql.removeTodos, 
            				Integer.valueOf(DocumentTypeCodes.pcmtabKasa.ordinal()), 
            				isActive, 
            				true,
                            this.schemaName));
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            rollbackQuietly(connection);
            throw e;
        } finally {
            connection.close();
        }

        // This runs after the connection is closed and outside the transaction above. A failure
        // here does not undo the committed change-log entry.
        if (this.autoCommit2) {
            updateCashDesk(null, this.operator, Boolean.valueOf(true), true);
        }

    }

    /**
     * Each flag write runs its single query in its own transaction and returns the flag result
     * produced by that query.
     */
    public boolean writeFlagOne(RecordList costAccountRefs, Boolean changeDateString) throws DatabaseException, ConfigException {
    	final boolean transactionResult = false;
    	
        DbConnection3 connection = this.connectionHolder.getConnection();

        Boolean result;
        try {
            this.beginTransaction(connection);
            
            result = DbQueries.executeFlags(connection, ProductRef2Dao.flagQuery(costAccountRefs, changeDateString, this.idResolver));
            
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }

        return result;
    }

    public boolean writeFlagTwo(RecordList costAccountRefs, Boolean changeDate) throws DatabaseException, ConfigException {
        boolean transactionResult = false;
        DbConnection3 connection = this.connectionHolder.getConnection();

        Boolean result;
        try {
            this.beginTransaction(connection);
            result = DbQueries.executeFlags(connection, FlagDao.flagQuery(costAccountRefs, changeDate, this.idResolver));
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }

        return result;
    }

    public boolean writeFlagThree(RecordList dateRange, Boolean flagValue) throws DatabaseException, ConfigException {
    	final boolean transactionResult = false;
    	
        DbConnection3 connection = this.connectionHolder.getConnection();

        Boolean writeResponse;
        try {
            this.beginTransaction(connection);
            writeResponse = DbQueries.executeFlags(connection, DatePeriodDao.flagQuery(dateRange, flagValue, this.idResolver));
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }

        return writeResponse;
    }
    
    public boolean writeFlagFour(RecordList records, Boolean changeDate) throws DatabaseException, ConfigException {
        boolean transactionResult = false;
        DbConnection3 connection = this.connectionHolder.getConnection();

        Boolean result;
        try {
            this.beginTransaction(connection);
            result = DbQueries.executeFlags(connection, DsFlagDao.flagQuery(records, changeDate, this.idResolver));
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }

        return result;
    }

    public boolean writeFlagFive(RecordList kategorie, Boolean boolOnly) throws DatabaseException, ConfigException {
        boolean transactionResult = false;
        DbConnection3 connection = this.connectionHolder.getConnection();

        Boolean result;
        try {
            this.beginTransaction(connection);
            // This variant also passes a check query that runs in the same transaction.
            result = DbQueries.executeFlagsChecked(connection, CustomerQueries.flagQuery(kategorie, boolOnly, this.idResolver), CustomerQueries.flagCheckQuery());
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }

        return result;
    }
    
    public boolean writeFlagSix(RecordList kategorie, Boolean boolOnly) throws DatabaseException, ConfigException {
        boolean transactionResult = false;
        DbConnection3 connection = this.connectionHolder.getConnection();

        Boolean result;
        try {
            this.beginTransaction(connection);
            // Products use the same checked form as customers, with their own check query.
            result = DbQueries.executeFlagsChecked(connection, ProductSqlBuilder.flagQuery(kategorie, boolOnly, this.idResolver), ProductSqlBuilder.flagCheckQuery());
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }

        return result;
    }
    
    public boolean writeFlagSeven(RecordList records, Boolean flag) throws DatabaseException, ConfigException
    {
        boolean transactionResult = false;
        DbConnection3 connection = this.connectionHolder.getConnection();

        Boolean writeResult;
        try
        {
            this.beginTransaction(connection);
            // The category, link and detail flag queries share one transaction, so they commit or
            // roll back together.
            writeResult = DbQueries.executeFlagSet(connection, PcmCategoryQueries.flagQuery(records, flag, this.idResolver), PcmCategoryQueries.flagLinksQuery(records, flag, this.idResolver), PcmCategoryQueries.flagDetailsQuery(records, flag, this.idResolver));
            this.commitQuietly(connection);
        }
        catch (ConfigException e)
        {
            this.rollbackQuietly(connection);
            throw e;
        }
        catch (DatabaseException e)
        {
            this.rollbackQuietly(connection);
            throw e;
        }
        catch (RecordException e)
        {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        }
        finally
        {
            connection.close();
        }

        return writeResult;
    }

    public boolean writeFlagEight(RecordList records, Boolean flag) throws DatabaseException, ConfigException
    {
        boolean transactionResult = false;
        DbConnection3 connection = this.connectionHolder.getConnection();

        Boolean result;
        try
        {
            this.beginTransaction(connection);
            result = DbQueries.executeFlags(connection, BarcodeFormatQueries.flagQuery(records, flag, this.idResolver));
            this.commitQuietly(connection);
        }
        catch (ConfigException e)
        {
            this.rollbackQuietly(connection);
            throw e;
        }
        catch (DatabaseException e)
        {
            this.rollbackQuietly(connection);
            throw e;
        }
        catch (RecordException e)
        {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        }
        finally
        {
            connection.close();
        }
        
        return result;
    }
    
    /**
     * Delegates directly: no transaction, rollback or close in this method.
     */
    public boolean checkFlagOne(RecordList ref, Boolean dataDate) throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        return CustomerCardFormatDb.setFlags(connection, ref, dataDate, this.idResolver);
    }

    public boolean checkFlagTwo(RecordList c, Boolean dataDate) throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        return DiscountLevelDb.setFlags(connection, c, dataDate, this.idResolver);
    }

    /**
     * The price buffer is loaded on the first call and reloaded in place afterwards, but only
     * while the static cacheEnabled flag is set. The flag is shared by all instances. With it off,
     * resultCache is passed on as it is, which may be null. Each step takes its own connection
     * from connectionHolder.
     */
    public RecordCursor fetchProductsSynced() throws DatabaseException {
        boolean exists = true;
        if (cacheEnabled) {
            if (this.resultCache == null) {
                this.resultCache = SchedulePriceBuffer.load(this.connectionHolder.getConnection(), this.idResolver, exists);
            } else {
                SchedulePriceBuffer.reload(this.connectionHolder.getConnection(), this.resultCache, this.idResolver, exists);
            }
        }

        if (this.debugEnabled) {
            System.out.println("Czekam PS towary nieaktywne");
        }

        // The product query is limited by the cash register id and the schema. Whether only active
        // products are included follows activeOnly.
        return DbQueries.queryProducts(this.connectionHolder.getConnection(),
                ProductSqlBuilder.selectQuery(this.cashRegisterId.toString(), this.schemaName, this.activeOnly),
                this.idResolver, this.resultCache);
    }

    public RecordCursor fetchPrepaidUsers() throws DatabaseException {
        // The two names are passed to the query as the user and password keys to look up.
        return DbQueries.queryUsers(this.connectionHolder.getConnection(), DatePeriodDao.prepaidUsersQuery("PcPos7PrepaidUser", "PcPos7PrepaidPwd"), this.idResolver, true);
    }

    public RecordCursor fetchAllCustomers() throws DatabaseException {
        return DbQueries.queryCustomers(this.connectionHolder.getConnection(), CustomerQueries.selectAllQuery(), this.idResolver);
    }

    public RecordCursor fetchAllCurrencies() throws DatabaseException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        return DbQueries.queryCursor(connection, PcmCurrencyQueries.selectAllQuery(), new CurrencyRowMapper(this.idResolver));
    }

    public boolean writeCurrencyFlags(RecordList bhRef, Boolean hideValue) throws DatabaseException, ConfigException {
    	final boolean transactionResult = false;
    	
        DbConnection3 connection = this.connectionHolder.getConnection();

        Boolean writeResponse;
        try {
            this.beginTransaction(connection);
            writeResponse = DbQueries.executeFlags(connection, PcmCurrencyQueries.flagQuery(bhRef, hideValue, this.idResolver));
            this.commitQuietly(connection);
        } catch (ConfigException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            this.rollbackQuietly(connection);
            throw e;
        } catch (RecordException e) {
            this.rollbackQuietly(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }

        return writeResponse;
    }
    
    public DataRecord fetchReceiptDocument(ProductRef2 receiptRef) throws DatabaseException
    {
        DbConnection3 connection = this.connectionHolder.getConnection();
        
        try
        {
        	final Integer receiptId = this.idResolver.toId(receiptRef);
        	// The receipt query is built for the connection's SQL dialect. The mapper gets this
        	// controller and the same connection, so it can resolve related data.
        	DataRecord rec = DbQueries.querySingle(connection, DocumentQueries.receiptQuery(connection.getDialect(), receiptId), new ReceiptRowMapper(this, connection), "Brak paragonu w bazie");
            // The single row is wrapped as a ReceiptDocument before it is returned.
            return new ReceiptDocument(rec);
        }
        catch (RecordException e)
        {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public DataRecord fetchDocumentSummary() throws DatabaseException, ProductLookupException {
        DbConnection3 connection = this.connectionHolder.getConnection();
        return DbQueries.readRecord(connection, DocumentQueries.summaryQuery(), this.idResolver);
    }
}
