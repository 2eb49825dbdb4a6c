/*
 * Reads and writes rows of the Currency table and its RateLog history through static methods that
 * build SQL text and hand it, with positional or named parameters, to DbConnectionFactory or
 * NamedQueryParams. A static IdentifierFactory set through setConnection is read by delete,
 * writeCurrency, importCurrency and updateImported, so it must be set before those run.
 * readAllSince copies each currency row into a new map and overlays the newest RateLog entry for
 * it. writeCurrency chooses insert or update from whether CurrencyId is null and from the
 * CurrencyWriteMode. The import methods match incoming data by external id or code and keep a
 * cache map owned by the caller.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.RecordException;
import unnamed.SqlType;
import unnamed.ProductRef2;
import unnamed.ValueType;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataList;
import unnamed.DateUtils;
import unnamed.DatePeriod;
import unnamed.DbType;
import unnamed.DbException;
import unnamed.RecordCursor;
import unnamed.DbConnection3;
import unnamed.NamedQueryParams;
import unnamed.IdentifierFactory;
import unnamed.RecordUtils;
import unnamed.Paths;
import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.QueryParam2;

public class CurrencyDbFactory {
  /**
   * Shared converter between identifiers and ints; it stays null until setConnection is called,
   * and the write, delete and import paths read it without a null check.
   */
  private static IdentifierFactory connection = null;

  static IdentifierFactory getConnection() {
    return connection;
  }

  public static void setConnection(IdentifierFactory connection) {
    CurrencyDbFactory.connection = connection;
  }

  private static String baseSelectSql() {
    String result = "SELECT * FROM Currency ";
    return result;
  }

  private static String selectByIdSql() {
    String result = baseSelectSql() + " WHERE CurrencyId=?";
    return result;
  }

  private static String selectActiveSql() {
    String result = baseSelectSql() + " where isActive = 1 ";
    return result;
  }

  private static String insertBaseSql() {
    // Creation i LastUpdate dopisywane są na końcu zapytania
    String result =
        "INSERT INTO Currency(IsActive,Name,Rate,IsDefault,IsPayoutAllowed,Code,ExternalId,HideOnPos, Creation,LastUpdate) VALUES(?,?,?,?,?,?,?,?";
    return result;
  }

  private static String insertWithDatesSql() {
    // Both dates come from the server clock, so only the eight parameters from buildParams are
    // bound.
    String result = insertBaseSql() + ",getdate(),getdate())";
    return result;
  }

  private static String insertWithCreationSql() {
    // Creation is bound as parameter 9, while LastUpdate comes from the server clock.
    String result = insertBaseSql() + ",?,getDate())";
    return result;
  }

  /**
   * Both variants write an explicit CurrencyId as the last placeholder. With true there are 11
   * placeholders (Creation 9, LastUpdate 10, CurrencyId 11). With false there are 10, LastUpdate
   * comes from getDate() and CurrencyId is 10. Callers must add parameters in exactly this
   * numbering.
   */
  private static String insertSql(boolean withLastUpdateParam) {
    String result;
    if (withLastUpdateParam) {
      result =
          "INSERT INTO Currency(IsActive,Name,Rate,IsDefault,IsPayoutAllowed,Code,ExternalId,"
              + "HideOnPos,Creation,LastUpdate,CurrencyId) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
    } else {
      result =
          "INSERT INTO Currency(IsActive,Name,Rate,IsDefault,IsPayoutAllowed,Code,ExternalId,"
              + "HideOnPos,Creation,LastUpdate,CurrencyId) VALUES(?,?,?,?,?,?,?,?,?,getDate(),?)";
    }
    return result;
  }

  private static String updateBaseSql() {
    String result =
        "UPDATE Currency SET  IsActive=?,Name=?,Rate=?,IsDefault=?,IsPayoutAllowed=?,Code=?,"
            + "ExternalId=?,HideOnPos=?";
    return result;
  }

  private static String updateWithDatesSql() {
    // Binds the eight buildParams values plus CurrencyId as parameter 9. Creation is left
    // untouched.
    String result = updateBaseSql() + ",LastUpdate=getdate() WHERE CurrencyId=?";
    return result;
  }

  /**
   * Mirrors insertSql's numbering: true needs Creation 9, LastUpdate 10 and CurrencyId 11; false
   * needs Creation 9 and CurrencyId 10, with LastUpdate taken from the server clock.
   */
  private static String updateSql(boolean withLastUpdateParam) {
    String result;
    if (withLastUpdateParam) {
      result = updateBaseSql() + ",Creation=?,LastUpdate=? WHERE CurrencyId=?";
    } else {
      result = updateBaseSql() + ",Creation=?,LastUpdate=getDate() WHERE CurrencyId=?";
    }
    return result;
  }

  private static String selectLastUpdateSql() {
    String result = "Select LastUpdate from Currency WHERE CurrencyId=?";
    return result;
  }

  /**
   * Soft delete: the row stays and only IsActive changes. LastUpdate is bumped, so a later
   * readAllSince whose cut-off is at or before now returns the row again.
   */
  private static String deactivateSql() {
    String result =
        "UPDATE Currency SET  IsActive=0 , LastUpdate = getDate() WHERE CurrencyId=?";
    return result;
  }

  private static String selectDefaultRateSql() {
    String result = "select CurrencyId, Rate from Currency where IsDefault=1";
    return result;
  }

  /**
   * Deactivates rather than removes the row, then returns a map with just CurrencyId and
   * IsDeleted=true. The row is not read back. The map is built only after execute succeeds, and it
   * uses the static converter to bind the id.
   */
  public static DataRecord delete(ProductRef2 id, DbConnection3 session, boolean closeSession)
      throws DbException {
    try {
      DbConnectionFactory.execute(session,
          deactivateSql(),
          DbConnectionFactory.idParams(id, getConnection()),
          "",
          closeSession);
    } catch (DbException e) {
      // Rewraps the failure with the same message and keeps the original as the cause.
      throw new DbException(e.getMessage(), e);
    }
    DataMap result = new DataMap();
    result.put("CurrencyId", id);
    result.put("IsDeleted", Boolean.valueOf(true));
    return result;
  }

  /**
   * This overload always closes the session after the read, because it passes true to querySingle.
   */
  public static DataRecord readById(IdentifierFactory idConverter, ProductRef2 id, DbConnection3 session)
      throws DbException {
    DataRecord result = DbConnectionFactory.querySingle(session,
        selectByIdSql(),
        DbConnectionFactory.idParams(id, idConverter),
        new CurrencyRowReader(idConverter),
        "blad CurrencyReadById",
        true);
    return result;
  }

  /**
   * Odczyt waluty domyślnej (CurrencyId i Rate).
   */

  public static DataRecord readDefaultRate(DbConnection3 session, boolean closeSession) {
    // querySingle is told not to close the session. The finally block does the closing instead, so
    // the session is released on both success and failure when closeSession is set.
    try {
      return NamedQueryParams.querySingle(session,
          selectDefaultRateSql(),
          NamedQueryParams.newParams(),
          new DefaultRateReader(),
          false);
    } finally {
      if (closeSession) {
        session.close();
      }
    }
  }

  /**
   * Same query as the overload above, but closing the session is left to the caller's flag.
   */
  public static DataRecord readById(IdentifierFactory idConverter, ProductRef2 id, DbConnection3 session,
                                    boolean closeSession) throws DbException {
    DataRecord result = DbConnectionFactory.querySingle(session,
        selectByIdSql(),
        DbConnectionFactory.idParams(id, idConverter),
        new CurrencyRowReader(idConverter),
        "blad CurrencyReadById",
        closeSession);
    return result;
  }

  public static DataRecord readByExternalId(IdentifierFactory idConverter, String externalId,
                                            DbConnection3 session, boolean closeSession) throws DbException {
    // Uses a named parameter, :dExternalId, so it goes through NamedQueryParams instead of the
    // positional helper.
    String sql = "select * from Currency where ExternalId=:dExternalId";
    ArrayList<QueryParam2> params = NamedQueryParams.newParams();
    params.add(NamedQueryParams.param("dExternalId", externalId));
    DataRecord result = NamedQueryParams.querySingle(session,
        sql,
        params,
        new CurrencyRowReader(idConverter),
        "[currencyReadByExtId]",
        closeSession);
    return result;
  }

  public static RecordCursor readAll(IdentifierFactory idConverter, DbConnection3 session,
                                    boolean closeSession, final boolean activeOnly) throws DbException {
    // Passing null for since drops the LastUpdate filter, so activeOnly alone picks between
    // selectActiveSql and baseSelectSql.
    return CurrencyDbFactory.readAllSince(idConverter, session, closeSession, activeOnly, null);
  }

  public static RecordCursor readAll(IdentifierFactory idConverter, DbConnection3 session, boolean closeSession) throws DbException {
    // Shorthand for an active-only, unfiltered read. findIdByCode relies on it.
    return CurrencyDbFactory.readAllSince(idConverter, session, closeSession, true, null);
  }

  /**
   * Builds a fully materialised list of currencies, each enriched with its newest RateLog entry.
   * The main query runs with closing disabled, so the same session can serve one RateLog query per
   * currency: n currencies cost n+1 queries. Only the finally block closes the session, and only
   * when closeSession is set.
   */
  public static RecordCursor readAllSince(IdentifierFactory idConverter, DbConnection3 session,
                                         boolean closeSession, final boolean activeOnly, final DatePeriod since) throws DbException {
    try {
      RecordCursor result;
      DataList table = new DataList(ValueType.STRUCT);
      String qry;
      String rateLogSql = null;
      // A non-null since selects rows with LastUpdate at or after it, ordered by LastUpdate, and
      // binds since as the single positional parameter.
      if (since!=null) {
        qry = selectSinceLastUpdateSql(activeOnly);
      } else {
        if (activeOnly) {
          qry = selectActiveSql();
        } else {
          qry = baseSelectSql();
        }
      }
      // The RateLog query differs by dialect: limit 1 for PostgreSQL and MySQL, top 1 for SQL
      // Server, and top 1 with a bracketed Date column for Sybase. For any other DbType,
      // rateLogSql stays null.
      if (session.getDbType() == DbType.POSTGRESQL || session.getDbType() == DbType.MYSQL) {
        rateLogSql = "select * from RateLog " +
                     "where (CurrencyId = :CurrencyId) " +
                         "and (Date <= :Date) " +
                     "order by Date desc limit 1";
      } else if (session.getDbType() == DbType.MS_SQL_SERVER) {
        rateLogSql = "select top 1 * from RateLog " +
                     "where (CurrencyId = :CurrencyId) " +
                         "and (Date <= :Date) " +
                     "order by Date desc";
      } else if (session.getDbType() == DbType.SYBASE) {
        rateLogSql = "select top 1 * from RateLog " +
                     "where (CurrencyId = :CurrencyId) " +
                         "and ([Date] <= :Date) " +
                     "order by [Date] desc";
      }

      ArrayList<QueryParam2> params = new ArrayList<>();
      ArrayList<QueryParam2> params2 = new ArrayList<>();
      if (since!=null) {
        params.add(DbConnectionFactory.param(1, since));
      }
      DataRecord item;
      // Closing is disabled here because the per-row RateLog queries below still need the session.
      result = DbConnectionFactory.query(session,
          qry,
          params,
          new CurrencyRowReader(idConverter),
          false);
      if (result != null) {
        while (result.hasNext()) {
          item = result.nextRecord();
          // Each row is copied field by field into a new map. The returned records therefore hold
          // only these keys plus the RateLog ones added below.
          DataMap element= new DataMap();
          element.put("CurrencyId",item.getRef("CurrencyId"));
          element.put("IsDeleted",item.getBoolean("IsDeleted"));
          element.put("IsReadOnly",item.getBoolean("IsReadOnly"));
          element.put("Name",item.getString("Name"));
          element.put("Rate",item.getBigDecimal("Rate"));
          element.put("Code",item.getString("Code"));
          element.put("IsDefaultCurrency",item.getBoolean("IsDefaultCurrency"));
          element.put("IsPayoutAllowed",item.getBoolean("IsPayoutAllowed"));
          element.put("Abbreviation",item.getString("Abbreviation"));
          element.put("Creation",item.getDate("Creation"));
          element.put("LastUpdate",item.getDate("LastUpdate"));
          element.put("ExternalId",item.getString("ExternalId"));
          element.put("HideOnPos",item.getInteger("HideOnPos"));

          // The RateLog cut-off is one day after now, so log entries dated later today still
          // qualify. The newest entry dated on or before that cut-off is used.
          DatePeriod tempDate=DateUtils.now();
          DatePeriod Date=Paths.createPeriod(tempDate);
          Date.addDays(1);
          ArrayList<QueryParam2> params3 = new ArrayList<>();
          // The RateLog query binds the currency key as an int, converted through the idConverter
          // passed in rather than the static one.
          params3.add(NamedQueryParams.param("CurrencyId",idConverter.getIntValue(item.getRef("CurrencyId"))));
          params3.add(NamedQueryParams.param("Date",Date));
          // Returns the newest log entry dated on or before the cut-off, or null when the currency
          // has none.
          DataRecord rateLog = NamedQueryParams.querySingle(session,
              rateLogSql,
              params3,
              (QueryOptions) null,
              false);
          // Example: a Currency row with Rate 4.30 and a RateLog entry dated today with SellRate
          // 4.35 yields HasRateLog=true and Rate 4.35. With no entry, HasRateLog is false and Rate
          // stays 4.30.
          if (rateLog != null) {
            element.put("HasRateLog", new Boolean(true));
            element.put("Date", rateLog.getDate("Date"));
            element.put("SrcSellRate", rateLog.getBigDecimal("SrcSellRate"));
            element.put("SrcPurchRate", rateLog.getBigDecimal("SrcPurchRate"));
            element.put("SellSpread", rateLog.getBigDecimal("SellSpread"));
            element.put("PurchSpread", rateLog.getBigDecimal("PurchSpread"));
            element.put("SellRate", rateLog.getBigDecimal("SellRate"));
            element.put("PurchRate", rateLog.getBigDecimal("PurchRate"));
            element.put("SellTableNumber", rateLog.getString("SellTableNumber"));
            element.put("PurchTableNumber", rateLog.getString("PurchTableNumber"));

            // The override applies only when SellRate is non-null. An entry with a null SellRate
            // still sets HasRateLog=true but leaves the table's Rate.
            if (rateLog.getBigDecimal("SellRate") != null) {
              // kurs sprzedaży z RateLog zastępuje 'Rate'
              element.put("Rate", rateLog.getBigDecimal("SellRate"));
            }
          } else {
            element.put("HasRateLog", new Boolean(false));
          }
          table.add(element);
        }
      }
      // The cursor wraps the in-memory list, so it can still be read after the finally block
      // closes the session.
      result = RecordUtils.toCursor(table);
      return result;

    } catch (RecordException e) {
      // Record access failures are rethrown as DbException. A DbException from the queries passes
      // through unchanged.
      throw new DbException(e.getMessage(), e);
    } finally {
      if (closeSession) {
        session.close();
      }
    }
  }

  // Zwraca kursor ze wszystkimi walutami
  public static RecordCursor readAllPlain(IdentifierFactory idConverter, DbConnection3 session,
                                         boolean closeSession) throws DbException {
    // Unlike readAll, this returns every currency, including inactive ones, straight from the
    // query cursor with no RateLog overlay.
    ArrayList<QueryParam2> params = new ArrayList<>();
    RecordCursor result = DbConnectionFactory.query(session,
        baseSelectSql(),
        params,
        new CurrencyRowReader(idConverter),
        closeSession);
    return result;
  }

  /**
   * Fills placeholders 1 to 8 in the column order shared by the insert and update statements.
   * IsActive is the inverse of IsDeleted and is 1 when that key is absent. Booleans become 0 or 1,
   * and HideOnPos defaults to 0. Param 7 (ExternalId) is null when that key is absent.
   */
  private static ArrayList<QueryParam2> buildParams(DataRecord item) throws RecordException {
    ArrayList<QueryParam2> result = new ArrayList<>();
    try {
      // 1 means active. It stays 1 when the record has no IsDeleted key.
      int status = 1;
      if (item.hasField("IsDeleted")) {
        if (item.getBoolean("IsDeleted")) {
          status = 0;
        } else {
          status = 1;
        }
      }
      result.add(DbConnectionFactory.param(1, status));
      result.add(DbConnectionFactory.param(2, item.getString("Name")));
      result.add(DbConnectionFactory.param(3, item.getDecimal("Rate")));
      int isDefault;
      if (item.getBoolean("IsDefaultCurrency")) {
        isDefault = 1;
      } else {
        isDefault = 0;
      }
      result.add(DbConnectionFactory.param(4, isDefault));
      int isPayoutAllowed;
      if (item.getBoolean("IsPayoutAllowed")) {
        isPayoutAllowed = 1;
      } else {
        isPayoutAllowed = 0;
      }
      result.add(DbConnectionFactory.param(5, isPayoutAllowed));
      result.add(DbConnectionFactory.param(6, item.getString("Code")));
      if (item.hasField("ExternalId")) {
        result.add(DbConnectionFactory.param(7, item.getString("ExternalId")));
      } else {
        // Binds a typed null of string type when there is no ExternalId key.
        result.add(DbConnectionFactory.param(7, SqlType.STRING));
      }
      if (item.hasField("HideOnPos")) {
        result.add(DbConnectionFactory.param(8, item.getInteger("HideOnPos")));
      } else {
        // HideOnPos is written as 0 when the key is absent.
        result.add(DbConnectionFactory.param(8, 0));
      }
    } catch (RecordException e) {
      throw e;
    }
    return result;
  }

  //Zapis waluty na podstawie danych z obiektu item.
  public static DataRecord writeCurrency(DataRecord item, DbConnection3 session, String identity, CurrencyWriteMode writeMode, boolean useIdentityInsert,
                                         boolean closeSession) throws DbException {
    // Fills parameters 1 to 8 through buildParams, then appends mode-specific parameters from 9 up
    // to match the chosen statement. The returned record is the input, merged with a new
    // CurrencyId whenever an insert reports one. The session is closed by whichever execute runs,
    // according to closeSession. It is also closed on the early return for a stale
    // REGENERATEDATABASE write.
    ArrayList<QueryParam2> parameters = new ArrayList<>();
    DataMap resultItem;
    ProductRef2 id;
    int currencyId;
    String sql;
    DataRecord result;
    try {
      // określamy czy mamy do czynienia z insertem czy updatem
      id = item.getRef("CurrencyId");
      // A null CurrencyId means a new currency, whose key is generated by the database. A non-null
      // one means a currency whose key must be kept.
      if (id.isNull()) {
        parameters = CurrencyDbFactory.buildParams(item);
        // The three synchronisation-style modes keep the incoming Creation date. NORMAL lets the
        // server stamp both dates. If the mode is none of these four, no statement runs and
        // CurrencyId becomes the identifier built from -1.
        if (writeMode == CurrencyWriteMode.SYNCHRONIZATION ||
            writeMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK ||
            writeMode == CurrencyWriteMode.REGENERATEDATABASE) {
          parameters.add(DbConnectionFactory.param(9, item.getDate("Creation")));
          // The int returned for this insert is taken as the generated key and merged back below.
          currencyId = DbConnectionFactory.execute(session,
              insertWithCreationSql(),
              parameters,
              identity,
              closeSession);
        } else {
          currencyId = -1;
        }
        if (writeMode == CurrencyWriteMode.NORMAL) {
          currencyId = DbConnectionFactory.execute(session,
              insertWithDatesSql(),
              parameters,
              identity,
              closeSession);
        }
        resultItem = new DataMap();
        // Merging gives the caller the record with its new CurrencyId filled in.
        resultItem.put("CurrencyId", connection.createIntIdentifier(currencyId));
        item = RecordUtils.merge(item, resultItem);
      } else {
        // update currency
        parameters = buildParams(item);
        // SYNCHRONIZATION always inserts with the given key (Creation 9, CurrencyId 10) and never
        // updates, even if the row already exists.
        if (writeMode == CurrencyWriteMode.SYNCHRONIZATION) {
          parameters.add(DbConnectionFactory.param(9, item.getDate("Creation")));
          parameters.add(DbConnectionFactory.param(10, connection.getIntValue(item.getRef("CurrencyId"))));
          if (useIdentityInsert) {
            // The prefix lets an explicit value go into the identity column on SQL Server style
            // databases. Both statements are sent as one batch.
            sql = " SET IDENTITY_INSERT currency ON; " + insertSql(false);
          } else {
            sql = insertSql(false);
          }
          currencyId = DbConnectionFactory.execute(session,
              sql,
              parameters,
              "",
              closeSession);
          resultItem = new DataMap();
          resultItem.put("CurrencyId", connection.createIntIdentifier(currencyId));
          item = RecordUtils.merge(item, resultItem);
        }

        // These modes first check whether the row exists by reading its LastUpdate. Found means
        // update; a DbException from the read means missing, so the row is inserted with its key.
        if ((writeMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK) || (writeMode == CurrencyWriteMode.REGENERATEDATABASE)) {
          // pobieramy dane
          boolean readNextItem = false;
          try {
            result =
                DbConnectionFactory.querySingle(session, selectLastUpdateSql(), DbConnectionFactory.idParams(item.getRef("CurrencyId"), getConnection()), new LastUpdateReader(), "", false);
            readNextItem = true;

            if (writeMode == CurrencyWriteMode.REGENERATEDATABASE) {
              // Example: if the stored LastUpdate is later than the incoming one, the database
              // copy is newer, so nothing is written and the item is returned unchanged.
              if (result.getDate("LastUpdate").after(item.getDate("LastUpdate"))) {
                if (closeSession) {
                  session.close();
                }
                return item;
              }
            }

          } catch (DbException e) {
            // brak waluty w bazie - zostanie wstawiona
            readNextItem = false;
          }

          // Only REGENERATEDATABASE writes the incoming LastUpdate. SYNCHRONIZATION_WITH_CHECK
          // lets the server stamp it.
          boolean changeDates = false;
          if (writeMode == CurrencyWriteMode.REGENERATEDATABASE) {
            changeDates = true;
          }



          parameters.add(DbConnectionFactory.param(9, item.getDate("Creation")));

          // With changeDates, parameters are Creation 9, LastUpdate 10 and id 11. Without it, they
          // are Creation 9 and id 10. This matches insertSql and updateSql for the same flag.
          if (changeDates) {
            parameters.add(DbConnectionFactory.param(10, item.getDate("LastUpdate")));
            parameters.add(DbConnectionFactory.param(11, connection.getIntValue(item.getRef("CurrencyId"))));
          } else {
            parameters.add(DbConnectionFactory.param(10, connection.getIntValue(item.getRef("CurrencyId"))));
          }

          if (!readNextItem) {
            if (useIdentityInsert) {
              sql = " SET IDENTITY_INSERT currency ON; " + insertSql(changeDates);
            } else {
              sql = insertSql(changeDates);
            }
            DbConnectionFactory.execute(session,
                sql,
                parameters,
                "",
                closeSession);
          } else {
            DbConnectionFactory.execute(session,
                updateSql(changeDates),
                parameters,
                "",
                closeSession);
          }
        }
        if (writeMode == CurrencyWriteMode.NORMAL) {
          // NORMAL updates bind the key as parameter 9 and leave Creation as stored.
          parameters.add(DbConnectionFactory.param(9, connection.getIntValue(item.getRef("CurrencyId"))));
          DbConnectionFactory.execute(session,
              updateWithDatesSql(),
              parameters,
              "",
              closeSession);
        }
      }
    } catch (RecordException e) {
      // Record errors and database errors are both rewrapped with the same prefix and keep the
      // original as the cause. Database errors are also printed to stderr first.
      throw new DbException("Błąd w funkcji TSqlDbFactoryCurrency.currencyWrite " + e.getMessage(), e);
    } catch (DbException e) {
      e.printStackTrace();
      throw new DbException("Błąd w funkcji TSqlDbFactoryCurrency.currencyWrite " + e.getMessage(), e);
    }
    return item;
  }

  public static RecordCursor readAllSince(IdentifierFactory idConverter, DbConnection3 session,
                                         boolean activeOnly, DatePeriod since) throws DbException {
    // This overload always closes the session when done.
    return CurrencyDbFactory.readAllSince(idConverter, session, true, activeOnly, since);
  }

  private static String selectSinceLastUpdateSql(boolean activeOnly) {
    String result;
    // The comparison is inclusive, so a row whose LastUpdate equals the cut-off is returned.
    // Results come oldest change first.
    result = baseSelectSql() + " WHERE Currency.LASTUPDATE>=?";
    if (activeOnly) {
      result += " AND Currency.IsActive=1";
    }
    result += " ORDER BY Currency.LASTUPDATE";
    return result;
  }

  private static String countSinceLastUpdateSql() {
    String result =
        "Select Count(*) as Ile From Currency Where LastUpdate>=?";
    return result;
  }

  /**
   * The session description is used only in the error text. The query always closes the session,
   * and the column Ile is read back under the name Count.
   */
  public static int countSinceLastUpdate(DbConnection3 session, DatePeriod Date) throws DbException {
    String identity = (session).getDescription();
    try {
      return DbConnectionFactory.querySingle(session,
          countSinceLastUpdateSql(),
          DbConnectionFactory.singleParams(Date),
          DbConnectionFactory.columnMapping("Count", "Ile"),
          "",
          true).getInt("Count");
    } catch (RecordException e) {
      // Both failure kinds are replaced by a fixed message without the original exception as
      // cause.
      throw new DbException("[TSqlDbFactoryCurrency:currencyCountSinceLastUpdate]" + identity + "Wystąpił błąd przy odczycie ilości walut w bazie");
    } catch (DbException e) {
      throw new DbException("[TSqlDbFactoryCurrency:currencyCountSinceLastUpdate]" + identity + "Wystąpił błąd przy odczycie ilości walut w bazie");
    }
  }

  static private String insertByExternalIdSql() {
    // Same columns as insertBaseSql, but both dates come from the server, so exactly the eight
    // buildParams values are bound.
    String result =
        "INSERT INTO Currency(IsActive,Name,Rate,IsDefault,IsPayoutAllowed,Code,ExternalId,HideOnPos, Creation,LastUpdate) VALUES(?,?,?,?,?,?,?,?,getdate(),getdate())";
    return result;
  }

  static private String deactivateByExternalIdSql() {
    // Deactivates every row with that ExternalId. Unlike deactivateSql, it leaves LastUpdate as it
    // was, so readAllSince does not pick these rows up by date.
    String result =
        "UPDATE Currency SET  IsActive=0 WHERE ExternalId= ?";
    return result;
  }

  /**
   * The imported map caches entries by external id across calls. A hit is rewritten only when
   * isUnchanged reports a difference. A miss is matched to an active currency by code; if none
   * matches, a new row is inserted. The session is closed in every case, including the early
   * return, whatever closinsession holds.
   */
  public static void importCurrency(DataRecord item,HashMap<String, CurrencyImportEntry> imported,
                                    DbConnection3 session, String identity, boolean closinsession) throws DbException {
    String externalId;
    CurrencyImportEntry item2;
    ProductRef2 id;
    Integer newId;
    CurrencyImportEntry newitem;
    ArrayList<QueryParam2> parameters = new ArrayList<>();
    try {
      externalId = item.getString("CurrencyExtId");
      // Records without a CurrencyExtId are skipped entirely; nothing is written or cached.
      if (externalId == null || externalId.length() == 0) {
        return;
      }
      item2 = imported.get(externalId);
      if (item2 != null) {
        // The database row and the cached entry are both refreshed, so the next identical record
        // counts as unchanged.
        if (!item2.isUnchanged(item)) {
          updateImported(item2, item, session);
          item2.update(item);
        }
      } else {
        // The lookup keeps the session open, so the insert or update below can reuse it.
        id = CurrencyDbFactory.findIdByCode(item.getString("Code"), session, getConnection(), false);
        if (id == null) {
          parameters = new ArrayList<>();
          parameters = CurrencyDbFactory.buildParams(item);
          parameters.add(DbConnectionFactory.param(7, externalId));

          newId = DbConnectionFactory.execute(session,
              CurrencyDbFactory.insertByExternalIdSql(),
              parameters,
              identity,
              false);
          newitem = new CurrencyImportEntry(item);
          newitem.setId(newId);

          imported.put(externalId, newitem);
        } else {
          // Here IsDeleted is read from the incoming record. A deleted incoming currency that
          // matches an existing code is neither written nor cached.
          if (item.getBoolean("IsDeleted") == false) {
            // An existing active currency with the same code is taken over: it gets the incoming
            // data and external id, and it is cached under that id.
            newId = getConnection().toInt(id);
            newitem = new CurrencyImportEntry(item);
            newitem.setId(newId);
            updateImported(newitem, item, session);
            imported.put(externalId, newitem);
          }
        }
      }
    } catch (RecordException e) {
      throw new DbException("DataExchange - Błąd w przy zapisie/modyfikacji nowej waluty " + e.getMessage(), e);
    } catch (DbException e) {
      throw new DbException("DataExchange - Błąd w przy zapisie/modyfikacji nowej waluty " + e.getMessage(), e);
    } finally {
      session.close();
    }
  }


  /**
   * Delegates to writeRateLog and always closes the session, regardless of closinsession.
   */
  public static void importRateLog(DataRecord item, DbConnection3 session, String identity, boolean closinsession) throws DbException {
    try {
      writeRateLog(item, session);
    } catch (RecordException e) {
      throw new DbException("DataExchange - Błąd w przy zapisie/modyfikacji nowej waluty " + e.getMessage(), e);
    } catch (DbException e) {
      throw new DbException("DataExchange - Błąd w przy zapisie/modyfikacji nowej waluty " + e.getMessage(), e);
    } finally {
      session.close();
    }
  }


  private static void updateImported(CurrencyImportEntry currency,
                                     DataRecord value, DbConnection3 session) throws DbException, RecordException {
    ArrayList<QueryParam2> parameters = buildParams(value);
    // LastUpdate is stamped by the server between ExternalId and HideOnPos. The placeholders
    // therefore still run 1 to 8 in buildParams order, with the key as 9.
    String sql =
        "UPDATE Currency SET IsActive=?,Name=?,Rate=?,"
            + "IsDefault=?,IsPayoutAllowed=?,Code=?,ExternalId=?,LastUpdate=getdate(), HideOnPos=? WHERE currencyid=?";
    parameters.add(DbConnectionFactory.param(7, currency.getExternalId()));
    // The row key comes from the cached entry, not from the incoming record.
    parameters.add(DbConnectionFactory.param(9, currency.getId()));
    DbConnectionFactory.execute(session,
        sql,
        parameters,
        "",
        false);
  }

  //insert/update tabeli RateLog (import z PCM)
  private static void writeRateLog(DataRecord value, DbConnection3 session)
      throws DbException {
    String sql;
    ArrayList<QueryParam2> params = new ArrayList<>();
    String warning = "Błąd podczas insertu/updateu w tabeli RateLog (import z PCM)";
    //pobieram CurrencyId z tabeli Currency, ktory odpowiada zewnetrznemu id podanemu
    //w polu CurrencyId przekazanych danych
    sql = "SELECT CurrencyId FROM Currency WHERE ExternalId = :CurrencyId";
    // The incoming CurrencyId holds the external id. It is converted to text to match the
    // ExternalId column and then mapped to the internal key.
    params.add(NamedQueryParams.param("CurrencyId", value.getInteger("CurrencyId").toString()));
    DataRecord item = NamedQueryParams.querySingle(session, sql, params, (QueryOptions) null, "", false);
    Integer currencyId = null;
    if (item != null) {
      currencyId = item.getInteger("CurrencyId");
    }

    // Three outcomes follow. A log row for the same currency and date with any differing field is
    // updated. A missing row is inserted. An identical row causes no write.
    if (currencyId != null) {
      sql = "SELECT SrcSellRate, SrcPurchRate, SellSpread, PurchSpread, SellRate, PurchRate, SellTableNumber, PurchTableNumber " +
          "FROM RateLog " +
          "WHERE CurrencyId = :CurrencyId AND Date = :Date";

      // Sybase needs the Date column name in brackets. The same split appears in both write
      // statements below.
      if (session.getDbType() == DbType.SYBASE) {
        sql = "SELECT SrcSellRate, SrcPurchRate, SellSpread, PurchSpread, SellRate, PurchRate, SellTableNumber, PurchTableNumber " +
            "FROM RateLog " +
            "WHERE CurrencyId = :CurrencyId AND [Date] = :Date";
      }

      String writeSql;
      boolean sufficientData = false;
      boolean shouldUpdate = false;

      // The list is reused, so it must be cleared before the new named parameters are added.
      params.clear();
      params.add(NamedQueryParams.param("CurrencyId", currencyId));
      params.add(NamedQueryParams.param("Date", value.getDate("Date")));
      item = NamedQueryParams.querySingle(session, sql, params, (QueryOptions) null, false);
      if (item != null) {
        // This flag actually records that a log row already exists for this currency and date.
        sufficientData = true;
        // Example: a stored SellRate of 4.3500 against an incoming 4.35, or table number A1
        // against a1, counts as equal and does not trigger an update.
        if (isDifferent(item.getBigDecimal("SrcSellRate"), value.getBigDecimal("SrcSellRate")) ||
            isDifferent(item.getBigDecimal("SrcPurchRate"), value.getBigDecimal("SrcPurchRate")) ||
            isDifferent(item.getBigDecimal("SellSpread"), value.getBigDecimal("SellSpread")) ||
            isDifferent(item.getBigDecimal("PurchSpread"), value.getBigDecimal("PurchSpread")) ||
            isDifferent(item.getBigDecimal("SellRate"), value.getBigDecimal("SellRate")) ||
            isDifferent(item.getBigDecimal("PurchRate"), value.getBigDecimal("PurchRate")) ||
            isDifferent(item.getString("SellTableNumber"), value.getString("SellTableNumber")) ||
            isDifferent(item.getString("PurchTableNumber"), value.getString("PurchTableNumber"))) {
          shouldUpdate = true;
        }
      }

      if (shouldUpdate) {
        if (session.getDbType() == DbType.SYBASE) {
          writeSql =
              "UPDATE RateLog " +
                  "SET SrcSellRate = :SrcSellRate, " +
                      "SrcPurchRate = :SrcPurchRate, " +
                      "SellSpread = :SellSpread, " +
                      "PurchSpread = :PurchSpread, " +
                      "SellRate = :SellRate, " +
                      "PurchRate = :PurchRate, " +
                      "SellTableNumber = :SellTableNumber, " +
                      "PurchTableNumber = :PurchTableNumber " +
                "WHERE CurrencyId = :CurrencyId AND [Date] = :Date";
        } else {
          writeSql =
                "UPDATE RateLog " +
                    "SET SrcSellRate = :SrcSellRate, " +
                        "SrcPurchRate = :SrcPurchRate, " +
                        "SellSpread = :SellSpread, " +
                        "PurchSpread = :PurchSpread, " +
                        "SellRate = :SellRate, " +
                        "PurchRate = :PurchRate, " +
                        "SellTableNumber = :SellTableNumber, " +
                        "PurchTableNumber = :PurchTableNumber " +
                "WHERE CurrencyId = :CurrencyId AND Date = :Date";
        }
      } else {
        if (session.getDbType() == DbType.SYBASE) {
          writeSql =
              "INSERT INTO RateLog (CurrencyId, [Date], SrcSellRate, SrcPurchRate, SellSpread, PurchSpread, " +
                  "SellRate, PurchRate, SellTableNumber, PurchTableNumber) " +
                "VALUES (:CurrencyId, :Date, :SrcSellRate, :SrcPurchRate, :SellSpread, :PurchSpread, " +
                  ":SellRate, :PurchRate, :SellTableNumber, :PurchTableNumber)";
        } else {
          writeSql =
              "INSERT INTO RateLog (CurrencyId, Date, SrcSellRate, SrcPurchRate, SellSpread, PurchSpread, " +
                  "SellRate, PurchRate, SellTableNumber, PurchTableNumber) " +
                "VALUES (:CurrencyId, :Date, :SrcSellRate, :SrcPurchRate, :SellSpread, :PurchSpread, " +
                  ":SellRate, :PurchRate, :SellTableNumber, :PurchTableNumber)";
        }
      }

      // An insert runs only when no row exists, so an unchanged existing entry leaves the table as
      // it is.
      if (shouldUpdate || !sufficientData) {
        params.clear();
        params.add(NamedQueryParams.param("CurrencyId", currencyId));
        params.add(NamedQueryParams.param("Date", value.getDate("Date")));
        params.add(NamedQueryParams.param("SrcSellRate", value.getDecimal("SrcSellRate")));
        params.add(NamedQueryParams.param("SrcPurchRate", value.getDecimal("SrcPurchRate")));
        params.add(NamedQueryParams.param("SellSpread", value.getDecimal("SellSpread")));
        params.add(NamedQueryParams.param("PurchSpread", value.getDecimal("PurchSpread")));
        params.add(NamedQueryParams.param("SellRate", value.getDecimal("SellRate")));
        params.add(NamedQueryParams.param("PurchRate", value.getDecimal("PurchRate")));
        params.add(NamedQueryParams.param("SellTableNumber", value.getString("SellTableNumber")));
        params.add(NamedQueryParams.param("PurchTableNumber", value.getString("PurchTableNumber")));
        NamedQueryParams.execute(session,
                        writeSql,
                        params,
                        "",
                        false);
      }
    } else {
      // An external id with no matching currency is reported as a failure, and nothing is written
      // to RateLog.
      throw new DbException(warning);
    }
  }

  // porównanie kwot odporne na null, bez uwzględniania skali
  private static boolean isDifferent(BigDecimal first, BigDecimal second) {
    // Example: null against 0 counts as different, while 1.0 against 1.00 does not.
    if (first == null && second == null) {
      return false;
    }
    if (first != null && second != null) {
      if (first.compareTo(second) == 0) {
        return false;
      }
      return true;
    }
    return true;
  }

  // porównanie tekstów odporne na null, bez uwzględniania wielkości liter
  private static boolean isDifferent(String first, String second) {
    // Example: ABC against abc is equal, while null against an empty string is different.
    if (first == null && second == null) {
      return false;
    }
    if (first != null && second != null) {
      if (first.equalsIgnoreCase(second)) {
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Kasowanie (dezaktywacja) walut ktore mają podane ExternalId
   */
  public static void deleteByExternalId(String externalId, DbConnection3 session) throws DbException {
    ArrayList<QueryParam2> params = new ArrayList<>();
    // The statement is positional, and the call always closes the session.
    params.add(DbConnectionFactory.param(1, externalId));
    try {
      DbConnectionFactory.execute(session,
          deactivateByExternalIdSql(),
          params,
          "",
          true);
    } catch (DbException e) {
      throw new DbException("Błąd przu kasowaniu waluty o zewnętrznym id =  " + externalId + e.getMessage(), e);
    }
  }

  /**
   * Scans every active currency, each read with its RateLog lookup, for the first whose code
   * equals the argument ignoring case and which is not deleted. Returns null when none matches.
   * The scan leaves the session open, and it is closed afterwards only if closeSession is set.
   */
  public static ProductRef2 findIdByCode(String code, DbConnection3 session,
                                        IdentifierFactory idConverter, boolean closeSession) throws DbException {
    try {
      ProductRef2 id = null;
      RecordCursor dwb = CurrencyDbFactory.readAll(idConverter, session, false);
      DataRecord value;
      while (dwb.hasNext()) {
        value = dwb.nextRecord();
        if (code.compareToIgnoreCase(value.getString("code")) == 0 && value.getBoolean("IsDeleted") == false) {
          id = value.getRef("CurrencyId");
          break;
        }
      }
      // The cursor is in memory, so closing it here does not affect the session.
      dwb.close();
      return id;
    } catch (RecordException e) {
      throw new DbException("DataExchange odczyt wszystkich walut", e);
    } catch (DbException e) {
      throw new DbException("DataExchange odczyt wszystkich walut", e);
    } finally {
      if (closeSession) {
        session.close();
      }
    }
  }
}
