/*
 * Reads and writes rows of the VatRate table through static methods that build SQL strings and
 * pass positional or named parameters to DbConnectionFactory and NamedQueryParams, with result
 * rows turned into records by VatRateMapper. Two record fields are stored in another form:
 * IsDeleted is kept as IsActive with the opposite meaning, and IsTaxFree is kept as a Value of -1.
 * save chooses INSERT or UPDATE from whether VatRateId is null and from CurrencyWriteMode, while
 * saveList writes a whole cursor in one transaction and can deactivate rates the batch no longer
 * mentions. The static converter set through setConverter turns ids into query parameters and new
 * keys back into identifiers.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordValues;
import unnamed.RecordUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

public class VatRateDao {

    /**
     * Null until setConverter is called. delete, readById, save and saveList read it through
     * getConverter, and save and saveList call methods on it to build new identifiers, so it has
     * to be set before they run.
     */
    private static IdentifierFactory converter = null;
    /**
     * Used instead of the settable converter when saveList reads the existing rates and when
     * hasActiveProducts binds a rate id.
     */
    private static IdentifierFactory defaultConverter = IdentifierFactories.create();

    private static IdentifierFactory getConverter() {
        return converter;
    }

    public static void setConverter(IdentifierFactory a) {
        converter = a;
    }

    /**
     * Column list shared by every read. VatRateMapper looks each of these columns up by name, and
     * callers append their WHERE clause after the trailing space.
     */
    private static String baseSelectSql() {
        String sql;
        
        sql  = "SELECT Creation,LastUpdate,IsActive,";
        sql += "VatRateId,Value, ExternalId ";
        sql += "FROM VatRate ";

        return sql;
    }

    private static String selectByIdSql() {

        return baseSelectSql() + " WHERE VatRateId=?";
    }

    /**
     * Returns only rows with isActive=1, that is, rates whose mapped IsDeleted is false.
     */
    private static String selectActiveSql() {

        return baseSelectSql() + " WHERE isActive=1 ";
    }

    /**
     * Leaves VALUES open after the three placeholders that buildParams fills (IsActive, Value,
     * ExternalId); insertSql and insertSyncSql close it with the two date columns.
     */
    private static String insertPrefixSql() {
        String sql;

        sql = "INSERT INTO VatRate(IsActive,Value,ExternalId,Creation,LastUpdate) ";
        sql += "VALUES(?,?,?";
        
        return sql;
    }

    private static String insertSql() {
        
        return insertPrefixSql() + ",getdate(),getdate())";
    }

    /**
     * Creation comes from a fourth parameter, and LastUpdate comes from the server clock.
     */
    private static String insertSyncSql() {
        
        return insertPrefixSql() + ",?,getDate())";
    }

    /**
     * Used when the row must keep a given VatRateId. With useLastupdateRecord the caller binds six
     * parameters, ending with LastUpdate and then the id; otherwise it binds five, and LastUpdate
     * comes from getDate().
     */
    private static String insertWithIdSql(boolean useLastupdateRecord) {

        if (useLastupdateRecord) {

            return "INSERT INTO VatRate(IsActive,Value,ExternalId,Creation,LastUpdate,VatRateId) VALUES(?,?,?,?,?,?)";
        } else {

            return "INSERT INTO VatRate(IsActive,Value,ExternalId,Creation,LastUpdate,VatRateId) VALUES(?,?,?,?,getDate(),?)";
        }
    }

    private static String updatePrefixSql() {
        String sql;

        sql = "UPDATE VatRate SET  IsActive=?,Value= ?, ExternalId=?";
        
        return sql;
    }

    private static String updateSql() {

        return updatePrefixSql() + ",LastUpdate=getdate() WHERE VatRateId=?";
    }

    /**
     * Parameter positions match insertWithIdSql: Creation is 4, then LastUpdate is 5 and the id is
     * 6, or the id is 5 when LastUpdate comes from getDate().
     */
    private static String updateWithDatesSql(boolean useLastupdateRecord) {

        if (useLastupdateRecord) {

            return updatePrefixSql() + ",Creation=?,LastUpdate=? WHERE VatRateId=?";
        } else {

            return updatePrefixSql() + ",Creation=?,LastUpdate=getDate() WHERE VatRateId=?";
        }
    }

    /**
     * Deletion is soft: the row stays, and only IsActive drops to 0 with a fresh LastUpdate, so
     * selectActiveSql stops returning it.
     */
    private static String deactivateSql() {
        String sql;

        sql = "UPDATE VatRate SET  IsActive=0, LastUpdate=getdate() WHERE VatRateId=?";
        
        return sql;
    }

    private static String selectLastUpdateSql() {
        String sql;

        sql = "Select LastUpdate from VatRate  WHERE VatRateId=?";
        
        return sql;
    }
    
    /**
     * Returns a record holding only the id and IsDeleted=true, without rereading the row. This
     * overload always passes true as the writable flag, while the three-argument one passes the
     * caller's value.
     */
    public static DataRecord delete(ProductRef2 vatRateId, DbConnection3 db) throws DbException {

        try {

            DbConnectionFactory.execute(db, deactivateSql(), DbConnectionFactory.idParams(vatRateId, getConverter()), "", true);

            DataMap record = new DataMap();
            record.put("VatRateId", vatRateId);
            record.put("IsDeleted", Boolean.valueOf(true));
            return record;

        } catch (DbException e) {

            throw new DbException(e.getMessage(), e);
        }
    }

    public static DataRecord delete(ProductRef2 vatRateId, DbConnection3 db, boolean writable) throws DbException {

        try {

            DbConnectionFactory.execute(db, deactivateSql(), DbConnectionFactory.idParams(vatRateId, getConverter()), "", writable);

            DataMap record = new DataMap();
            record.put("VatRateId", vatRateId);
            record.put("IsDeleted", Boolean.valueOf(true));
            return record;

        } catch (DbException e) {

            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * The converter argument only shapes the mapped result; the id parameter itself is bound with
     * the static converter.
     */
    public static DataRecord readById(
            ProductRef2 vatRateId,
            DbConnection3 db, 
            IdentifierFactory converter, 
            boolean writable) throws DbException {
        
        try {
            return DbConnectionFactory.querySingle(db, selectByIdSql(), DbConnectionFactory.idParams(vatRateId, getConverter()), new VatRateMapper(converter), "blad vatRateReadById", writable);
        } catch (DbException e) {

            throw new DbException(e.getMessage(), e);
        }
    }
    
    /**
     * Binds a named parameter. select * returns every column, and VatRateMapper picks the ones it
     * needs by name.
     */
    public static DataRecord readByExternalId(String vatRateExtId, DbConnection3 db, IdentifierFactory converter, boolean writable) throws DbException {

        String sql;
        ArrayList<QueryParam2> params;

        try {

            sql = "select * from VatRate where ExternalId = :dExternalId";

            params = NamedQueryParams.newParams();
            params.add(NamedQueryParams.param("dExternalId", vatRateExtId));

            return NamedQueryParams.querySingle(db, sql, params, 
                new VatRateMapper(converter), 
                "[vatRateReadByExtId] ", writable);

        } catch (DbException e) {

            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * No parameters are bound; activeOnly replaces the base query with the isActive=1 filter.
     */
    public static RecordCursor readAll(DbConnection3 db, IdentifierFactory converter, boolean writable, boolean activeOnly) throws DbException {

        ArrayList<QueryParam2> params = new ArrayList();

        try {

            String sql = baseSelectSql();

            if (activeOnly) {
                sql = selectActiveSql();
            }

            return DbConnectionFactory.query(db, sql, params, new VatRateMapper(converter), writable);

        } catch (DbException e) {

            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * Defaults to writable=true and activeOnly=true.
     */
    public static RecordCursor readAll(DbConnection3 db, IdentifierFactory converter) throws DbException {
        return readAll(db, converter, true, true);
    }

    /**
     * Builds positions 1 to 3 in the order that insertPrefixSql and updatePrefixSql expect.
     * IsActive defaults to 1 when IsDeleted is absent and is otherwise its inverse, so
     * IsDeleted=true gives 0. A missing ExternalId is written as an empty string.
     */
    private static ArrayList<QueryParam2> buildParams(DataRecord record) throws RecordException {

        ArrayList<QueryParam2> params = new ArrayList();
        try {

            int isDeleted = 1;

            if (record.has("IsDeleted")) {
                isDeleted = record.getBoolean("IsDeleted").booleanValue() ? 0 : 1;
            }
            params.add(DbConnectionFactory.param(1, isDeleted));
            
            // IsTaxFree takes precedence over the record's value: the -1 written here is what
            // VatRateMapper turns back into IsTaxFree=true.
            if (record.getBoolean("IsTaxFree")) {
                params.add(DbConnectionFactory.param(2, new BigDecimal(-1))); //special value for vatrate tax free
            } else {
                params.add(DbConnectionFactory.param(2, record.getBigDecimal("value")));
            }
            
            if (record.hasField("ExternalId") == false) {                
                params.add(DbConnectionFactory.param(3, new String("")));
            } else {                
                params.add(DbConnectionFactory.param(3, record.getString("ExternalId")));
            }

        } catch (RecordException e) {

            throw e;
        }

        return params;
    }

    /**
     * A null VatRateId means insert; otherwise the given id is kept and writeMode decides the
     * statement. Whenever a row is inserted, the key returned by execute is merged into the
     * returned record as VatRateId, while plain updates return the record as passed in. Record and
     * database errors are rethrown as DbException with the same prefixed message.
     */
    public static DataRecord save(DataRecord vatRate, DbConnection3 db, String unknownLiteral, CurrencyWriteMode writeMode, boolean useRecId, boolean writable) throws DbException {

        ArrayList<QueryParam2> params = new ArrayList();
        
        try {

            ProductRef2 vatRateId = vatRate.getRef("VatRateId");
            // If writeMode matches neither insert branch, no statement runs, and this -1 is still
            // turned into the merged VatRateId.
            int lastOid = -1;

            if (vatRateId.isNull()) {

                //INSERT

                params = buildParams(vatRate);

                // The synchronising modes keep the incoming Creation date as parameter 4; only
                // LastUpdate comes from the server.
                if ((writeMode == CurrencyWriteMode.SYNCHRONIZATION) || (writeMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK) || (writeMode == CurrencyWriteMode.REGENERATEDATABASE)) {

                    params.add(DbConnectionFactory.param(4, vatRate.getDate("Creation")));

                    lastOid = DbConnectionFactory.execute(db, insertSyncSql(), params, unknownLiteral, writable);
                }

                if (writeMode == CurrencyWriteMode.NORMAL) {

                    lastOid = DbConnectionFactory.execute(db, insertSql(), params, unknownLiteral, writable);
                }

                DataMap identity = new DataMap();
                identity.put("VatRateId", getConverter().createIntIdentifier(lastOid));

                vatRate = RecordUtils.merge(vatRate, identity);

            } else {

                //UPDATE

                params = buildParams(vatRate);

                // SYNCHRONIZATION always inserts a row carrying the given id instead of updating;
                // LastUpdate comes from getDate().
                if (writeMode == CurrencyWriteMode.SYNCHRONIZATION) {
                    
                    params.add(DbConnectionFactory.param(4, vatRate.getDate("Creation")));
                    params.add(DbConnectionFactory.param(5, getConverter().getIntValue(vatRate.getRef("VatRateId"))));

                    String insertSql;
                    if (useRecId) {

                        // With useRecId the batch turns on IDENTITY_INSERT so that the explicit
                        // VatRateId is accepted for the identity column.
                        insertSql = " SET IDENTITY_INSERT vatrate ON; " + insertWithIdSql(false);
                        // Switched off again in the same batch: it is per session and on for one table only.
                        insertSql += "; SET IDENTITY_INSERT vatrate OFF; ";
                    } else {

                        insertSql = insertWithIdSql(false);
                    }

                    lastOid = DbConnectionFactory.execute(db, insertSql, params, "", writable);
                    
                    DataMap identity = new DataMap();
                    identity.put("VatRateId", getConverter().createIntIdentifier(lastOid));

                    vatRate = RecordUtils.merge(vatRate, identity);
                }

                // These modes first look up the stored LastUpdate, then either insert with the
                // given id or update the existing row.
                if ((writeMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK) || (writeMode == CurrencyWriteMode.REGENERATEDATABASE)) {
                    
                    DataRecord lastUpdateRecord = null;
                    boolean recordExist = true;
                    try {
                    lastUpdateRecord = DbConnectionFactory.querySingle(db, selectLastUpdateSql(), DbConnectionFactory.idParams(vatRate.getRef("VatRateId"), getConverter()), 
                        new LastUpdateMapper5(), "", false);
                    } catch (DbException e) { // no stored record with this id
                        recordExist = false;
                    }

                    // recordExist is tested first, so lastUpdateRecord, which stays null when the
                    // lookup failed, is never read in that case. The write goes ahead unless the
                    // mode is REGENERATEDATABASE and the stored row is newer. For example, a
                    // stored 10:00 against an incoming 09:00 skips the row, while a stored 09:00
                    // against 10:00, or equal times, writes it.
                    if (recordExist == false || writeMode != CurrencyWriteMode.REGENERATEDATABASE || lastUpdateRecord.getDate("LastUpdate").after(vatRate.getDate("LastUpdate")) == false) {
                         
                        params.add(DbConnectionFactory.param(4, vatRate.getDate("Creation")));

                        boolean useLastupdateRecord = false;
                        // REGENERATEDATABASE also binds the incoming LastUpdate, so the row keeps
                        // its source timestamp; SYNCHRONIZATION_WITH_CHECK lets the server set
                        // LastUpdate.
                        if (writeMode == CurrencyWriteMode.REGENERATEDATABASE) {

                            params.add(DbConnectionFactory.param(5, vatRate.getDate("LastUpdate")));
                            params.add(DbConnectionFactory.param(6, getConverter().getIntValue(vatRate.getRef("VatRateId"))));
                            useLastupdateRecord = true;
                        } else {

                            params.add(DbConnectionFactory.param(5, getConverter().getIntValue(vatRate.getRef("VatRateId"))));
                        }

                        if (recordExist == false) {

                            String insertSql;
                            if (useRecId) {

                                insertSql = " SET IDENTITY_INSERT vatrate ON; " + insertWithIdSql(useLastupdateRecord);
                                insertSql += "; SET IDENTITY_INSERT vatrate OFF; ";
                            } else {

                                insertSql = insertWithIdSql(useLastupdateRecord);
                            }

                            lastOid = DbConnectionFactory.execute(db, insertSql, params, "", writable);

                            DataMap identity = new DataMap();
                            identity.put("VatRateId", getConverter().createIntIdentifier(lastOid));

                            vatRate = RecordUtils.merge(vatRate, identity);
                        } else {

                            DbConnectionFactory.execute(db, updateWithDatesSql(useLastupdateRecord), params, "", writable);
                        }
                    }
                }

                // NORMAL updates by id and stamps LastUpdate with getdate(); Creation is left as
                // stored.
                if (writeMode == CurrencyWriteMode.NORMAL) {

                    params.add(DbConnectionFactory.param(4, getConverter().getIntValue(vatRate.getRef("VatRateId"))));

                    DbConnectionFactory.execute(db, updateSql(), params, "", writable);
                }
            }

        } catch (RecordException e) {

            throw new DbException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
        } catch (DbException e) {

            e.printStackTrace();
            throw new DbException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
        }

        return vatRate;        
    }
    
    /**
     * Returns rows with LastUpdate at or after the timestamp, in ascending LastUpdate order. The
     * query always gets true as its last flag, whatever writable holds.
     */
    public static RecordCursor readSinceLastUpdate(DbConnection3 db, IdentifierFactory idConverter, boolean writable, DatePeriod timestamp) throws DbException {

        try {

            return DbConnectionFactory.query(db, selectSinceLastUpdateSql(writable), buildTimestampParams(timestamp), new VatRateMapper(idConverter), true);
        } catch (DbException e) {

            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * The writable argument does not change the SQL.
     */
    private static String selectSinceLastUpdateSql(boolean writable) {
        String sql;

        sql = baseSelectSql() + " WHERE VatRate.LASTUPDATE>=?";
        sql += " ORDER BY VatRate.LASTUPDATE";

        return sql;
    }

    private static ArrayList<QueryParam2> buildTimestampParams(DatePeriod timestamp) {

        ArrayList<QueryParam2> params = new ArrayList();
        params.add(DbConnectionFactory.param(1, timestamp));

        return params;
    }

    private static String countSinceLastUpdateSql() {
        String sql;

        sql = "Select Count(*) as Ile From VatRate Where LastUpdate>=?";
        
        return sql;
    }

    /**
     * columnMapping renames the count's Ile column to Count before getInt reads it. Both failure
     * types are replaced by the same DbException carrying the connection description, and the
     * caught exception is not attached to it.
     */
    public static int countSinceLastUpdate(DbConnection3 db, DatePeriod timestamp) throws DbException {

        String sessionName = db.getDescription();

        try {

            DataRecord currency = DbConnectionFactory.querySingle(db, countSinceLastUpdateSql(), DbConnectionFactory.dateParams(timestamp), DbConnectionFactory.columnMapping("Count", "Ile"), "", true);

            return currency.getInt("Count");

        } catch (RecordException e) {

            throw new DbException("[TDbLibVatRate:vatRateCountSinceLastUpdate]" + sessionName + "Wystąpił błąd przy odczycie ilości stawek vat w bazie");
        } catch (DbException e) {

            throw new DbException("[TDbLibVatRate:vatRateCountSinceLastUpdate]" + sessionName + "Wystąpił błąd przy odczycie ilości stawek vat w bazie");
        }
    }
    
    /**
     * Produces the same statement as insertSql, built without the shared prefix; saveList uses it
     * when a value lookup finds no row.
     */
    private static String insertNowSql() {
        String sql;

        sql = "INSERT INTO VatRate(IsActive,Value,ExternalId,Creation,LastUpdate) ";
        sql += "VALUES(?,?,?,getdate(),getdate())";
        
        return sql;
    }        
    
    /**
     * Writes a batch of rates in one transaction. With useStabilityOfIdentifiers it first records
     * every active rate that has a non-blank ExternalId. Each incoming record with an external id
     * removes the entry for its value, and any entry left after the loop is soft-deleted unless an
     * active product still uses it. When writable is true, the connection is closed in the finally
     * block after the commit or rollback.
     */
    public static void saveList(RecordCursor vatRates, boolean useStabilityOfIdentifiers, DbConnection3 db, String unknownLiteral, boolean writable) throws DbException {
        
        // Keys are Amount.intValue() of each rate's Value, so two stored rates whose values give
        // the same int share one entry, and the one read later replaces the earlier.
        HashMap<Integer, ProductRef2> vatRateToUpdate = new HashMap();
        try {

            if (useStabilityOfIdentifiers) {

                String sql = selectActiveSql();

                ArrayList<QueryParam2> params = new ArrayList();
                // Read before the transaction begins, using the default converter and false as the
                // flag.
                RecordCursor cursor = DbConnectionFactory.query(db, sql, params, new VatRateMapper(defaultConverter), false);

                try {
                    
                    while (cursor.next()) {

                        DataRecord sourceRecord = cursor.current();

                        String sourceExtId = sourceRecord.getString("ExternalId").trim();
                        // Rates without an ExternalId never enter the map, so this method never
                        // deactivates them.
                        if (!sourceRecord.getBoolean("IsDeleted") && sourceExtId.length() != 0) {

                            Amount amount = RecordValues.getAmount(sourceRecord, "Value");
                            vatRateToUpdate.put(amount.intValue(), sourceRecord.getRef("VatRateId"));
                        }
                    }

                    cursor.close();
                    
                } catch (RecordException e) {

                    throw new DbException("Błąd w funkcji dataExchangeVatRateSaveList " + e.getMessage(), e);
                }
            }

            beginTransaction(db);

            DataRecord vatRate;
            try {
            // Each record's VatRateExtId field decides its path: when it is empty or missing the
            // record is inserted, and otherwise the stored row is matched by Value.
            while (vatRates.next()) {

                vatRate = vatRates.current();
                
                ArrayList<QueryParam2> params = new ArrayList();
                
                String extId = vatRate.getString("VatRateExtId");
                if (extId == null || extId.equals("")) {
                    
                    ArrayList<QueryParam2> con = new ArrayList();
                    try {
                        // insertSql takes both dates from the server clock.
                        String sql = insertSql();
                        con = buildParams(vatRate);
                        int lastOid = DbConnectionFactory.execute(db, sql, con, unknownLiteral, false);

                        DataMap identity = new DataMap();
                        identity.put("VatRateId", getConverter().createIntIdentifier(lastOid));

                        vatRate = RecordUtils.merge(vatRate, identity);

                    } catch (RecordException e) {

                        throw new DbException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
                    } catch (DbException e) {

                        throw new DbException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
                    }
                } else {
                    
                    BigDecimal value = vatRate.getBigDecimal("Value");                    
                    // Removing the key marks the stored rate with this value as still present, so
                    // the deactivation pass after the loop skips it.
                    vatRateToUpdate.remove(AmountFactory.of(value).intValue());
                    
                    // Matching is by exact Value and the query has no IsActive filter, so an
                    // inactive row with this value also matches and gets IsActive from the
                    // incoming record.
                    String sql = "SELECT vatrateid FROM VatRate WHERE value=?";
                    ArrayList<QueryParam2> con = new ArrayList();                    
                    con.add(DbConnectionFactory.param(1, value));
                    
                    DataRecord vatRateFromDB = DbConnectionFactory.querySingle(db, sql, con, (QueryOptions) null, false);                   
                    
                    con = buildParams(vatRate);                                                      
                    // The incoming VatRateExtId is appended as another position-3 parameter, after
                    // the ExternalId that buildParams already placed there.
                    con.add(DbConnectionFactory.param(3, extId));

                    String insertSql = "UPDATE VatRate SET  IsActive=?,Value=?,ExternalId=?,LastUpdate=getdate() WHERE vatrateid=?";
                    
                    // A null lookup result takes the insert path, which stamps both dates with
                    // getdate().
                    if (vatRateFromDB == null) {
                        
                            insertSql = insertNowSql();

                            DbConnectionFactory.execute(db, insertSql, con, "", false);                        
                    } else {                

                        // The matched row's vatrateid becomes position 4, the WHERE parameter of
                        // the UPDATE.
                        con.add(DbConnectionFactory.param(4, vatRateFromDB.getInt("vatrateid")));

                        DbConnectionFactory.execute(db, insertSql, con, "", false);
                    }                    
                }
            }
            } catch (RecordException e) {

                throw new DbException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
            }            

            // Runs inside the same transaction, so these deactivations commit or roll back
            // together with the batch writes.
            if (useStabilityOfIdentifiers) {

                if (vatRateToUpdate.size() > 0) {

                    for (ProductRef2 vatRateId : vatRateToUpdate.values()) {

                        if (hasActiveProducts(vatRateId, db) == false) {

                            // Passes false as the writable flag.
                            delete(vatRateId, db, false);
                        }
                    }
                }
            }

            // Rollback failures are only printed, never rethrown; a failed commit is rethrown.
            try {
                db.commit();
            } catch (SQLException e) {
                throw new DbException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
            } catch (ConnectionException2 e) {
                throw new DbException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
            }

        } catch (ConnectionException e) {
            
            // A failure to begin the transaction rolls back and is rethrown.
            rollbackTransaction(db);
            throw new DbException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
        } catch (DbException e) {
           
            rollbackTransaction(db);

            throw new DbException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
        }
        finally {
            
            // With writable false the connection is left open for the caller.
            if(writable) {
                db.close();
            }
        }
    }

    /**
     * Returns true as soon as one active product referencing the rate comes back; the cursor is
     * closed after that single next().
     */
    private static boolean hasActiveProducts(ProductRef2 vatRateId, DbConnection3 db) throws DbException {

        boolean result = false;
        try {
            String sql = "SELECT ProductId FROM Product WHERE IsActive=1 AND VatRateId = :vrid";

            RecordCursor cursor = NamedQueryParams.query(db, sql, NamedQueryParams.idParams("vrid", vatRateId, defaultConverter), (QueryOptions) null, false);

            result = cursor.next();

            cursor.close();
        } catch (RecordException e) {

            throw new DbException("Błąd w funkcji dataExchangeActiveProductForVatRate " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Both connection exception types are turned into ConnectionException, so saveList's catch for
     * that type rolls back.
     */
    private static void beginTransaction(DbConnection3 db) throws ConnectionException {

        try {
            
            db.beginTransaction();
            
        } catch (ConnectionException e) {
            
            throw new ConnectionException(e.getMessage(), e);
        } catch (ConnectionException2 e) {

            throw new ConnectionException(e.getMessage(), e);            
        }
    }
    
    /**
     * Commit failures of either type are printed and not rethrown.
     */
    private static void commitTransaction(DbConnection3 db) {
        
        try {
            
            db.commit();
            
        } catch(SQLException e) {
            
            e.printStackTrace();
        } catch (ConnectionException2 e) {

            e.printStackTrace();
        }
    }
    
    private static void rollbackTransaction(DbConnection3 db) {
        try {
            
            db.rollback();
            
        } catch(SQLException e) {
            
            e.printStackTrace();
        } catch (ConnectionException2 e) {

            e.printStackTrace();
        }
    }    

    // The names PosPremiumController calls these members by.
    public static DataRecord read(ProductRef2 vatRateId, DbConnection3 db, IdentifierFactory converter, boolean close)
            throws DbException {
        // The fourth argument is passed on as readById's writable flag.
        return readById(vatRateId, db, converter, close);
    }

    public static RecordCursor readChanges(DbConnection3 db, IdentifierFactory idConverter, boolean writable,
            DatePeriod timestamp) throws DbException {
        return readSinceLastUpdate(db, idConverter, writable, timestamp);
    }
}
