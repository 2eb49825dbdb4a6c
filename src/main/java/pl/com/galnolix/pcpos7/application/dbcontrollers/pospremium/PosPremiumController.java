/*
 * Provides the POS data-access layer over PosPremium database connections and implements the
 * DataAccess2 interface on them. The constructors read connection settings from a Config or take
 * them as arguments. They open the main connection, resolve this station's POS record and store,
 * and in local-sync mode also open three remote connections and check the remote schema. They then
 * build the stock controller that the document, receipt and availability calls delegate to. Most
 * reads use a fresh session from getMainConnection(), and master-data writes pick the local-sync
 * or main session and then pass the written record to matching listeners through
 * dispatchToListeners. Settings reads first consult two in-memory maps that a background
 * CacheWorker fills when database settings are enabled, and close() stops the monitor, pauses the
 * controller, commits pending shift work and closes the connections.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import javax.swing.JOptionPane;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.ApplicationMode;
import pl.com.galnolix.pcpos7.application.main.StationOptions;
import pl.com.galnolix.pos72db.DocumentFormulaType;
import pl.com.galnolix.pos72db.DbVersion;
import pl.com.galnolix.pos72db.PosConfigParamRow;
import pl.com.galnolix.pos72db.PosGroupRow;
import pl.com.galnolix.pos72db.PosRow;
import pl.com.galnolix.pos72db.StoreTable;
import unnamed.AccessLevel;
import unnamed.CacheHolder;
import unnamed.ChangeNotifier;
import unnamed.Callback;
import unnamed.Config;
import unnamed.ConfigException;
import unnamed.ConnectionListener;
import unnamed.ConnectionMonitor;
import unnamed.DataAccess2;
import unnamed.DataHolder;
import unnamed.DataListener2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DatabaseException;
import unnamed.DbType;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.RecordCursor;
import unnamed.DbConnection3;
import unnamed.Logger;
import unnamed.ConfigException2;
import unnamed.DocumentMode;
import unnamed.ProductRef2;
import unnamed.PromotionOptions;
import unnamed.QueryOptions;
import unnamed.RecordException;
import unnamed.StockOptions;
import unnamed.StorageException;
import unnamed.DbConnection;
import pl.com.galnolix.pos72db.CashRegister;
import pl.com.galnolix.pos72db.CategoryDbFactory;
import pl.com.galnolix.pos72db.DocumentNumberFormats;
import pl.com.galnolix.pos72db.CurrencyDbFactory;
import pl.com.galnolix.pos72db.ItemCodeDb;
import pl.com.galnolix.pos72db.LotQueries;
import pl.com.galnolix.pos72db.PeriodQueries;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.CurrencyWriteMode;
import pl.com.galnolix.pos72db.ReceiptItemDb;
import pl.com.galnolix.pos72db.ReceiptItemSearch;
import pl.com.galnolix.pos72db.RegisterGroup;
import unnamed.ConnectionException;
import unnamed.DataType;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.RecordUtils;
import java.util.HashMap;
import java.util.List;
import pl.com.galnolix.pos72db.CustomerDataExchange;
import pl.com.galnolix.pos72db.DbLibDocument;
import unnamed.ConfigAccessException;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSource;
import unnamed.ReceiptException2;
import unnamed.PaymentMethod;
import unnamed.ProductType;
import unnamed.ProductViewFactory;
import unnamed.RecordList;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.IdentifierFactory;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import unnamed.DataAccessException;
import unnamed.IdentifierFactories;
import unnamed.ItemKind;
import unnamed.ReadException;
import unnamed.FormatSettings;
import unnamed.TextFormatter;
import pl.com.galnolix.pcpos7.application.main.PosApplication;
import pl.com.galnolix.pos72db.CashierClearingStore;
import pl.com.galnolix.pos72db.DocumentNumberFormats;
import pl.com.galnolix.pos72db.DocumentRegistry;
import pl.com.galnolix.pos72db.ReceiptDao;
import pl.com.galnolix.pos72db.SystemOption;
import pl.com.galnolix.pos72db.UnitNameDao;
import pl.com.galnolix.pos72db.VatRateDao;
import unnamed.ClosedSessionException;
import unnamed.FiscalReportDao;
import unnamed.ConfigParam;
import unnamed.ControlledOperation;
import unnamed.ConnectionHolder;
import unnamed.ShiftFilterParams;
import unnamed.CacheMode;
import unnamed.CashierProfile;
import unnamed.InterruptedOperationException;
import unnamed.ConfigException3;
import pl.com.galnolix.pos72db.ExternalReceipt;
import pl.com.galnolix.pos72db.PosDbOperator;
import pl.com.galnolix.pos72db.TableInfo;
import unnamed.CashierLoginException;
import unnamed.LoginErrorCode;
import unnamed.FrozenReceiptEditor;
import unnamed.LoginHandler;
import unnamed.LoginResult;
import unnamed.LoginAction;
import unnamed.BarcodeType;
import unnamed.Barcode;
import unnamed.DbCommitException;
import java.math.BigInteger;
import java.sql.SQLException;
import pl.com.galnolix.pos72db.DocumentLink;
import unnamed.TextCipher;
import unnamed.AppSerializationInfo;
import unnamed.ItemWriter;
import unnamed.ProductQuery;
import unnamed.RecipeTemplateList;
import unnamed.RecipeTemplateNode;
import unnamed.ProductLookupException;
import unnamed.ConnectionException2;
import unnamed.DataList;
import unnamed.ValueType;
import java.math.BigDecimal;
import pl.com.galnolix.pos72db.KitItem;
import pl.com.galnolix.pos72db.KitItemInfo;
import pl.com.galnolix.pos72db.LotUpdateDao;
import pl.com.galnolix.pos72db.PriceDao;
import pl.com.galnolix.pos72db.ProductDescriptionDao;
import pl.com.galnolix.pos72db.Receipts;
import pl.com.galnolix.pos72db.RuleStatus;
import unnamed.LotStock;
import unnamed.LotStockRecord;
import unnamed.ReceiptChangeSet;
import unnamed.LoyaltyMode;
import unnamed.RuleType;
import unnamed.Paths;
import unnamed.DataListener;
import unnamed.PaymentTypeCodes;
import unnamed.Printer;
import unnamed.ProcessException2;
import unnamed.ReceiptEditor;
import unnamed.ReceiptQueries;
import unnamed.ReceiptSaveResult;
import unnamed.RecordAction;
import unnamed.ServiceException;
import pl.com.galnolix.pos72db.CachedItemDao;
import pl.com.galnolix.pos72db.ContractorCode;
import pl.com.galnolix.pos72db.ContractorEntity;
import pl.com.galnolix.pos72db.Country;
import pl.com.galnolix.pos72db.CustomerDao;
import pl.com.galnolix.pos72db.DocumentDao;
import pl.com.galnolix.pos72db.DocumentKind;
import pl.com.galnolix.pos72db.IdentifiedRecords;
import pl.com.galnolix.pos72db.LotDao;
import pl.com.galnolix.pos72db.ParameterDao;
import pl.com.galnolix.pos72db.PayInOutDao;
import pl.com.galnolix.pos72db.PriceRules;
import pl.com.galnolix.pos72db.ProductDescription;
import pl.com.galnolix.pos72db.RecordSearch;
import unnamed.PersonType;
import unnamed.ConsentRecord;
import unnamed.ReceiptFilter;
import unnamed.PostEntry;
import unnamed.VatSummaryConverter;
import unnamed.FiscalReportLine;

/**
 * Most public overrides follow one shape: take a session, call a static DAO-style helper, and
 * rewrap library exceptions such as DbException, RecordException and ConnectionException as
 * DatabaseException (sometimes ConfigException), keeping the original as cause. State that later
 * calls rely on (posId, posNumber, storeId, stockController, the caches and the threads) is set up
 * by the constructors and by startSyncThreads, so most methods assume construction finished
 * without error.
 */
class PosPremiumController implements DataAccess2 {
   /**
    * Maps a POS group key, as passed to getSetting and the other settings calls, to its
    * ProductRef2 so a cache key can be built. It is null until startCacheWorker runs, and every
    * settings method checks both this map and valueCache for null before using either, so with
    * database settings off all lookups go to the database.
    */
   ConcurrentHashMap<String, ProductRef2> refCache = null;
   /**
    * Holds settings values keyed by the strings from cacheKey or globalCacheKey. It is filled by
    * the CacheWorker and by putSetting and writeConfigEntry, has single entries removed by
    * writeDisabledFlag and removeConfigValue, and is replaced as a whole by restartCacheWorker.
    */
   ConcurrentHashMap<String, String> valueCache = null;
   // 2 = not read yet, 1 = enabled, 0 = disabled
   private static int stationOptionState = 2;
   /**
    * Stock cache shared by the product and price reads. It is created on first use while the
    * station option is enabled, reloaded, refreshed or updated before each later read depending on
    * the method, and handed to the DAOs only when the caller's test (station option or
    * isPromotionDiscountDisabled) allows it; otherwise they get null.
    */
   StockCache helper;
   private Config config;
   /**
    * Set by loginOperator once a shift is opened and cleared by closeShiftWithDocument and by a
    * successful commitPending; while it is set, close() commits pending offline-session work
    * before the connections are closed.
    */
   private boolean busy = false;
   /**
    * Reference of this station's POS record, taken from the main database in initLocalConnection
    * or, in local-sync mode when the main database had no match, from the remote sync connection
    * in the constructor; selectPos can replace it later.
    */
   private ProductRef2 posId;
   /**
    * Stays null until ensureStoreExists has confirmed or created store 1; the stock controller,
    * lot queries and product reads all take their store reference from here.
    */
   private ProductRef2 storeId = null;
   /**
    * Number field of this station's POS record, read together with posId; it is zero when no
    * record was found and is passed to the stock controller and the number formatter.
    */
   private int posNumber = 0;
   /**
    * Reference of the POS record whose code is 999. The local lookups keep it only when that
    * record's PosPremiumType is 1, while the remote lookup in the constructor takes it without
    * checking the type.
    */
   private ProductRef2 defaultPosId = null;
   /**
    * Second connection on the same settings as mainDb with its own label, opened only in
    * local-sync mode; getLastState returns it and close() closes it.
    */
   private DbConnection localSyncDb = null;
   /**
    * Remote connection from the Database section, opened only in local-sync mode with a reconnect
    * listener. getLocalDb() returns it after trying a reconnect, and the local-sync reads and
    * writes of master data use sessions from it.
    */
   private DbConnection remoteSyncDb = null;
   /**
    * Remote connection with the same settings and listener as remoteSyncDb; getRemoteDb() returns
    * it after a reconnect attempt, and closeShiftDocument closes shifts through it.
    */
   private DbConnection remoteSyncFreezeDb = null;
   /**
    * Third remote connection, opened without a reconnect listener; getAltDb() returns it after a
    * reconnect attempt.
    */
   DbConnection remoteRebuildDb = null;
   /**
    * Listener list walked by dispatchToListeners; each listener declares one DataType through
    * getType() and receives only records of that type.
    */
   private ArrayList<DataListener2> listeners = new ArrayList<>();
   /**
    * First connection opened by both full constructors, labeled DB_MAIN; its label doubles as the
    * station name passed to most DAO calls.
    */
   private DbConnection mainDb = null;
   /**
    * Auxiliary connection labeled DB_UPDATE, opened only when a ConnectionMonitor is supplied; the
    * monitor watches it through its own ConnectionStatus handler.
    */
   private DbConnection auxDb = null;
   private ChangeNotifier changeNotifier = null;
   /**
    * Schema version of the main database, read at the end of initLocalConnection; getDbVersion
    * returns its numeric code as text.
    */
   private DbVersion localDbVersion = DbVersion.ZERO;
   /**
    * Version of the remote database. It stays UNVERSION until read, is set back to UNVERSION when
    * the constructor's version read fails, and getLocalDb refreshes it after bringing the remote
    * connection back.
    */
   DbVersion remoteDbVersion = DbVersion.UNVERSION;
   /**
    * Built once by initStockController, as a ReceiptActivator when stock quantity changes are
    * enabled or as a read-only PosPremiumDocumentHandler otherwise. Document, availability and
    * price calls delegate to it, so it must exist before them.
    */
   PospremiumDbController stockController = null;
   /**
    * Read from DiscountWhilePromotion in the DefaultLoyaltyService section, default true, and
    * passed to every product and price read; when false, isPromotionDiscountDisabled() returns
    * true.
    */
   private boolean discountWhilePromotion = true;
   /**
    * True only after initStockController built the activating controller; isInitialized returns
    * it.
    */
   private boolean changeStockQuantity = false;
   private String drivers = "";
   /**
    * Chooses where ChangeStockQuantity is read: the database settings when true, the Application
    * section of the Config when false. It also controls whether the cache worker runs.
    */
   private boolean useDbSettings;
   /**
    * Code of this station's POS record, used to look the record up by findPosRecord; selectPos
    * replaces it once a new registration is accepted.
    */
   private String posCode = "";
   String connectString = "";
   private String userName = "";
   private String serialNo = "";
   /**
    * Batch size handed to DbConnection.create for every connection. The Config constructor
    * requires MaxCursors, while the explicit-settings constructor fixes it at 10.
    */
   private int maxCursors = 1;
   /**
    * Interval handed to the continuous SyncTask and the UpdateTask; read from Refresh in the
    * global Database section, default 15.
    */
   private int refreshInterval = 15;
   /**
    * Timeout for new database resources passed to DbConnection.create; the Config constructor
    * reads it before opening any connection, otherwise the default 10000 applies.
    */
   private int newResourceTimeout = 10000;
   /**
    * Thread that runs the UpdateTask. startSyncThreads creates it and starts it only outside
    * local-sync mode; in local-sync mode runFirstSynchronization starts it.
    */
   private Thread workerThread = null;
   private ConnectionListener connectionListener = null;
   /**
    * Fixed at construction. When true, master-data writes go to the remote sync connection, extra
    * remote connections exist and offline rules apply; when false, everything uses the main
    * connection.
    */
   private boolean localSyncMode = false;
   /**
    * Continuous synchronization task. It is created together with syncThread, used by addListener,
    * runFullSynchronization and the shift reads, and is null outside local-sync mode.
    */
   private SyncTask syncTask = null;
   /**
    * Update task run by workerThread; setCallbackDate suspends and resumes it around a document
    * save.
    */
   private UpdateTask updateTask = null;
   private Thread syncThread = null;
   /**
    * Shift record returned by the last successful login; closeShiftWithDocument reads its
    * sessionId to link the new shift, so it must follow a login.
    */
   private DataRecord currentDoc;
   private CacheHolder cacheHolder;
   private DataHolder dataHolder;
   /**
    * Config section holding Refresh and IsLoginControlOnLocalDbSynch, and the remote connection
    * settings in local-sync mode.
    */
   private String globalDbSection = "Database";
   /**
    * Section where ChangeStockQuantity is looked up; a constructor argument can replace it.
    */
   private String applicationSection = "Application";
   /**
    * When true in local-sync mode, offline work is allowed only while OfflineSession reports
    * offline; when false, local-sync mode alone allows it. isOfflineAllowed combines both cases.
    */
   boolean loginControlOnLocalSync = false;
   private CacheWorker cacheWorker = null;
   private Thread cacheThread = null;
   /**
    * Both options are read from the Config on first use and kept for the life of this controller,
    * unlike the static station option state.
    */
   private Boolean stockOption = null;
   private Boolean promotionOption = null;
   /**
    * Last error given to reportError; addConnectListener replays it to a newly registered
    * listener, so the listener may receive null.
    */
   private Exception lastError = null;
   /**
    * Pause flag read through the synchronized isPaused and written through setPaused; close() sets
    * it before committing and closing the connections.
    */
   private boolean closed = false;
   /**
    * Positive Number of the shop record, or null when absent; it is also cached in DbLibDocument
    * and used as the id in readStringWithRetry's format options.
    */
   private Integer posRecordNumber = null;
   // the POS group settings read by getConfigValue
   private final ConfigLookup db = new ConfigLookup(this);

   /**
    * The fresh maps must exist before the worker starts because the worker fills them. The thread
    * is a daemon, so it does not keep the JVM running at exit.
    */
   private void startCacheWorker() {
      this.refCache = new ConcurrentHashMap<>();
      this.valueCache = new ConcurrentHashMap<>();
      this.cacheWorker = new CacheWorker(this);
      this.cacheThread = new Thread(this.cacheWorker);
      this.cacheThread.setDaemon(true);
      this.cacheThread.start();
   }

   /**
    * Asks the running worker to stop, then waits at most 40 rounds of 150 ms, six seconds in all,
    * for its thread to end. After that both caches are dropped and a new worker starts, even if
    * the old thread is still alive. resetConfigValue calls this so every cached value is read
    * again.
    */
   void restartCacheWorker() {
      if (this.cacheWorker != null) {
         // The worker is expected to watch this flag; nothing here interrupts its thread, so a
         // worker blocked in the database keeps running until the wait ends.
         this.cacheWorker.stopRequested = true;
         int attempts = 0;

         try {
            // Leaves the loop as soon as the thread has ended, so a worker that stops at once
            // costs at most one 150 ms sleep.
            for (; attempts < 40 && this.cacheThread.isAlive(); attempts++) {
               Thread.sleep(150L);
            }
         } catch (Throwable e) {
         }
      }

      // With both references null, concurrent settings lookups skip the cache and read the
      // database until startCacheWorker installs the new maps.
      this.refCache = null;
      this.valueCache = null;
      this.startCacheWorker();
   }

   // Cache key in the form "<ref>:<group>:<name>"
   final String cacheKey(ProductRef2 ref, String group, String name) {
      // With the empty prefix the key is exactly ref, group and name joined by colons: a ref whose
      // asString() is 12, group Application and name Refresh give 12:Application:Refresh, and a
      // null ref gives null:Application:Refresh. getSetting passes its keyName as group and its
      // defaultKey as name.
      String prefix = "";
      String key;
      if (ref == null) {
         key = prefix + "null:";
      } else {
         key = prefix + ref.asString() + ":";
      }

      String keyWithGroup = key + group + ":";
      return keyWithGroup + name;
   }

   // Cache key without a reference, in the form "-:<group>:<name>"
   private String globalCacheKey(String group, String name) {
      // Keys for settings without a POS group start with a dash: group Application and name
      // Refresh give -:Application:Refresh, which stays apart from cacheKey's keys as long as no
      // ref renders as a single dash.
      String prefix = "" + "-:";
      String keyWithGroup = prefix + group + ":";
      return keyWithGroup + name;
   }

   static DocumentFormulaType toDbRequest(DataRequest request) {
      // Maps an interface request type to the library's document formula type through
      // PosPremiumSupport; fromDbRequest below maps the other way.
      return PosPremiumSupport.toDbRequest(request);
   }

   static DataRequest fromDbRequest(DocumentFormulaType request) {
      return PosPremiumSupport.fromDbRequest(request);
   }

   /**
    * Tries one reconnect when the connection reports it is not connected. A failure is only logged
    * at INFO, so callers must check isConnected() themselves. A null connection is ignored, which
    * lets the remote getters run on connections that exist only in local-sync mode.
    */
   private void reconnectIfNecessary(DbConnection connection) {
      if (connection == null) {
         return;
      }

      boolean reconnected = false;
      if (!connection.isConnected()) {
         try {
            connection.reconnect();
            reconnected = true;
         } catch (Exception e) {
            // The logged text starts with the connection's label, so the log shows which of the
            // connections failed.
            this.getLogger().log(Level.INFO, "[TPcmRunnableDataUpdate:reconnectIfNecessary] " + connection.getLabel() + "B\u0142\u0105d podczas pr\u00f3by przywr\u00f3cenia po\u0142\u0105czenia z baz\u0105 danych", e);
         }

         if (reconnected) {
            this.getLogger().log(Level.INFO, "[TPcmRunnableDataUpdate:reconnectIfNecessary] " + connection.getLabel() + "Uzyskano po\u0142\u0105czenie z baz\u0105");
         }
      }
   }

   @Override
   public ProductRef2 shiftGetLatestForOperator(ProductRef2 ref) throws DatabaseException {
      // In local-sync mode the lookup runs on a session of the remote sync connection unless
      // RefLookup reports offline. In every other case, including offline local sync, it runs on
      // the main connection.
      if (this.isLocalSyncMode() && !RefLookup.isOffline()) {
         return RefLookup.resolve(this.remoteSyncDb.openSession(), ref, true);
      }

      return RefLookup.resolve(this.getMainConnection(), ref, true);
   }

   String getLogPrefix() {
      return "[PosPremium]";
   }

   /**
    * Synchronized, so sessions are opened one at a time across threads. Each call opens a new
    * session that the caller owns, and many callers close or release it in a finally block.
    */
   synchronized DbConnection3 getMainConnection() throws DatabaseException {
      return this.mainDb.openSession();
   }

   /**
    * Always returns true; passed as a flag to the operator list and stock item reads.
    */
   private boolean isEnabled() {
      return true;
   }

   /**
    * Identifier factory from PosPremiumSupport, used throughout to turn ProductRef2 values into
    * ints and int arrays and back.
    */
   public IdentifierFactory getSettings() {
      return PosPremiumSupport.getSettings();
   }

   final Logger getLogger() {
      return PosPremiumSupport.getLogger();
   }

   private boolean isLocalSyncMode() {
      return this.localSyncMode;
   }

   /**
    * IsLoginControlOnLocalDbSynch in the global Database section, default false; only the Config
    * constructor reads it.
    */
   private boolean readLoginControl(Config config) {
      return config.getBoolean(this.globalDbSection, "IsLoginControlOnLocalDbSynch", false);
   }

   boolean isLoginControlOnLocalSync() {
      return this.loginControlOnLocalSync;
   }

   /**
    * Plain negation of loginControlOnLocalSync, used by isOfflineAllowed to form its first case.
    */
   boolean isLoginControlOff() {
      return !this.loginControlOnLocalSync;
   }

   /**
    * Builds a controller from explicit settings without a Config: maxCursors is 10, local-sync
    * mode is off and a missing or failing POS lookup aborts. No cache worker, monitor or stock
    * controller is set up, and config stays null, so methods that read the Config are not meant
    * for this form.
    */
   PosPremiumController(String drivers, String connectString, String userName, String serialNo, Callback latch, boolean upgradeSchema) throws StorageException {
      this.posCode = "";
      this.drivers = drivers;
      this.connectString = connectString;
      this.userName = userName;
      this.serialNo = serialNo;
      this.maxCursors = 10;
      this.refreshInterval = 15;
      this.localSyncMode = false;
      this.loginControlOnLocalSync = false;
      // Arguments: no parameter preload, errors not tolerated, missing POS not allowed, and the
      // schema upgraded only when upgradeSchema is set.
      this.initLocalConnection(false, false, latch, this.localSyncMode, upgradeSchema);

      try {
         // Runs after the main connection exists because it reads, and may create, the store
         // through it; a DatabaseException becomes the constructor's StorageException with the
         // same message.
         this.ensureStoreExists();
      } catch (DatabaseException e) {
         throw new StorageException(e.getMessage(), e);
      }
   }

   PosPremiumController self() {
      return this;
   }

   /**
    * Builds a controller from a Config. The main connection uses LocalDatabase, or Database in
    * PosAdmin mode, unless dbSectionOverride is given. In local-sync mode it also opens local and
    * remote connections, checks and may upgrade the remote schema, copies the POS setup when the
    * local one is empty and resolves posId remotely. It then wires the monitor handlers, ensures
    * the store, builds the stock controller and caches the shop's record number.
    */
   PosPremiumController(ConnectionMonitor monitor, Config config, boolean useDbSettings, String posCode, boolean connectOption, boolean localSync, Callback latch, String dbSectionOverride, String appSectionOverride) throws StorageException {
      this.config = config;
      this.localSyncMode = localSync;
      this.useDbSettings = useDbSettings;
      this.posCode = posCode;
      String section = "LocalDatabase";
      // PosAdmin reads its main connection from Database; every other mode reads it from
      // LocalDatabase.
      if (PosApplication.getMode() == ApplicationMode.PosAdmin) {
         section = "Database";
      }

      if (dbSectionOverride != null) {
         section = dbSectionOverride;
      }

      if (appSectionOverride != null) {
         this.applicationSection = appSectionOverride;
      }

      // Each read helper turns a missing required key into a StorageException naming the key;
      // Refresh, IsLoginControlOnLocalDbSynch and NewDbResourceTimeout have defaults instead. All
      // of them run before the first connection opens, since openConnection uses the values.
      this.drivers = this.readDrivers(config, section);
      this.connectString = this.readConnectString(config, section);
      this.userName = this.readUserName(config, section);
      this.serialNo = this.readSerialNo(config, section);
      this.maxCursors = this.readMaxCursors(config, section);
      this.refreshInterval = this.readRefresh(config);
      this.loginControlOnLocalSync = this.readLoginControl(config);
      this.newResourceTimeout = this.readNewDbResourceTimeout(config, section);
      // localSync is passed both as tolerateErrors and as allowMissingPos, so in local-sync mode a
      // missing local POS record or a failed lookup does not abort; posId is then looked up
      // remotely further down.
      this.initLocalConnection(connectOption, localSync, latch, this.localSyncMode, true);
      ConnectionStatus statusHandler = null;
      // The main handler watches mainDb. The same variable later carries the handler given to the
      // monitor for the remote role.
      if (monitor != null) {
         statusHandler = new ConnectionStatus(this, this.mainDb);
         monitor.setMainHandler(statusHandler);
         this.connectionMonitor = monitor;
      }

      // The caches and their worker exist only when settings come from the database; otherwise the
      // settings methods find both maps null and go straight to the database.
      if (useDbSettings) {
         this.startCacheWorker();
      }

      if (localSync) {
         // Same settings as mainDb but a separate connection with its own label; it is opened with
         // errors not tolerated, so an unreachable local database aborts construction.
         this.localSyncDb = this.openConnection(connectOption, this.maxCursors, this.connectString, this.userName, this.serialNo, this.drivers, "[PosPremium-DB_LOCAL_SYNCH]", false, null);
         String remoteSection = "Database";
         String remoteDrivers = this.readDrivers(config, remoteSection);
         String remoteConnectString = this.readConnectString(config, remoteSection);
         String remoteUserName = this.readUserName(config, remoteSection);
         String remoteSerialNo = this.readSerialNo(config, remoteSection);
         int remoteMaxCursors = this.readMaxCursors(config, remoteSection);
         // One listener object is shared by the two remote sync connections, so a reconnect on
         // either reaches this controller.
         RemoteReconnectListener reconnectListener = new RemoteReconnectListener(this);
         // The true argument makes a failed first connect return an unconnected object instead of
         // throwing, so the station can start while the remote database is down.
         this.remoteRebuildDb = this.openConnection(connectOption, remoteMaxCursors, remoteConnectString, remoteUserName, remoteSerialNo, remoteDrivers, "[PosPremium-DB_REMOTE_REBUILD]", true, null);
         this.remoteSyncDb = this.openConnection(connectOption, remoteMaxCursors, remoteConnectString, remoteUserName, remoteSerialNo, remoteDrivers, "[PosPremium-DB_REMOTE_SYNCH]", true, reconnectListener);
         this.remoteSyncFreezeDb = this.openConnection(connectOption, remoteMaxCursors, remoteConnectString, remoteUserName, remoteSerialNo, remoteDrivers, "[PosPremium-DB_REMOTE_SYNCH_FREEZE]", true, reconnectListener);
         Callback upgradeOptions = new Callback();
         if (localSync) {
            // The remote schema version is compared with the one this build supports; only a lower
            // remote version asks for an upgrade.
            DbVersion supportedVersion = DbVersion.current();

            try {
               this.remoteDbVersion = VersionReader.readVersion(this.getLocalDb().openSession(), true);
               if (this.remoteDbVersion.getCode() < supportedVersion.getCode()) {
                  // showConfirmDialog with option type 0 (YES_NO_OPTION) returns 0 for Yes. Any
                  // other answer, including closing the dialog, aborts construction with a
                  // StorageException that reports the remote version code.
                  if (JOptionPane.showConfirmDialog(null, "<HTML>Wersja bazy zdalnej jest ni\u017csza od wersji obs\u0142ugiwanej!<br>Czy chcesz zrobi\u0107 aktualizacje wersji bazy zdalnej ?", "Wersja bazy zdalnej jest ni\u017csza od wersji obs\u0142ugiwanej", 0) != 0) {
                     throw new StorageException("Wersja bazy zdalnej jest r\u00f3\u017cna od wersji obs\u0142ugiwanej. \n Wersja bazy zdalnej =  " + this.remoteDbVersion.getCode(), "Wersja bazy zdalnej jest r\u00f3\u017cna od wersji obs\u0142ugiwanej. \n Wersja bazy zdalnej =  " + this.remoteDbVersion.getCode());
                  }

                  // Upgrades the remote schema through getLocalDb(), then reads the version again
                  // so remoteDbVersion shows the result.
                  VersionReader.prepare(this.getLocalDb(), upgradeOptions, this.getLogger(), true, false);
                  this.remoteDbVersion = VersionReader.readVersion(this.getLocalDb().openSession(), true);
               }
            } catch (DatabaseException e) {
               // A failed version read is printed and the version set to UNVERSION; construction
               // goes on.
               e.printStackTrace();
               this.remoteDbVersion = DbVersion.UNVERSION;
            }
         }

         // The main schema is prepared with the last flag true here, after the remote one, while
         // initLocalConnection passes false for its own optional upgrade.
         VersionReader.prepare(this.mainDb, upgradeOptions, this.getLogger(), true, true);
         if (localSync) {
            // Fills PosGroup, Pos and PosConfigParam on the main database from the remote one when
            // either local table has no rows, so the posId lookup below can also find the station
            // locally later.
            this.copyPosTablesIfLocalEmpty();
         }

         // posId is still null when the main database had no record for posCode. The remote record
         // then supplies posId and posNumber, and a lookup failure aborts with StorageException; a
         // null record leaves posId null.
         if (this.posId == null) {
            try {
               // The unreachable throw keeps the RecordException catch below legal, since Java
               // rejects a catch of a checked exception that the try block cannot throw.
               if (false) {
                  throw (RecordException) null;
               }

               DataRecord record = this.remoteSyncDb.findPosRecord(this.posCode);
               if (record != null) {
                  this.posId = record.getRef("PosId");
                  this.posNumber = record.getInteger("Number");
               }
            } catch (DatabaseException e) {
               throw new StorageException("Brak numeru stanowiska w bazie", e);
            } catch (RecordException e) {
               throw new StorageException("Brak numeru stanowiska w bazie", e);
            }
         }

         // Unlike the main-database lookup, the record with code 999 is taken here without
         // checking PosPremiumType, and any failure is ignored.
         if (this.defaultPosId == null) {
            try {
               if (false) {
                  throw (RecordException) null;
               }

               DataRecord record = this.remoteSyncDb.findPosRecord("999");
               if (record != null) {
                  this.defaultPosId = record.getRef("PosId");
               }
            } catch (DatabaseException | RecordException e) {
            }
         }

         // Replaces the main-database handler in the local variable with one on the remote sync
         // connection, which becomes the remote handler below.
         if (monitor != null) {
            statusHandler = new ConnectionStatus(this, this.getLocalDb());
         }
      }

      // The auxiliary connection and its handler exist only with a monitor. Outside local-sync
      // mode statusHandler still wraps mainDb, so the remote handler then watches the main
      // database.
      if (monitor != null) {
         // Three-argument overload: connectOption goes in as parameter preload and localSync as
         // the flag that tolerates a RecordException while checking the POS type.
         this.initLocalConnection(connectOption, localSync, latch);
         monitor.setAuxHandler(new ConnectionStatus(this, this.auxDb));
         monitor.setRemoteHandler(statusHandler);
      }

      try {
         // Must run before initStockController, which passes storeId to the activating controller;
         // it also publishes storeId to DbLibDocument and LotQueries.
         this.ensureStoreExists();
      } catch (DatabaseException e) {
         throw new StorageException(e.getMessage(), e);
      }

      this.discountWhilePromotion = config.getBoolean("DefaultLoyaltyService", "DiscountWhilePromotion", true);

      try {
         // Builds the stock controller once. Later calls of initStockController find it set and
         // return at once.
         this.initStockController(config);
      } catch (DatabaseException e) {
         throw new StorageException(e.getMessage(), e);
      }

      try {
         // A positive Number on the shop record becomes posRecordNumber and is cached in
         // DbLibDocument; Number 3 sets both to 3, while 0, null or a missing field leaves
         // posRecordNumber null. Errors are only printed, so a missing shop record does not abort
         // construction.
         DataRecord record = this.readShopInfo(false);
         if (record.hasValue("Number") && record.getInteger("Number") != null && record.getInteger("Number").intValue() > 0) {
            this.posRecordNumber = record.getInteger("Number");
            DbLibDocument.setCachedValue(this.posRecordNumber.intValue());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Same as the full constructor with no section overrides, so the default LocalDatabase or
    * Database section and the Application section apply.
    */
   PosPremiumController(ConnectionMonitor monitor, Config config, boolean useDbSettings, String posCode, boolean connectOption, boolean localSync, Callback latch) throws StorageException {
      this(monitor, config, useDbSettings, posCode, connectOption, localSync, latch, (String)null, (String)null);
   }

   // Copies PosGroup, Pos and PosConfigParam from the remote database when the local one has none
   private void copyPosTablesIfLocalEmpty() throws StorageException {
      // Both sessions are opened only when needed and closed in the finally block on every path,
      // including the StorageException path.
      DbConnection3 localSession = null;
      DbConnection3 remoteSession = null;

      try {
         if (this.mainDb != null && this.remoteSyncDb != null) {
            this.getLogger().log(Level.INFO, "Sprawdzam czy baza lokalna jest pusta");
            // A table counts as non-empty as soon as its cursor yields a first row; no further
            // rows are read.
            boolean posGroupEmpty = true;
            boolean posEmpty = true;
            localSession = this.mainDb.openSession();
            String posGroupQuery = "select * from PosGroup order by PosGroupId";
            String posQuery = "select * from Pos order by PosId";
            RecordCursor posGroupRows = NamedQueryParams.query(localSession, posGroupQuery, NamedQueryParams.newParams(), (QueryOptions)null, false);
            if (posGroupRows.next()) {
               posGroupEmpty = false;
            }

            posGroupRows.close();
            RecordCursor posRows = NamedQueryParams.query(localSession, posQuery, NamedQueryParams.newParams(), (QueryOptions)null, false);
            if (posRows.next()) {
               posEmpty = false;
            }

            posRows.close();
            // Copies when either PosGroup or Pos has no rows: a local PosGroup with rows but an
            // empty Pos still triggers copying all three tables from the remote database.
            if (!posGroupEmpty && !posEmpty) {
               this.getLogger().log(Level.INFO, "Baza lokalna nie jest pusta");
            } else {
               this.getLogger().log(Level.INFO, "Sprawdzone, ze baza lokalna jest pusta");
               remoteSession = this.remoteSyncDb.openSession();
               RecordCursor remotePosGroups = NamedQueryParams.query(remoteSession, posGroupQuery, NamedQueryParams.newParams(), (QueryOptions)null, false);

               // Rows are written in the remote query's key order, PosGroup first, then Pos, then
               // PosConfigParam ordered by group, parameter group and name.
               while(remotePosGroups.next()) {
                  DataRecord record = remotePosGroups.getRecord();
                  new PosGroupRow(record).copy(true, localSession, false);
               }

               remotePosGroups.close();
               RecordCursor remotePos = NamedQueryParams.query(remoteSession, posQuery, NamedQueryParams.newParams(), (QueryOptions)null, false);

               while(remotePos.next()) {
                  DataRecord record = remotePos.getRecord();
                  new PosRow(record).copy(true, localSession, false);
               }

               remotePos.close();
               RecordCursor remoteParams = NamedQueryParams.query(remoteSession, "select * from PosConfigParam order by PosGroupId, ParamGroup, ParamName", NamedQueryParams.newParams(), (QueryOptions)null, false);

               while(remoteParams.next()) {
                  DataRecord record = remoteParams.getRecord();
                  new PosConfigParamRow(record).copy(true, localSession, false);
               }

               remoteParams.close();
               this.getLogger().log(Level.INFO, "Z bazy zdalnej zostaly przepisane tablice: PosGroup, Pos i PosConfigParam");
            }
         }
      } catch (Throwable e) {
         throw new StorageException(e.getMessage(), e);
      } finally {
         if (localSession != null) {
            localSession.close();
         }

         if (remoteSession != null) {
            remoteSession.close();
         }
      }
   }

   // Database name after the last '/' of a jTDS connect string, otherwise empty
   private String extractDatabaseName(String url) {
      String name = "";
      String[] prefixes = new String[]{"jdbc:jtds:sqlserver://", "jdbc:sybase:Tds:", "jdbc:odbc:", "jdbc:postgresql://", "jdbc:sybase:Tds:"};
      // Only the first prefix of the array is tested, case-insensitively; other kinds of connect
      // string yield an empty string. With the jTDS prefix the text after the last slash is
      // returned, so a string ending in /shopdb gives shopdb, and one with no path gives the part
      // after the prefix's double slash.
      if (url.toLowerCase().startsWith(prefixes[0].toLowerCase())) {
         int lastIndexOf = url.lastIndexOf("/");
         if (lastIndexOf >= 0) {
            name = url.substring(lastIndexOf + 1);
         }
      }

      return name;
   }

   /**
    * The static state starts at 2 and turns into 1 or 0 on the first call, so the option is read
    * from the Config once per JVM and every controller sees that first answer.
    */
   private boolean isStationOptionEnabled() {
      if (stationOptionState == 2) {
         if (StationOptions.readStationOption(this.config)) {
            stationOptionState = 1;
         } else {
            stationOptionState = 0;
         }
      }

      if (stationOptionState == 1) {
         return true;
      }

      return false;
   }

   /**
    * True only when the stock module and the lot module are both enabled and an entry of a
    * comma-separated feature list starts with LotStoreCount. The main list is checked first and
    * the extra list decides otherwise. Entries are not trimmed, and startsWith means
    * LotStoreCount2 also matches.
    */
   private boolean isLotStoreCountEnabled() {
      if (!AppSettings.isStockModuleEnabled()) {
         return false;
      }

      if (!AppSettings.getModuleRegistry().getLotModule().isEnabled()) {
         return false;
      }

      // Errors while reading the main list are swallowed so the extra list is still tried.
      try {
         String features = AppSettings.getStationConfig().getFeatureList();
         if (features != null) {
            String[] parts = features.split(",");
            for (String part : parts) {
               if (part.startsWith("LotStoreCount")) {
                  return true;
               }
            }
         }
      } catch (Throwable e) {
      }

      // Any error here, a null extra list or no matching entry means false.
      try {
         String features = AppSettings.getStationConfig().getExtraFeatureList();
         if (features != null) {
            String[] parts = features.split(",");
            for (String part : parts) {
               if (part.startsWith("LotStoreCount")) {
                  return true;
               }
            }

            return false;
         }

         return false;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Reads the stock option on first use and keeps it in the Boolean field; the return unboxes
    * that value.
    */
   private boolean isStockOptionEnabled() {
      if (this.stockOption == null) {
         this.stockOption = StationOptions.readStockOption(this.config);
      }

      return this.stockOption;
   }

   /**
    * True when the stock option is on, the promotion option is on, or discounts are not allowed
    * during promotions. The product reads hand the stock cache to their DAO only in that case. The
    * stock option is read here directly so the method does not depend on isStockOptionEnabled
    * having run first.
    */
   private boolean isPromotionDiscountDisabled() {
      if (this.stockOption == null) {
         this.stockOption = StationOptions.readStockOption(this.config);
      }

      return this.stockOption || this.isPromotionOptionEnabled() || !this.discountWhilePromotion;
   }

   /**
    * Reads the promotion option on first use and keeps it for the controller's lifetime.
    */
   private boolean isPromotionOptionEnabled() {
      if (this.promotionOption == null) {
         this.promotionOption = PromotionOptions.readPromotionOption(this.config);
      }

      return this.promotionOption;
   }

   /**
    * Refresh in the global Database section, default 15; it becomes refreshInterval for the sync
    * and update tasks.
    */
   private int readRefresh(Config config) {
      return config.getInt(this.globalDbSection, "Refresh", 15);
   }

   /**
    * MaxCursors has no default; any exception from the read becomes a StorageException naming the
    * key.
    */
   private int readMaxCursors(Config config, String section) throws StorageException {
      try {
         return config.getRequiredInt(section, "MaxCursors");
      } catch (Exception e) {
         throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + " B\u0142\u0105d odczytu parametru konfiguracyjnego <MaxCursors>", e);
      }
   }

   /**
    * NewDbResourceTimeout in the given section, default 10000.
    */
   private int readNewDbResourceTimeout(Config config, String section) {
      return config.getInt(section, "NewDbResourceTimeout", 10000);
   }

   /**
    * SerialNo is required; only ConfigException2 is wrapped, other exceptions pass through
    * unchanged. Its value is passed to openConnection as the password argument.
    */
   private String readSerialNo(Config config, String section) throws StorageException {
      try {
         return config.getRequiredString(section, "SerialNo");
      } catch (ConfigException2 e) {
         throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + "Baza zdalna - B\u0142\u0105d odczytu parametru konfiguracyjnego <SerialNo>", e);
      }
   }

   /**
    * UserName is required, with the same handling as SerialNo: only ConfigException2 is wrapped.
    */
   private String readUserName(Config config, String section) throws StorageException {
      try {
         return config.getRequiredString(section, "UserName");
      } catch (ConfigException2 e) {
         throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + " B\u0142\u0105d odczytu parametru konfiguracyjnego <UserName>", e);
      }
   }

   /**
    * ConnectString is required, and every exception from the read is wrapped in StorageException.
    */
   private String readConnectString(Config config, String section) throws StorageException {
      try {
         return config.getRequiredString(section, "ConnectString");
      } catch (Exception e) {
         throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + " B\u0142\u0105d odczytu parametru konfiguracyjnego <ConnectString>", e);
      }
   }

   /**
    * Drivers is required; its value names the driver class that openConnection loads with
    * Class.forName.
    */
   private String readDrivers(Config config, String section) throws StorageException {
      try {
         return config.getRequiredString(section, "Drivers");
      } catch (Exception e) {
         throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + "B\u0142\u0105d odczytu parametru konfiguracyjnego <Drivers>", e);
      }
   }

   /**
    * Builds stockController the first time only; once one exists the method returns at once, so a
    * changed ChangeStockQuantity setting takes effect only in a new controller. The flag comes
    * from the Application section of the Config, or from the database settings when useDbSettings
    * is set. Callers such as the document methods invoke it again before each use, which then
    * costs only the null check.
    */
   private void initStockController(Config config) throws DatabaseException {
      if (this.stockController != null) {
         return;
      }

      // PoprawiacOperationDate from LocalDatabase, default false, is handed only to the activating
      // controller.
      boolean fixOperationDate = config.getBoolean("LocalDatabase", "PoprawiacOperationDate", false);
      this.changeStockQuantity = false;
      // Y stays only when the database read throws and writing N then fails with ConfigException;
      // a DatabaseException from putSetting propagates to the caller.
      String changeStock = "Y";
      if (!this.useDbSettings) {
         changeStock = config.getValue(this.applicationSection, "ChangeStockQuantity", "N");
      } else {
         try {
            // Goes to getSetting as keyGroup posCode, keyName the application section and
            // defaultKey ChangeStockQuantity, so the cache key is the POS ref, the section and
            // ChangeStockQuantity joined by colons.
            changeStock = this.getSetting(this.posCode, this.applicationSection, "ChangeStockQuantity");
         } catch (DatabaseException e) {
            try {
               this.putSetting(this.posCode, this.applicationSection, "ChangeStockQuantity", "N");
               changeStock = "N";
            } catch (ConfigException e1) {
            }
         }
      }

      // Compared case-insensitively, so y also enables stock changes; any other value selects the
      // read-only handler.
      if (changeStock.compareToIgnoreCase("Y") == 0) {
         AccessLevel accessLevel = AccessLevel.YES;
         boolean onlineCheck = StockOptions.isOnlineCheckEnabled(config);
         // Online stock checks are turned off in local-sync mode whatever the Config says.
         if (this.isLocalSyncMode()) {
            onlineCheck = false;
         }

         DocumentMode stockMode = StockOptions.readMode(config);
         // Needs storeId, posNumber and the station name, so ensureStoreExists and the POS lookup
         // must have run first.
         this.stockController = new ReceiptActivator(this.getLogger(), new StockCallbacks(this), accessLevel, this.storeId, this.getSettings(), this.getStationName(), stockMode, onlineCheck, this.posNumber, fixOperationDate);
         this.changeStockQuantity = true;
         // Registers a hook in DbLibDocument's static context; only the activating branch installs
         // it, and nothing here removes it.
         DbLibDocument.setDocumentContext(new StockChangeHook(this));
      } else {
         this.stockController = new PosPremiumDocumentHandler(new ReadOnlyStockCallbacks(this), this.getSettings(), this.getStationName(), this.posNumber);
      }
   }

   @Override
   public PospremiumDbController getPospremiumController() {
      // Returns whichever controller initStockController built, or null before it has run.
      return this.stockController;
   }

   /**
    * Makes sure store 1 exists, creating it with name Sklep and number 1 when missing, then
    * publishes its reference. In local-sync mode the check runs on the remote sync session when it
    * is connected and otherwise on the main one, and a store missing while the remote is
    * unreachable is an error. The main database then gets its own copy of the store when it lacks
    * one.
    */
   private void ensureStoreExists() throws DatabaseException {
      ProductRef2 storeRef = this.getSettings().createIntIdentifier(1);
      boolean remoteAvailable = true;
      DbConnection3 session = null;

      try {
         if (false) {
            throw (RecordException) null;
         }

         boolean msSqlServer;
         if (this.isLocalSyncMode()) {
            // getLocalDb() tries a reconnect first, so a remote database that has come back is
            // used.
            if (!this.getLocalDb().isConnected()) {
               remoteAvailable = false;
               session = this.getMainConnection();
               // The SQL Server flag comes from the connection whose session is used and is passed
               // to saveStore.
               msSqlServer = this.mainDb.getDbType() == DbType.MS_SQL_SERVER;
            } else {
               session = this.getLocalDb().openSession();
               msSqlServer = this.remoteSyncDb.getDbType() == DbType.MS_SQL_SERVER;
            }
         } else {
            session = this.getMainConnection();
            msSqlServer = this.mainDb.getDbType() == DbType.MS_SQL_SERVER;
         }

         boolean storeExists = StoreTable.storeExists(session, storeRef, this.getSettings(), false);
         DataMap store = new DataMap();
         store.put("StoreId", storeRef);
         store.put("Name", "Sklep");
         store.put("Number", Integer.valueOf(1));
         if (!storeExists) {
            // Without the remote database the store cannot be created from it, so construction
            // stops instead of creating the store locally only.
            if (this.isLocalSyncMode() && !remoteAvailable) {
               throw new DatabaseException("Nie ma informacji o magazynie w bazie", "Nie ma informacji o magazynie w bazie lokalnej a baza zdalna nie jest dost\u0119pna");
            }

            StoreTable.saveStore(store, session, this.getSettings(), this.getStationName(), msSqlServer, false);
         }

         // Only in local-sync mode: the main database is checked separately, with fresh sessions
         // for the check and for the save.
         if (this.isLocalSyncMode() && !StoreTable.storeExists(this.getMainConnection(), storeRef, this.getSettings(), true)) {
            boolean mainMsSqlServer = this.mainDb.getDbType() == DbType.MS_SQL_SERVER;
            StoreTable.saveStore(store, this.getMainConnection(), this.getSettings(), this.getStationName(), mainMsSqlServer, true);
         }
      } catch (DbException e) {
         e.printStackTrace();
         throw new DatabaseException(e.getMessage(), e);
      } catch (RecordException e) {
         e.printStackTrace();
         throw new DatabaseException(e.getMessage(), e);
      } finally {
         if (session != null) {
            session.close();
         }
      }

      // storeId is published to DbLibDocument and LotQueries only after the store is known to
      // exist. initStockController reads storeId, so this must run first.
      this.storeId = storeRef;
      DbLibDocument.setActiveRef(this.storeId);
      LotQueries.setCurrentStoreId(this.storeId);
   }

   /**
    * Opens mainDb and reads this station's POS record by posCode. A record with PosPremiumType 2
    * is rejected; any other fills posId and posNumber and triggers lot repair. With
    * allowMissingPos a failed lookup leaves posId null unless the connection has counted failures.
    * It then optionally upgrades the schema and always reads the main version.
    */
   private void initLocalConnection(boolean connectOption, boolean tolerateErrors, Callback latch, boolean allowMissingPos, boolean upgradeSchema) throws StorageException {
      try {
         if (false) {
            throw (RecordException) null;
         }

         // Errors are not tolerated in this open, so an unreachable main database always aborts
         // with StorageException.
         this.mainDb = this.openConnection(connectOption, this.maxCursors, this.connectString, this.userName, this.serialNo, this.drivers, "[PosPremium-DB_MAIN]", false, null);

         try {
            // A null record means no match; posId then keeps its previous value, null on a new
            // controller.
            DataRecord record = this.mainDb.findPosRecord(this.posCode);
            if (record != null) {
               // Type 2 is refused outright with StorageException.
               if (record.getInteger("PosPremiumType").intValue() == 2) {
                  throw new StorageException("Nieprawid\u0142owo skonfigurowane stanowisko kasowe");
               }

               this.posId = record.getRef("PosId");
               this.posNumber = record.getInteger("Number");
               // Lot repair runs only when a POS record was found and after posId is set, since it
               // passes getStation().
               this.initDatabase();
            }

            // The record with code 999 becomes defaultPosId only when its PosPremiumType is 1; any
            // failure here is ignored.
            try {
               DataRecord defaultRecord = this.mainDb.findPosRecord("999");
               if (defaultRecord != null && defaultRecord.getInteger("PosPremiumType").intValue() == 1) {
                  this.defaultPosId = defaultRecord.getRef("PosId");
               }
            } catch (Throwable e) {
            }
         } catch (DatabaseException e) {
            if (!allowMissingPos) {
               throw new StorageException("Brak numeru stanowiska w bazie", e);
            }

            this.posId = null;
            // Even with allowMissingPos, a lookup that failed while the connection had recorded
            // failures aborts construction.
            if (this.mainDb.getFailCount() != 0) {
               throw new StorageException("Brak numeru stanowiska w bazie", e);
            }
         }

         // The schema upgrade runs only when asked; the version is read in every case.
         if (upgradeSchema) {
            Callback upgradeOptions = new Callback();
            VersionReader.prepare(this.mainDb, upgradeOptions, this.getLogger(), true, false);
         }

         this.localDbVersion = VersionReader.readVersion(this.getMainConnection(), true);
      } catch (UnsatisfiedLinkError e) {
         throw new StorageException("[TPosPremiumDbController:initLocalConnection]" + this.getLogPrefix() + " B\u0142\u0105d  podczas \u0142\u0105czenia z baz\u0105 PosPremium: " + e.getMessage(), e);
      } catch (DatabaseException e) {
         // With tolerateErrors set, construction continues with whatever state was set before the
         // failure.
         if (!tolerateErrors) {
            throw new StorageException("[TPosPremiumDbController:initLocalConnection]" + this.getLogPrefix() + " B\u0142\u0105d podczas pobierania stanowiska kasowego z bazy PosPremium: " + e.getMessage(), e);
         }
      } catch (RecordException e) {
         if (!tolerateErrors) {
            throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + " B\u0142\u0105d podczas pobierania stanowiska kasowego z bazy PosPremium: " + e.getMessage(), e);
         }
      }
   }


    /**
     * Odczyt ustawień połączenia i inicjalizacja połączenia
     */
    private void initLocalConnection(boolean read, boolean connect, Callback source) throws StorageException {
        // Opens the auxiliary connection with the same settings as mainDb and checks that this
        // station's record is not of PosPremiumType 2. A DatabaseException from the lookup always
        // aborts; a RecordException is tolerated when connect is true. The read argument is passed
        // to openConnection as parameter preload.
        try {
            // lets the compiler accept the catch of the checked exception below
            if (false) {
                throw (RecordException) null;
            }
            auxDb = openConnection(read, maxCursors, connectString, userName, serialNo, drivers, "[PosPremium-DB_UPDATE]", false, null);
            try {
                DataRecord record = auxDb.findPosRecord(posCode);
                // Here the type is read with getDecimal, and a null record passes the check.
                if (record != null && record.getDecimal("PosPremiumType").intValue() == 2) {
                    throw new StorageException("Nieprawidłowo skonfigurowane stanowisko kasowe");
                }
            } catch (DatabaseException ex) {
                throw new StorageException("Brak numeru stanowiska w bazie", ex);
            }
        } catch (UnsatisfiedLinkError e) {
            throw new StorageException("[TPosPremiumDbController:initLocalConnection]" + getLogPrefix() + " Błąd  podczas łączenia z bazą PosPremium: " + e.getMessage(), e);
        } catch (RecordException ex) {
            if (!connect) {
                throw new StorageException("[TPosPremiumDbController:<init>]" + getLogPrefix() + " Błąd podczas pobierania stanowiska kasowego z bazy PosPremium: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Repairs invalid lots for this station on a fresh main session; called from
     * initLocalConnection once posId is known.
     */
    private void initDatabase() throws DatabaseException {
        LotQueries.repairInvalidLots(getStation(), getSettings(), getLogger(), getMainConnection(), true);
    }

    /**
     * Odczyt ustawień połączenia z bazą sklepu i utworzenie połączenia
     */
    private DbConnection openConnection(boolean loadParams, int batchSize, String url, String user, String pass, String libraryKey, String identifier, boolean connect, DbConnection.ReconnectListener listener)
            throws StorageException {

        // Loads the driver class named by libraryKey first, so a missing driver fails with a
        // StorageException naming the driver library before any connect attempt.
        try {
            Class.forName(libraryKey);
        } catch (ClassNotFoundException e) {
            throw new StorageException("\nBłąd podczas łączenia się z bazą PosPremium.\nNie można było wczytać biblioteki:  " + PremiumRegistry.getDriverLibrary(this.drivers) + ".\nSprawdź czy jest w katalogu", e);
        }
        // Two retries are set on every connection opened here.
        int retrys = 2;
        // batchSize is the MaxCursors value and the resource timeout comes from
        // newResourceTimeout, so that field must be read before the first open.
        DbConnection db = DbConnection.create(getSettings(), batchSize, loadParams, identifier, newResourceTimeout);
        // Only the remote sync connections receive a reconnect listener.
        if (listener != null) {
            db.setShiftController(listener);
        }
        db.setRetryCount(retrys);
        // The URL and credentials go to the provider object rather than to connect().
        db.setConnectionProvider(new ConnectCallback(this, url, user, pass));
        try {
            db.connect();
        } catch (Exception e) {
            // With connect true the failure is swallowed and the unconnected object is returned,
            // so reconnectIfNecessary can still bring it up later.
            if (!connect) {
                throw new StorageException("[TPosPremiumDbController:<init>]" + getLogPrefix() + " Błąd podczas łączenia z bazą PosPremium: " + e.getMessage(), e);
            }
        }
        return db;
    }

    /**
     * Label of the main connection; mainDb must exist before any call, which holds once a
     * constructor has finished.
     */
    final String getStationName() {
        return mainDb.getLabel();
    }

    @Override
    public ProductRef2 getStation() {
        // Returns posId, which is null when no POS record was found.
        return posId;
    }

    @Override
    public void setCorrectingType(int count) throws DatabaseException {
        // Makes exactly count registers of type 5 active. Walking the loaded list in order, it
        // keeps the first count active ones and deactivates later active ones, then activates
        // inactive ones and creates new registers until count is reached. With count 4 and
        // registers [active, inactive], the first stays, the second is activated, and two new ones
        // numbered 3 and 4 are created. Nothing happens in local-sync mode.
        if (!isLocalSyncMode()) {
            DbConnection3 db = null;
            try {
                db = getMainConnection();
                ArrayList<CashRegister> all = CashRegister.loadByType(db, 5, false);
                int realCount = 0;
                for (int i = 0; i < all.size(); i++) {
                    CashRegister reg = all.get(i);
                    if (reg.getActive().intValue() == 1) {
                        // Once count active registers have been kept, every further active one is
                        // switched off and saved, so with count 2 and three active registers the
                        // third is deactivated.
                        if (realCount >= count) {
                            reg.setActive(Integer.valueOf(0));
                            reg.save(true, db, false);
                        } else {
                            realCount++;
                        }
                    }
                }
                // Exactly count active registers remain after the trimming pass, so nothing is
                // added and the group is not needed.
                if (realCount == count) {
                    return;
                }
                // New registers need a group id, so a missing register group is an error before
                // any register is activated or created.
                RegisterGroup manager = RegisterGroup.load(db, false);
                if (manager == null) {
                    throw new DatabaseException("Brak zdefiniowanej grupy kas");
                }
                if (realCount < count) {
                    for (int i = 0; i < all.size() && realCount < count; i++) {
                        CashRegister reg = all.get(i);
                        if (reg.getActive().intValue() == 0) {
                            reg.setActive(Integer.valueOf(1));
                            reg.save(true, db, false);
                            realCount++;
                        }
                    }
                    // Numbers continue from realCount, so with realCount 2 and count 4 the new
                    // registers get numbers 3 and 4 and the names Bonownik 3 and Bonownik 4.
                    for (int i = realCount; i < count; i++) {
                        CashRegister reg = new CashRegister();
                        reg.setActive(Integer.valueOf(1));
                        reg.setNumber(Integer.valueOf(i + 1));
                        reg.setName("Bonownik " + (i + 1));
                        reg.setType(5);
                        reg.setGroupId(manager.getId().intValue());
                        reg.save(true, db, false);
                    }
                }
            } catch (Throwable e) {
                throw new DatabaseException(e.getMessage(), e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Always NORMAL; passed as the write mode to every master-data save below.
     */
    private CurrencyWriteMode getPrintMode() {
        return CurrencyWriteMode.NORMAL;
    }

    public ProductRef2 getDefaultRet() {
        // Default ret from OfflineSession, passed to most receipt and document calls.
        return OfflineSession.getDefaultRet();
    }

    public ProductRef2 getAltRet() {
        return OfflineSession.getAltRet();
    }

    @Override
    public void addListener(DataListener2 listener) {
        // Adding the same instance twice has no effect; the check compares references, not equals.
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == listener) {
                return;
            }
        }
        listeners.add(listener);
        DataType source = listener.getType();
        // The listener gets the records of its type at once; a local station also queues a
        // DataTypeTask for them on syncTask, so it gets them again after the next synchronization round.
        new DataTypeTask(this, source).run();
        // In local-sync mode syncTask must already exist, so startSyncThreads or
        // runFirstSynchronization has to run before listeners are added there.
        if (isLocalSyncMode()) {
            syncTask.submit(new DataTypeTask(this, source));
        }
    }

    @Override
    public DataRecord deleteBarcodeFormat(ProductRef2 id) throws DatabaseException {
        // Deletion is refused while offline in local-sync mode. The deleted record then goes to
        // BARCODE_FORMAT listeners, and dispatchToListeners closes the cursor when none takes it.
        DataRecord rec;
        if (isLocalSyncMode() == true) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie można usunąć kodu gdy praca w trybie offline");
            }
            rec = BarcodeFormatDbFactory.deleteBarcodeFormat(id, getLocalDb().openSession(), true);
        } else {
            rec = BarcodeFormatDbFactory.deleteBarcodeFormat(id, getMainConnection(), true);
        }
        dispatchToListeners(RecordUtils.toCursor(rec), DataType.BARCODE_FORMAT, false);
        return rec;
    }

    @Override
    public void setPollingState(boolean end, int receiptRef, int receiptItemRef) {
        // Saves a receipt description of type 127 for the given receipt and item, with value 1
        // when end is true and 0 otherwise. Failures are printed and swallowed, so callers are not
        // told when the save failed; the session is closed in finally.
        Pos72ReceiptDescription pos72ReceiptDescription = new Pos72ReceiptDescription();
        pos72ReceiptDescription.setReceiptId(receiptRef);
        pos72ReceiptDescription.setItemId(receiptItemRef);
        pos72ReceiptDescription.setType(127);
        if (end) {
            pos72ReceiptDescription.setValue("1");
        } else {
            pos72ReceiptDescription.setValue("0");
        }
        DbConnection3 db = null;
        try {
            db = getMainConnection();
            pos72ReceiptDescription.save(db, "", false, new String[0]);
        } catch (DbException | DatabaseException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void setPollingStateFor(boolean end, int receiptRef, int receiptItemRef) {
        // Same as setPollingState but with description type 140, value 1 for end and 0 otherwise,
        // and the same print-and-continue error handling.
        Pos72ReceiptDescription pos72ReceiptDescription = new Pos72ReceiptDescription();
        pos72ReceiptDescription.setReceiptId(receiptRef);
        pos72ReceiptDescription.setItemId(receiptItemRef);
        pos72ReceiptDescription.setType(140);
        if (end) {
            pos72ReceiptDescription.setValue("1");
        } else {
            pos72ReceiptDescription.setValue("0");
        }
        DbConnection3 db = null;
        try {
            db = getMainConnection();
            pos72ReceiptDescription.save(db, "", false, new String[0]);
        } catch (DbException | DatabaseException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void setPollingInterval(int receiptRef, int receiptItemRef) {
        // Saves a description of type 129 whose value is 0; followed by the current time twice,
        // each as 14 digits in yyyyMMddHHmmss form, separated by a semicolon. The two times come
        // from separate calls and can differ.
        Pos72ReceiptDescription pos72ReceiptDescription = new Pos72ReceiptDescription();
        pos72ReceiptDescription.setReceiptId(receiptRef);
        pos72ReceiptDescription.setItemId(receiptItemRef);
        pos72ReceiptDescription.setType(129);
        pos72ReceiptDescription.setValue("0;" + DateUtils.getInstance().format("yyyyMMddHHmmss") + ";" + DateUtils.getInstance().format("yyyyMMddHHmmss"));
        DbConnection3 db = null;
        try {
            db = getMainConnection();
            pos72ReceiptDescription.save(db, "", false, new String[0]);
        } catch (DbException | DatabaseException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reads every barcode format from the main database, whatever the sync mode.
     */
    public RecordCursor getRegisterList() throws DatabaseException {
        return BarcodeFormatDbFactory.readAllBarcodeFormats(getMainConnection());
    }

    /**
     * Barcode formats changed since key, read for the listeners' updates.
     */
    RecordCursor getRegisterByKey(DatePeriod key) throws DatabaseException {
        return BarcodeFormatDbFactory.readBarcodeFormatsSince(getMainConnection(), key);
    }

    /**
     * Lists periods through PeriodQueries; DbException is declared rather than wrapped.
     */
    public RecordCursor getRegisterByKeyChecked(DatePeriod key) throws DatabaseException, DbException {
        return PeriodQueries.list(getMainConnection(), key, true);
    }

    @Override
    public DataRecord writeBarcodeFormat(DataRecord rec) throws DatabaseException {
        // Saved with the station name and NORMAL mode; listeners receive the saved record, which
        // also replaces the argument as the return value.
        if (isLocalSyncMode() == true) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie można zapisać formatu kodu gdy praca w trybie offline");
            }
            rec = BarcodeFormatDbFactory.saveBarcodeFormat(rec, getLocalDb().openSession(), getStationName(), getPrintMode(), false, true);
        } else {
            rec = BarcodeFormatDbFactory.saveBarcodeFormat(rec, getMainConnection(), getStationName(), getPrintMode(), false, true);
        }
        dispatchToListeners(RecordUtils.toCursor(rec), DataType.BARCODE_FORMAT, false);
        return rec;
    }

    @Override
    public DataRecord writeCashTransfer(DataRecord line) throws DatabaseException {
        // Updates the receipt item through ReceiptItemDb for this station with the default ret;
        // both DbException and ConnectionException become DatabaseException.
        try {
            line = ReceiptItemDb.update(getMainConnection(), getStation(), getDefaultRet(), line, getStationName(), true, true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        return line;
    }

    @Override
    public DataRecord lastCloseSafePaymentRead() throws DatabaseException {
        // Reads the receipt item settings from the main database; only DbException needs wrapping
        // here.
        try {
            return ReceiptItemDb.loadSettings(getMainConnection(), true, true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord writeCardTransfer(DataRecord key) throws DatabaseException {
        // Looks up the receipt item matching key for this station; release groups are included
        // when the POS options enable them.
        try {
            boolean releaseGroups = AppSettings.getInstance().getPosOptions().getEnableReleaseGroups();
            DataRecord record = ReceiptItemSearch.find(key, getStationName(), getStation(), getDefaultRet(), getMainConnection(), true, true, true, releaseGroups);
            return record;
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord getDefaultReceiptItem() throws DatabaseException {
        // Loads the default receipt item with code 22 from the main database.
        try {
            // lets the compiler accept the catch of the checked exception below
            if (false) {
                throw (ConnectionException) null;
            }
            return ReceiptItemSearch.loadDefault(getMainConnection(), 22, true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord saveSSDocument(DataRecord item) throws DatabaseException {
        // Passes the item to ItemCodeDb.findByCode with this station, both rets and the station
        // name, and returns what it finds.
        try {
            return ItemCodeDb.findByCode(item, getStation(), getAltRet(), getDefaultRet(), getStationName(), getMainConnection(), true, true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isTrainingMode() throws DatabaseException {
        // Asks ItemCodeDb on the main database; both library exceptions become DatabaseException.
        try {
            // lets the compiler accept the catch of the checked exception below
            if (false) {
                throw (ConnectionException) null;
            }
            return ItemCodeDb.isTrainingMode(getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Outside local-sync mode always false. In local-sync mode it is true when login control is
     * off, and when login control is on only while OfflineSession reports offline. Callers that
     * also require !OfflineSession.isOffline() therefore act only in the login-control-off case.
     */
    private boolean isOfflineAllowed() {
        return isLoginControlOff() && isLocalSyncMode()
                || (isLoginControlOnLocalSync() && isLocalSyncMode() && OfflineSession.isOffline());
    }

    @Override
    public boolean isCashierLoggedIn(ProductRef2 ret) throws DatabaseException {
        // Uses the remote sync session only when offline work is allowed and the session is
        // currently online; every other case asks the main database.
        if (isOfflineAllowed() && !OfflineSession.isOffline()) {
            return OfflineSession.checkRet(remoteSyncDb.openSession(), ret, getSettings());
        }
        return OfflineSession.checkRet(getMainConnection(), ret, getSettings());
    }

    @Override
    public void cashierLogOut(ProductRef2 ret) throws DatabaseException,
            ConfigException {
        // Removes the ret from the remote database first when it is reachable, then in every case
        // from the main one, so both stay in step.
        if (isOfflineAllowed() && !OfflineSession.isOffline()) {
            OfflineSession.removeRet(remoteSyncDb.openSession(), ret);
        }
        OfflineSession.removeRet(getMainConnection(), ret);
    }

    @Override
    public DataRecord deleteCategory(ProductRef2 id) throws DatabaseException, ConfigException {
        // In both branches a ConnectionException becomes ConfigException while a DbException
        // becomes DatabaseException; listeners then get the deleted record as CATEGORY.
        DataRecord rec;
        if (isLocalSyncMode() == true) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie można usunąć kategorii gdy praca w trybie offline");
            }
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (ConnectionException) null;
                }
                rec = CategoryDbFactory.deleteCategoryById(id, getLocalDb().openSession(), getSettings(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (ConnectionException ex) {
                throw new ConfigException(ex.getMessage(), ex);
            }
        } else {
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (ConnectionException) null;
                }
                rec = CategoryDbFactory.deleteCategoryById(id, getMainConnection(), getSettings(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (ConnectionException ex) {
                throw new ConfigException(ex.getMessage(), ex);
            }
        }
        dispatchToListeners(RecordUtils.toCursor(rec), DataType.CATEGORY, false);
        return rec;
    }

    @Override
    public DataRecord readCategory(ProductRef2 ref) throws DatabaseException {
        // Reads one category from the main database, even in local-sync mode where writes go to
        // the remote one.
        try {
            DataRecord category = CategoryDbFactory.readCategoryById(ref, getMainConnection(), getSettings(), true);
            return category;
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    public RecordCursor getCategoryList() throws DatabaseException {
        try {
            // Full category list for the listeners' initial load.
            return CategoryDbFactory.readAllCategories(getSettings(), getMainConnection());
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    RecordCursor getCategoryByKey(DatePeriod key) throws DatabaseException {
        try {
            // Categories changed since key, read with the false flag.
            return CategoryDbFactory.readCategoriesSinceLastUpdate(getMainConnection(), false, key, getSettings());
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord writeCategory(DataRecord rec) throws DatabaseException, ConfigException {
        // Refused while offline in local-sync mode; the saved record is dispatched as CATEGORY and
        // returned.
        if (isLocalSyncMode() == true) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie można zapisać kategorii gdy praca w trybie offline");
            }
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (ConnectionException) null;
                }
                rec = CategoryDbFactory.writeCategory(rec, getLocalDb().openSession(), getStationName(), getPrintMode(), false, getSettings(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (ConnectionException ex) {
                throw new ConfigException(ex.getMessage(), ex);
            }
        } else {
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (ConnectionException) null;
                }
                rec = CategoryDbFactory.writeCategory(rec, getMainConnection(), getStationName(), getPrintMode(), false, getSettings(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (ConnectionException ex) {
                throw new ConfigException(ex.getMessage(), ex);
            }
        }
        dispatchToListeners(RecordUtils.toCursor(rec), DataType.CATEGORY, false);
        return rec;
    }

    @Override
    public boolean isConnected(String block) throws DatabaseException {
        // True when PosConfigDb finds config entries named block on the main connection; no
        // connection state is checked.
        return PosConfigDb.hasConfigForName(getMainConnection(), block, true);
    }

    @Override
    public void removeConnectListener(ConnectionListener listener) {
        // Clears the stored listener only when it is the one passed in, so removing a stale
        // listener leaves the current one in place.
        if (connectionListener == listener) {
            connectionListener = null;
        }
    }

    // the factory's connection monitor; closing stops it, so that it opens no closed database again
    private ConnectionMonitor connectionMonitor;

    /**
     * Zamkniecie sesji kaidego rodzaju
     */
    @Override
    public void close() {
        // The monitor is stopped before anything is closed, the pause flag set, pending shift work
        // committed while the connections are still open, and only then are the connections
        // closed.
        if (connectionMonitor != null) {
            connectionMonitor.stop();
        }
        setPaused(true);
        try {
            // Failures of the final commit are logged at INFO and closing continues.
            commitPending();
        } catch (DatabaseException ex) {
            getLogger().log(Level.INFO, "[TPosPremiumDbController:close]" + getLogPrefix() + "Wystąpił błąd podczas zamykania sesji", ex);
        } catch (ConfigException ex) {
            getLogger().log(Level.INFO, "[TPosPremiumDbController:close]" + getLogPrefix() + "Wystąpił błąd podczas zamykania sesji", ex);
        }
        mainDb.close();
        // In offline local-sync work the remote sync connection is not closed here.
        if (isLocalSyncMode() && !OfflineSession.isOffline()) {
            remoteSyncDb.close();
        }
        if (auxDb != null) {
            auxDb.close();
        }
        // the other connections of the local synchronization, and its thread, which ends now that
        // the controller is paused
        if (isLocalSyncMode()) {
            localSyncDb.close();
            remoteRebuildDb.close();
            remoteSyncFreezeDb.close();
            if (syncTask != null) {
                syncTask.refresh();
            }
        }
    }

    /**
     * Runs only while a login left busy set. It commits on the remote sync session when offline
     * work is allowed and the session is online, then on the main connection, and clears busy. If
     * either commit throws, busy stays set.
     */
    private void commitPending() throws DatabaseException, ConfigException {
        if (busy) {
            if (isOfflineAllowed() && !OfflineSession.isOffline()) {
                OfflineSession.commit(remoteSyncDb.openSession());
            }
            OfflineSession.commit(getMainConnection());
            busy = false;
        }
    }

    @Override
    public String getSetting(String keyGroup, String keyName, String defaultKey) throws DatabaseException {
        // Tries the caches first and falls back to the database without storing what it reads. A
        // non-empty keyGroup is turned into a ref through refCache, null when unknown, which gives
        // a null: key, and is read through PosConfigDb. An empty keyGroup is read from the config
        // entries of DocumentNumberFormats.
        if (valueCache != null && refCache != null) {
            String result = null;
            // new String("") is compared with equals, so this is a plain empty-string test; a null
            // keyGroup would not pass it.
            if (!keyGroup.equals(new String(""))) {
                ProductRef2 ref = refCache.get(keyGroup);
                result = valueCache.get(cacheKey(ref, keyName, defaultKey));
            } else {
                result = valueCache.get(globalCacheKey(keyName, defaultKey));
            }
            if (result != null) {
                return result;
            }
        }
        if (!keyGroup.equals(new String(""))) {
            return PosConfigDb.configValueRead(getMainConnection(), keyGroup, keyName, defaultKey);
        } else {
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (RecordException) null;
                }
                return DocumentNumberFormats.read(getMainConnection(), "config", keyName, defaultKey, true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (RecordException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public String getSettingOrDefault(String keyGroup, String keyName, String defaultVal) throws DatabaseException {
        // Same cache-then-database order as getSetting; only the database calls differ, and a
        // value read from the database is again not cached.
        if (valueCache != null && refCache != null) {
            String result = null;
            if (!keyGroup.equals(new String(""))) {
                ProductRef2 ref = refCache.get(keyGroup);
                result = valueCache.get(cacheKey(ref, keyName, defaultVal));
            } else {
                result = valueCache.get(globalCacheKey(keyName, defaultVal));
            }
            if (result != null) {
                return result;
            }
        }
        if (!keyGroup.equals(new String(""))) {
            return PosConfigDb.configValueReadOrNull(getMainConnection(), keyGroup, keyName, defaultVal);
        } else {
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (RecordException) null;
                }
                return DocumentNumberFormats.getConfigValue(getMainConnection(), "config", keyName, defaultVal, true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (RecordException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public RecordCursor getSettingValues(String keyGroup, String[] values) throws DatabaseException {
        // Reads several values at once and bypasses the caches, so it always reflects the
        // database.
        if (!keyGroup.equals(new String(""))) {
            return PosConfigDb.configValuesRead(getMainConnection(), keyGroup, values);
        } else {
            try {
                return DocumentNumberFormats.readValues(getMainConnection(), "config", values, true);
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void writeDisabledFlag(String keyGroup, String keyName, String defaultKey) throws DatabaseException {
        // Drops the cached value before deleting it in the database, so a later getSetting reads
        // the database.
        if (valueCache != null && refCache != null) {
            if (!keyGroup.equals(new String(""))) {
                ProductRef2 ref = refCache.get(keyGroup);
                valueCache.remove(cacheKey(ref, keyName, defaultKey));
            } else {
                valueCache.remove(globalCacheKey(keyName, defaultKey));
            }
        }
        if (!keyGroup.equals(new String(""))) {
            PosConfigDb.configValueDelete(getMainConnection(), keyGroup, keyName, defaultKey);
        } else {
            try {
                DocumentNumberFormats.deleteParam(getMainConnection(), "config", keyName, defaultKey, true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void writeEnabledFlag(String path, String group, String name) throws DatabaseException {
        // Deletes matching entries without touching the caches, so cached values for them can
        // still be returned. With database settings it then calls initStockController, which
        // builds a controller only when none exists yet.
        if (!path.equals(new String(""))) {
            PosConfigDb.configValueDeleteLike(getMainConnection(), path, group, name);
        } else {
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (ConnectionException) null;
                }
                DocumentNumberFormats.removeValue(getMainConnection(), "config", group, name);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (ConnectionException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
        if (useDbSettings == true) {
            initStockController(config);
        }
    }

    @Override
    public void putSetting(String keyGroup, String keyName, String keyVal, String valueVal) throws DatabaseException, ConfigException {
        // Writes the value into the cache and then the database. For the empty group the session
        // is closed here; for a non-empty group PosConfigDb receives a fresh main session.
        if (valueCache != null && refCache != null) {
            if (!keyGroup.equals(new String(""))) {
                ProductRef2 ref = refCache.get(keyGroup);
                valueCache.put(cacheKey(ref, keyName, keyVal), valueVal);
            } else {
                valueCache.put(globalCacheKey(keyName, keyVal), valueVal);
            }
        }
        DbConnection3 db = null;
        if (!keyGroup.equals(new String(""))) {
            PosConfigDb.configValueWrite(getMainConnection(), keyGroup, keyName, keyVal, valueVal, true);
        } else {
            try {
                db = getMainConnection();
                DocumentNumberFormats.write(db, "config", keyName, keyVal, valueVal);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    @Override
    public ProductRef2 getCurrency() {
        // Always a null identifier from the factory; no database is read.
        return getSettings().createNullIdentifier();
    }

    @Override
    public DataRecord removeCurrency(ProductRef2 id) throws DatabaseException {
        // Refused while offline in local-sync mode; the deleted record goes to CURRENCY listeners.
        DataRecord rec;
        if (isLocalSyncMode() == true) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie można usunąć waluty gdy praca w trybie offline");
            }
            try {
                rec = CurrencyDbFactory.delete(id, getLocalDb().openSession(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        } else {
            try {
                rec = CurrencyDbFactory.delete(id, getMainConnection(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
        dispatchToListeners(RecordUtils.toCursor(rec), DataType.CURRENCY, false);
        return rec;
    }

    @Override
    public DataRecord getCurrencyByRet(ProductRef2 ref) throws DatabaseException {
        // Read on the main connection with the dialect from PremiumRegistry.
        try {
            return CurrencyDbFactory.readById(PremiumRegistry.getDialect(), ref, getMainConnection());
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public ArrayList<pl.com.galnolix.pos72db.Pos72Entry> readPos72Entries() throws DatabaseException, DbException {
        // Loads all entries from the main database; DbException is declared rather than wrapped.
        return pl.com.galnolix.pos72db.Pos72Entry.loadAll(getMainConnection(), true);
    }

    @Override
    public DataRecord currencyReadByExtId(String name) throws DatabaseException {
        // Looks the currency up by its external id on the main connection.
        try {
            return CurrencyDbFactory.readByExternalId(PremiumRegistry.getDialect(), name, getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    public RecordCursor getCurrencyList() throws DatabaseException {
        // Full currency list for the listeners' initial load.
        try {
            return CurrencyDbFactory.readAll(PremiumRegistry.getDialect(), getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

/*
 * Writes go to the local database when isLocalSyncMode() is true, and then fail at once if that database
 * is offline. Otherwise writes go to the main connection. Reads and lookups always use the main
 * connection. Library DbException and RecordException are rethrown as DatabaseException with the
 * original as cause.
 */

    RecordCursor findDocument(DatePeriod r) throws DatabaseException {                                        
        // Currencies changed since r, read from the main database.
        try {
            return pl.com.galnolix.pos72db.CurrencyDbFactory.readAllSince(
                    PremiumRegistry.getDialect(), getMainConnection(), false, r);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
        
    }

    public RecordCursor loadCurrentDocument() throws DatabaseException {                                         
        // Receipt list with no period (null), unlike loadDocument; the session is not closed here.
        try {
            return pl.com.galnolix.pos72db.DbLibDocument.loadReceiptList(getMainConnection(), true, null);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    RecordCursor loadDocument(DatePeriod r) throws DatabaseException {                                         
        // loadReceiptList ends its transaction; the session borrowed here is given back here
        DbConnection3 db = getMainConnection();
        try {
            return pl.com.galnolix.pos72db.DbLibDocument.loadReceiptList(db, true, r);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            db.close();
        }
    }

    @Override
    public DataRecord writeCurrency(DataRecord cur) throws DatabaseException {
    	// Refused while offline in local-sync mode; the write goes to the remote sync session
    	// there and to the main session otherwise.
    	DataRecord result = null;
    	RecordCursor id2;
        if (isLocalSyncMode()) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna zapisa\u0107 waluty gdy praca w trybie offline");
            }
            try {
            	result =  pl.com.galnolix.pos72db.CurrencyDbFactory.writeCurrency(            
                        cur, getLocalDb().openSession(), getStationName(),getPrintMode(),false,true);
            } catch (DbException e) { 
                throw new DatabaseException(e.getMessage(), e);
            }

        } else {
           try {
            result = pl.com.galnolix.pos72db.CurrencyDbFactory.writeCurrency(            
                    cur, getMainConnection(), getStationName(),getPrintMode(),false,true);
            } catch (DbException e) { 
                throw new DatabaseException(e.getMessage(), e);
            }
        }
        // Listeners get the written record, so they see the id the write produced rather than the
        // one in the argument.
        id2 = RecordUtils.toCursor(result);
        dispatchToListeners(id2, DataType.CURRENCY,false);
        return result;
    }

    /**
     * Card format delete and save return the library result directly and call no
     * dispatchToListeners.
     */
    @Override
    public DataRecord deleteCustomerCardFormat(ProductRef2 card) throws DatabaseException {
        // Refused while offline in local-sync mode; otherwise the format is deleted on the remote
        // sync or the main session.
        if (isLocalSyncMode()) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna usun\u0105\u0107 formatu kart gdy praca w trybie offline");
            }
            return CustomerCardFormatDb.deleteFormat(getLocalDb().openSession(), card);
        }
        return CustomerCardFormatDb.deleteFormat(getMainConnection(), card);
    }

    public RecordCursor getCardFormats() throws DatabaseException {
        // Full card format list from the main database.
        return CustomerCardFormatDb.readList(getMainConnection(), true, PremiumRegistry.getDialect());
    }

    RecordCursor findCardFormats(DatePeriod r) throws DatabaseException {
        // Card formats changed since r.
        return CustomerCardFormatDb.readListSince(getMainConnection(), r, PremiumRegistry.getDialect(),true);
    }

    @Override
    public DataRecord writeCustomerCardFormat(DataRecord cf) throws DatabaseException {
        // Refused while offline in local-sync mode; the saved record is returned without being
        // dispatched.
        if (isLocalSyncMode()) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna zapisa\u0107 formatu kart gdy praca w trybie offline");
            }
            return CustomerCardFormatDb.writeFormat(getLocalDb().openSession(), cf, getPrintMode(),true, PremiumRegistry.getDialect());
        }
        return CustomerCardFormatDb.writeFormat(getMainConnection(), cf, getPrintMode(),true, PremiumRegistry.getDialect());
    }

    @Override
    public DataRecord deleteDiscountLevel(ProductRef2 id) throws DatabaseException {
    	// Refused while offline in local-sync mode; the library call declares no checked library
    	// exception, so nothing is wrapped.
    	DataRecord result = null;
    	RecordCursor id2;
        if (isLocalSyncMode()) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna usun\u0105\u0107 poziomu rabatu gdy praca w trybie offline");
            }
            result =  DiscountLevelDao.discountLevelDelete(getLocalDb().openSession(), id, PremiumRegistry.getDialect());
        }
        else {
        	result =  DiscountLevelDao.discountLevelDelete(getMainConnection(), id, PremiumRegistry.getDialect());
        }
        // Listeners get the record returned by the delete, not the argument.
        id2 = RecordUtils.toCursor(result);
        dispatchToListeners(id2, DataType.DISCOUNT_LEVEL,false);    
        return result;

    }

    @Override
    public DataRecord getDiscountLevel(ProductRef2 id) throws DatabaseException {
    	// Reads one discount level from the main database.
    	return DiscountLevelDao.discountLevelRead(getMainConnection(), id, true, PremiumRegistry.getDialect());                                     
    }

    public RecordCursor getDiscountLevels() throws DatabaseException {
    	// Discount level list prepared for the listeners' buffer.
    	return DiscountLevelDao.discountLevelReadListForBuffer(getMainConnection(), PremiumRegistry.getDialect());  
    }

    RecordCursor findDiscountLevels(DatePeriod r) throws DatabaseException {
        // Discount levels changed since r.
        return DiscountLevelDao.discountLevelReadSinceLastUpdate(getMainConnection(), r, true, PremiumRegistry.getDialect());                                        
    }

    @Override
    public DataRecord writeDiscountLevel(DataRecord dl) throws DatabaseException {
    	// Only levels numbered below 10 are written: LevelNumber 9 is saved and dispatched, while
    	// 12 returns null without touching the database. A RecordException from reading the level
    	// number is rewrapped.
    	DataRecord r = null;
    	RecordCursor id;
    	try {
            if (dl.getInteger("LevelNumber").intValue() < 10) {
                if (isLocalSyncMode()) {
                    if (OfflineSession.isOffline()) {
                        throw new DatabaseException("Nie mo\u017cna zapisa\u0107 poziomu rabatu gdy praca w trybie offline");
                    }                    
                    r = DiscountLevelDao.discountLevelWrite(getLocalDb().openSession(), dl, getPrintMode(),true, PremiumRegistry.getDialect());

                } else {
                    r = DiscountLevelDao.discountLevelWrite(getMainConnection(), dl, getPrintMode(),true, PremiumRegistry.getDialect());
                }
                id = RecordUtils.toCursor(r);
                dispatchToListeners(id, DataType.DISCOUNT_LEVEL,false);
            }
            return r;
        } catch (RecordException ex) { 
            throw new DatabaseException(ex.getMessage(), ex);
        }                      
    }

    @Override
    public DataRecord deleteCustomerById(ProductRef2 id) throws DatabaseException {
        // Refused while offline in local-sync mode; the deleted customer goes to CUSTOMER
        // listeners with the false flag.
        try {
        DataRecord r = null;
        RecordCursor id2;
        if (isLocalSyncMode()) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna usun\u0105\u0107 kontrahenta gdy praca w trybie offline");
            }
            r =  pl.com.galnolix.pos72db.CustomerDataExchange.deleteCustomerById(id, getLocalDb().openSession(),true, PremiumRegistry.getDialect());
        } else {
            r =  pl.com.galnolix.pos72db.CustomerDataExchange.deleteCustomerById(id, getMainConnection(),true, PremiumRegistry.getDialect());
        }
        id2 = RecordUtils.toCursor(r);
        dispatchToListeners(id2, DataType.CUSTOMER,false);
        return r;
        } catch (DbException ex) { 
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord readCustomer(ProductRef2 id, boolean masterCustomer) throws DatabaseException {
    	// masterCustomer is passed through to the library read.
    	try {
        	return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomerById(id, getMainConnection(), PremiumRegistry.getDialect(), masterCustomer,true);
    	} catch (DbException ex) { 
            throw new DatabaseException(ex.getMessage(), ex);
        }
   }

    @Override
    public List<DataRecord> customerCentralShopsRead(boolean masterCustomer) throws DatabaseException {
    	// Both branches differ only in the flag, which equals masterCustomer.
    	try {
            if (masterCustomer)
            	return CustomerDataExchange.readCentralStoreCustomers(getMainConnection(), PremiumRegistry.getDialect(), true,true);
            else
            	return CustomerDataExchange.readCentralStoreCustomers(getMainConnection(), PremiumRegistry.getDialect(), false,true);
    	} catch (DbException ex) { 
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (RecordException rex) { 
            throw new DatabaseException(rex.getMessage(), rex);
        }
    }

    @Override
    public DataRecord customerReadByCardCode(String number, boolean masterCustomer) throws DatabaseException, ReceiptException2 {                 
       // Whether suspended customers are allowed is read from the customer options at each call
       // and passed to the card lookup.
       try {     
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();            
            return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomerByCardCode(getMainConnection(),number, getSettings(), masterCustomer, allowedSuspended,true);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public DataRecord[] customerReadByCarLicensePlate(String name, boolean idLength) throws DatabaseException {                           
        // idLength picks the lookup: true calls readCustomersByNumberOrg, false calls
        // readCustomersByDescription, both on the main connection.
        try {     
            if (idLength)
            	return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomersByNumberOrg(getMainConnection(), name, getSettings(),true);
            else
            	return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomersByDescription(getMainConnection(),name, getSettings(),true);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }        
    }

	@Override
	public DataRecord[] findCustomersByName(String name) throws DatabaseException {						   
		// The text is passed to readCustomersByNip.
		try {	  
			return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomersByNip(getMainConnection(), name, getSettings(),true);
		} catch(DbException e) { 
			throw new DatabaseException(e.getMessage(), e);
		}        
	}     

    @Override
    public DataRecord customerReadByFleetId(String code) throws DatabaseException {
        // Looks the customer up by fleet id on the main connection.
        try {
            return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomerByFleetId(
                    getMainConnection(), getSettings(), code,true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
     
    }

    @Override
    public boolean isCardDisabled(String cardcode) throws DatabaseException {
        // The suspended-customer setting is passed through to isCardSuspended.
        try {     
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();            
            return pl.com.galnolix.pos72db.CustomerDataExchange.isCardSuspended(getMainConnection(), cardcode, getSettings(), allowedSuspended, true);
                   
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public DatePeriod readCustomerCardDate(String cardcode) throws DatabaseException {
        // Returns null without any database call when suspended customers are not allowed.
        try {     
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();  
            if (allowedSuspended==false)
                return null;
            return pl.com.galnolix.pos72db.CustomerDataExchange.readCardInvalidatedDate(getMainConnection(), cardcode, getSettings(), allowedSuspended,true);                   
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
        
    }       

    @Override
    public ProductRef2 getCustomerCardAccountId(String cardCode) throws DatabaseException {
        // Returns null without any database call when suspended customers are not allowed;
        // otherwise the card's account id.
        try {   
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();  
            if (allowedSuspended==false)
                return null;            
            return pl.com.galnolix.pos72db.CustomerDataExchange.readCardAccountId(getMainConnection(), cardCode, getSettings(), true);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public HashMap<Integer, pl.com.galnolix.pos72db.Pos72PosRecord> readPosRecords(int priceId) {
    	// Any failure returns null instead of throwing, and the session is released in finally.
    	DbConnection3 c = null;
    	try {    		
    	    c = getMainConnection();
            HashMap<Integer, pl.com.galnolix.pos72db.Pos72PosRecord> map = pl.com.galnolix.pos72db.Pos72PosRecord.readMap(c, priceId, false);
    	    return map;
        } catch (DbException e){
            e.printStackTrace();
            return null;
        } catch (RecordException e) {
            e.printStackTrace();
            return null;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    	finally {
            if (c != null) c.release();
        }
    }

    @Override
    public Integer getCustomerCardType(String cardCode) throws DatabaseException {
        // The suspended-customer setting is passed to the card type read.
        try {   
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();  
            return pl.com.galnolix.pos72db.CustomerDataExchange.readCardType(getMainConnection(), cardCode, getSettings(), allowedSuspended, true);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public RecordCursor getCustomersFiltered(boolean priceType) throws DatabaseException {
        try {   
            // Opens the customer sync cursor with the suspended setting and the price-type flag.
            return pl.com.galnolix.pos72db.CustomerDataExchange.openCustomerSyncCursor(AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed(),priceType,getMainConnection(),PremiumRegistry.getDialect());
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
        
    }

    RecordCursor findCustomersByDate(DatePeriod r) throws DatabaseException {
        try {
            // Customers changed since r, with the suspended setting read at call time.
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();            
            return pl.com.galnolix.pos72db.CustomerDataExchange.openCustomerDeltaCursor(getMainConnection(), false, allowedSuspended, false,true, r, PremiumRegistry.getDialect());                                        
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public DataRecord saveCustomer(DataRecord customer) throws DatabaseException {
        DataRecord r = null;
        RecordCursor id;
        // The allowance for suspended customers and the current operator are read from AppSettings
        // at the time of each call. Only the main-connection branch calls dispatchToListeners, and
        // it passes true as the last argument, where the other writes pass false.
        if (isLocalSyncMode()) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna zapisa\u0107 kontrahenta gdy praca w trybie offline");
            }
            try {  
                boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();                
                r = CustomerDataExchange.writeCustomer(customer, getLocalDb().openSession(), getStationName(), false, true, PremiumRegistry.getDialect(),
                        allowedSuspended,AppSettings.getInstance().getCurrentOperator());
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        } else {
            try {   
                boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();  
                r = CustomerDataExchange.writeCustomer(customer, getMainConnection(), getStationName(), false, true, PremiumRegistry.getDialect(),
                        allowedSuspended,AppSettings.getInstance().getCurrentOperator());
                
            } catch (DbException ex) { 
                throw new DatabaseException(ex.getMessage(), ex);
            }
            id = RecordUtils.toCursor(r);
            dispatchToListeners(id, DataType.CUSTOMER, true);
        }
        return r;
    }

    /**
     * initStockController(settings) runs before every call on controller that posts or releases
     * stock, so each of those calls starts from the current settings.
     */
    @Override
    public void postDocument(ReceiptSource r, ReceiptSource o, ArrayList<ReceiptLotBatch> batchNumbers) throws DatabaseException {
        initStockController(config);
        stockController.postDocument(r,o, batchNumbers);
    }

    @Override
    public void writeExternalReceiptIssueCancellation(ProductRef2 id2) throws DatabaseException {
        initStockController(config);
        stockController.postDocumentById(id2, false);
    }

    @Override
    public int readCounter(DataRequest filter, int documentType,
            DatePeriod r) throws DatabaseException {
        // Does not call initStockController first, so stockController must already exist.
        return stockController.countDocuments(filter, documentType, r);
    }

    @Override
    public DataRecord prepareDocument(DataRecord recDoc,boolean alternativeTax)
            throws DatabaseException {        
        // Cancels the receipt through DbLibDocument, then updates stock and reserves lots from the
        // items of recDoc. Items flagged Storno 1 reserve no lots, and a lot row with a null LotId
        // is skipped.
        DataRecord r;
            
        try {     
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();              
            DataRecord doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(recDoc, stockController.getRemoteStock());   
            // The field is removed by casting to DataMap, so whenever OrderFromCustomerDocumentId
            // is set the document must be a DataMap.
            if (doc.hasValue("OrderFromCustomerDocumentId")) {
                DataMap m = (DataMap)doc;
                m.remove("OrderFromCustomerDocumentId");                
                doc = m;
            }
            r = pl.com.galnolix.pos72db.DbLibDocument.cancelReceipt(doc,getMainConnection(),getStationName(),
                   getStation(), getDefaultRet(),new DocumentPostCallback(this),allowedSuspended);
            // initStockController runs after cancelReceipt and before updateStock, so updateStock
            // always has a controller.
            initStockController(config);            
            
            // stock is updated from the items of the document as it was passed in
            RecordList lst = recDoc.getList("DocItems");
            // buildProductList leaves out returns and prepaid and service products.
            ArrayList<pl.com.galnolix.pos72db.VatRateKey> prodList = buildProductList(lst, alternativeTax);
            stockController.updateStock(prodList);
                        
            for (int x = 0; x < lst.size(); x++) {
                DataRecord product = (DataRecord) lst.get(x);
                if (product.hasField("Storno")) {
                    if (product.getInteger("Storno").intValue() == 1) continue;
                }
                // update current lot
                if (product.hasField("LotTab")) {
                    RecordList lot = product.getList("LotTab");
                    for (int i = 0; i < lot.size(); i++) {
                        DataRecord batchItem = (DataRecord)lot.get(i);
                        ProductRef2 id = batchItem.getId("LotId");
                        if (!id.isNull()) {
                            // Each lot row reserves its own Quantity through reserveBatch, which
                            // uses the remote sync session in local-sync mode.
                            Amount amount = AmountFactory.of(batchItem.getValue("Quantity"));
                            reserveBatch(id, amount);
                        }
                    }
                }
            }
                
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConnectionException e) { 
            throw new DatabaseException(e.getMessage(), e);
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return r;
    }

    /**
     * Builds the product and quantity pairs for the stock update. Items with isReturn 1 and
     * PREPAID or SERVICE products are skipped. With alternativeTax, an item carrying a non-empty
     * SubIngredientsLeaf list adds one pair per ingredient instead of itself, so two ingredients
     * of 0.2 and 0.5 add those two pairs. Any exception stops the loop and returns the pairs built
     * so far.
     */
    private ArrayList<pl.com.galnolix.pos72db.VatRateKey> buildProductList(RecordList lst, boolean alternativeTax) {
        ArrayList<pl.com.galnolix.pos72db.VatRateKey> prodList = new ArrayList<pl.com.galnolix.pos72db.VatRateKey>();
        String name;
        try {
            for (int x = 0; x < lst.size(); x++) {
                DataRecord product = (DataRecord) lst.get(x);
                if (product.getInteger("isReturn").intValue() == 0x1) continue;
                int type = product.getInteger("ProductType");
                if (type == ProductViewFactory.getCode(ProductType.PREPAID)
                        || type == ProductViewFactory.getCode(ProductType.SERVICE)) continue;
                name = "SubIngredientsLeaf";
                if (alternativeTax && product.hasField(name) && product.getList(name).size() > 0) {

                    RecordList list = product.getList(name);
                    for (int c = 0; c < list.size(); c++) {
                        DataRecord ingredient = (DataRecord) list.get(c);
                        ProductRef2 ingId = ingredient.getId("ProductId");
                        Amount amount = AmountFactory.of(ingredient.getValue("Quantity"));
                        pl.com.galnolix.pos72db.VatRateKey sold = new pl.com.galnolix.pos72db.VatRateKey(ingId, amount);
                        prodList.add(sold);
                    }
                }
                else {
                    ProductRef2 id = product.getRef("ProductId");
                    Amount amount =
                            AmountFactory.of(product.getValue("Quantity"));
                    pl.com.galnolix.pos72db.VatRateKey sold = new pl.com.galnolix.pos72db.VatRateKey(id, amount);
                    prodList.add(sold);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return prodList;
    }

    @Override
    public void updatePaymentMethod(PaymentMethod orderLine, ProductRef2 stationId) throws DatabaseException {      
        // Updates the payment method for the given station on the main connection.
        try {
            DbLibDocument.updatePaymentMethod(orderLine, stationId, getMainConnection(),true, true);
        } catch (DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }        
    }

    @Override
    public DatePeriod getDocumentDate(int priceType) throws DatabaseException {
        // Reads the fiscal report date for priceType; only RecordException needs wrapping.
        try {
            return DbLibDocument.readFiscalReportDate(priceType,getMainConnection(),true);
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public int getDocumentNumber(ProductRef2 documentId)
            throws DatabaseException {
        // Returns the number of description parts of the document, read on the main connection.
        try {
            return DbLibDocument.countDescriptionParts(documentId, getMainConnection(),true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public DatePeriod getDocumentTimestamp(ProductRef2 documentId) throws DatabaseException {
        // Creation time of the receipt, read on the main connection.
        try {
            return DbLibDocument.readReceiptCreation(documentId, getMainConnection(),true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public DataRecord externalRelease(DataRecord recDoc, DataRecord r1) throws DatabaseException {
        // Applies the remote-stock flag to the document and releases it through the stock
        // controller as EXTERNALRELEASE, passing r1 through.
        DataRecord result;
        try {
            initStockController(config);                        
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();              
            result = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(recDoc, stockController.getRemoteStock());
            result = stockController.releaseDocument(result, r1,pl.com.galnolix.pos72db.DocumentFormulaType.EXTERNALRELEASE,
                    getStation(),
                    getDefaultRet(),allowedSuspended);            
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public DataRecord receiptExternalRelease(DataRecord recDoc) throws DatabaseException {
        // Same as externalRelease with no second document and the RECEIPTEXTERNALRELEASE formula.
        DataRecord result;
        try {
            initStockController(config);            
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();              
            result = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(recDoc, stockController.getRemoteStock());
            result = stockController.releaseDocument(result,null,pl.com.galnolix.pos72db.DocumentFormulaType.RECEIPTEXTERNALRELEASE,
                    getStation(),
                    getDefaultRet(),allowedSuspended);                            
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public DataRecord acceptUsedPackaging(DataRecord doc) throws DatabaseException {
        // Unlike the release methods it does not call initStockController first, so
        // stockController must already exist; the same holds for cancelDocument, domesticRelease
        // and reopenDocument.
        DataRecord result = null;
    	boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();
    	doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(doc, stockController.getRemoteStock());
        result = stockController.confirmDocument(doc,getStation(),getDefaultRet(),allowedSuspended);
        return result;
    }

    @Override
    public DataRecord cancelDocument(DataRecord doc) throws DatabaseException {
        // Applies the remote-stock flag and lets the stock controller cancel the document for this
        // station.
        DataRecord result = null;
    	boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();
    	doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(doc, stockController.getRemoteStock());
        result = stockController.cancelDocument(doc,getStation(),getDefaultRet(),allowedSuspended);
        return result;
    }    

    @Override
    public DataRecord domesticRelease(DataRecord doc) throws DatabaseException {
        // Applies the remote-stock flag and lets the stock controller close the document.
        DataRecord result = null;
    	boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();
        doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(doc, stockController.getRemoteStock());
        result = stockController.closeDocument(doc,getStation(),getDefaultRet(),allowedSuspended);
        return result;        
    }

    @Override
    public DataRecord reopenDocument(DataRecord doc) throws DatabaseException {
        // Applies the remote-stock flag and lets the stock controller reopen the document.
        DataRecord result = null;
    	boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();
        doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(doc, stockController.getRemoteStock());
        result = stockController.reopenDocument(doc,getStation(),getDefaultRet(),allowedSuspended);
        return result;
    }

    @Override
    public DataRecord saveDocumentWithDate(DataRecord doc) throws DatabaseException {
    	
    	// Logs the DateTime field at SEVERE before and after withRemoteStockChange, so any change
    	// by that call shows in the log. Then it processes the receipt on the main connection with
    	// posNumber and posRecordNumber. Every Throwable becomes DatabaseException.
    	DataRecord result = null;
    	try {
    		DatePeriod r1 = null;
    		if (doc.hasField("DateTime")) {
    			if (doc.getValue("DateTime") == null) {
    				getLogger().log(Level.SEVERE,"DateTime1 jest null lub nie istnieje");
    			} else {
    				r1 = DateUtils.fromDate(doc.getDate("DateTime"));
    				getLogger().log(Level.SEVERE,"DateTime1 = " + r1.format("dd.MM.yyyy HH:mm:ss"));
    			}
    		} else {
    			getLogger().log(Level.SEVERE,"DateTime1 jest null lub nie istnieje");
        	}
    		
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();
            doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(doc, stockController.getRemoteStock());
            
            
            if (doc.hasField("DateTime")) {
    			if (doc.getValue("DateTime") == null) {
    				getLogger().log(Level.SEVERE,"DateTime2 jest null lub nie istnieje");
    			} else {
    				r1 = DateUtils.fromDate(doc.getDate("DateTime"));
    				getLogger().log(Level.SEVERE,"DateTime2 = " + r1.format("dd.MM.yyyy HH:mm:ss"));
    			}
    		} else {
    			getLogger().log(Level.SEVERE,"DateTime2 jest null lub nie istnieje");
        	}
            
            result = pl.com.galnolix.pos72db.DbLibDocument.processReceipt(doc, getMainConnection(), getStationName(),
                						getStation(), getDefaultRet(),new ReceiptSaveCallback(this),true, true, true,allowedSuspended, Integer.valueOf(getPosNumber()),posRecordNumber, this.getLogger());

    	} catch (Throwable t) {
            throw new DatabaseException(t.getMessage(), t);
        }
        return result;
    }

    @Override
    public String getConfigValue(ProductRef2 name, String code, String def) throws ConfigAccessException {
        return db.lookupValue(name, code,def);
    }

/*
 * Every read goes through getMainConnection(). Writes and deletes go to the local database when
 * isLocalSyncMode() is true, and are refused with DatabaseException while OperatorShiftDb.getShiftFlag()
 * is set. After a write or delete returns, listeners get the returned record through
 * dispatchToListeners with its DataType.
 */

    @Override
    public String readStringWithRetry(DataRequest type, DatePeriod period, int startNumber, int endNumber) throws DatabaseException {
        // Formats the document number pattern for the formula that matches type; any type not
        // listed keeps NON_CANCEL_RECEIPT.
        pl.com.galnolix.pos72db.DocumentFormulaType formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.NON_CANCEL_RECEIPT;
        switch (type) {
            case INVOICE_FOR_CUSTUMER:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.INVOICEFORRECEIPT;
                break;
            case RECEIPT_REFUND:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.RECEIPTREFUND;
                break;
            case PAY_IN:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.PAY_IN;
                break;
            case PAY_OUT:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.PAY_OUT;
                break;
            case FORMULA:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.FORMULA;
                break;
            case FORMULA_CORRECTION:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.FORMULA_CORRECTION;
                break;
            case RECEIPT_REFUND_INVOICE:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.RECEIPTREFUNDINVOICE;
                break;
            case DOMESTIC_RELEASE:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.DOMESTIC_RELEASE;
                break;
            case WYDANIE_PREZENTU:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.WYDANIE_PREZENTU;
                break;
            case PRZYJECIE_ZUZYTYCH_OPAKOWAN:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN;
                break;
            case STAN_STACJI:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.STAN_STACJI;
                break;
            case Faktura_Fiskalna:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.Faktura_Fiskalna;
                break;
            case Faktura_Fiskalna_Korekta:
                formulaType = pl.com.galnolix.pos72db.DocumentFormulaType.Faktura_Fiskalna_Korekta;
                break;
        }
        String pattern = "";
        try {
            pattern = pl.com.galnolix.pos72db.DbLibDocument.readFormula(getMainConnection(), formulaType, true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        String ret = "";
        // An empty pattern yields an empty string. Otherwise the formatter gets startNumber as
        // both number and start number, the current time, the POS number, endNumber and, when
        // known, posRecordNumber as id.
        if (pattern.length() != 0) {
            FormatSettings options = TextFormatter.createOptions();
            options.setNumber(startNumber);
            options.setStartNumber(startNumber);
            options.setDate(DateUtils.now());
            options.setPosNumber(Integer.valueOf(getPosNumber()));
            options.setEndNumber(endNumber);
            if (posRecordNumber != null) {
                options.setId(posRecordNumber.intValue());
            }
            ret = TextFormatter.format(pattern, options);
        }
        return ret;
    }

    // Returns the last message
    // ************************************************************************
    @Override
    public String getLocation() {
        // Returns posCode as given at construction or last accepted by selectPos.
        return posCode;
    }

    // Returns the position number
    // ************************************************************************
    @Override
    public int getPosNumber() {
        return posNumber;
    }

    // Always returns false.
    // ************************************************************************
    @Override
    public boolean isReadOnly() {
        return false;
    }

    // Always returns false.
    // ************************************************************************
    @Override
    public boolean acceptsType(DataType type) {
        return false;
    }

    // Always returns true.
    // ************************************************************************
    @Override
    public boolean isAvailable() {
        return true;
    }

    // Returns the controller's access level
    //*************************************************************************
    @Override
    public AccessLevel getAccessLevel() {
        // Delegates to the stock controller, so it needs initStockController to have run.
        return stockController.getAccessLevel();
    }

    // Always returns true.
    // ************************************************************************
    @Override
    public boolean isStockEnabled() {
        return true;
    }

    // Returns true when working on the local database.
    // ************************************************************************
    @Override
    public boolean isConnected() {
        // Reports only whether local-sync mode is on; no connection is checked.
        if (isLocalSyncMode()) {
            return true;
        }
        return false;
    }

    // ************************************************************************
    //                          Operator handling
    // ************************************************************************

    /**
     * Deletes an operator and notifies listeners.
     */
    @Override
    public DataRecord deleteOperatorById(ProductRef2 operator) throws DatabaseException, ConfigException {
        // The record returned by PosPremiumOperatorDb goes to OPERATOR listeners; the local branch
        // uses the remote sync session.
        DataRecord record;
        if (isLocalSyncMode()) {
            if (OperatorShiftDb.getShiftFlag()) {
                throw new DatabaseException("Nie można usunąć operatora gdy praca w trybie offline");
            } else {
                record = PosPremiumOperatorDb.deactivateAndReadOperator(getLocalDb().openSession(), operator);
                dispatchToListeners(RecordUtils.toCursor(record), DataType.OPERATOR, false);
            }
        } else {
            record = PosPremiumOperatorDb.deactivateAndReadOperator(getMainConnection(), operator);
            dispatchToListeners(RecordUtils.toCursor(record), DataType.OPERATOR, false);
        }
        return record;
    }

    /**
     * Reads an operator from database and returns
     * resulting record.
     */
    @Override
    public DataRecord readPrepaidUser(ProductRef2 operator) throws DatabaseException {
        DataRecord ret;
        // Reads one operator from the main database.
        ret = PosPremiumOperatorDb.readOperator(getMainConnection(), operator, true);
        return ret;
    }

    /**
     * Returns all operators from database.
     */
    @Override
    public RecordCursor loadOperators() throws DatabaseException {
        RecordCursor gdc = null;
        // Passes isEnabled(), always true, as the list flag.
        gdc = PosPremiumOperatorDb.readOperatorsList(getMainConnection(), isEnabled(), true);
        return gdc;
    }

    /**
     * Returns operators for the given period.
     */
    RecordCursor loadOperatorsFiltered(DatePeriod sinceDate) throws DatabaseException {
        RecordCursor gdc = null;
        // Operators changed since sinceDate, read with the false flag.
        gdc = PosPremiumOperatorDb.readOperatorsSince(getMainConnection(), false, sinceDate);
        return gdc;
    }

    // Saves an operator.
    // ************************************************************************
    @Override
    public DataRecord writeOperator(DataRecord sourceRec) throws DatabaseException, ConfigException {
        // A ConnectionException becomes ConfigException and a DbException DatabaseException; the
        // saved operator is dispatched before being returned.
        DataRecord gr = null;
        if (isLocalSyncMode()) {
            if (OperatorShiftDb.getShiftFlag()) {
                throw new DatabaseException("Nie można zapisać operatora gdy praca w trybie offline");
            } else {
                try {
                    gr = PosPremiumOperatorDb.writeOperator(getLocalDb().openSession(), sourceRec, getStationName(), pl.com.galnolix.pos72db.CurrencyWriteMode.NORMAL, false, true);
                    dispatchToListeners(RecordUtils.toCursor(gr), DataType.OPERATOR, false);
                } catch (DbException e) {
                    throw new DatabaseException(e.getMessage(), e);
                } catch (ConnectionException e) {
                    throw new ConfigException(e.getMessage(), e);
                }
            }
        } else {
            try {
                gr = PosPremiumOperatorDb.writeOperator(getMainConnection(), sourceRec, getStationName(), pl.com.galnolix.pos72db.CurrencyWriteMode.NORMAL, false, true);
                dispatchToListeners(RecordUtils.toCursor(gr), DataType.OPERATOR, false);
            } catch (DbException e) {
                throw new DatabaseException(e.getMessage(), e);
            } catch (ConnectionException e) {
                throw new ConfigException(e.getMessage(), e);
            }
        }
        return gr;
    }

    // ************************************************************************
    //                          Payment form handling
    // ************************************************************************

    @Override
    public DataRecord deletePaymentFormById(ProductRef2 paymentForm) throws DatabaseException {
        // Dispatch runs inside the try, so it happens only after a successful deactivation on the
        // chosen session.
        DataRecord record = null;
        try {
            if (isLocalSyncMode()) {
                if (OperatorShiftDb.getShiftFlag()) {
                    throw new DatabaseException("Nie można usunąć formy płatności gdy praca w trybie offline");
                } else {
                    record = pl.com.galnolix.pos72db.PaymentFormDao.deactivatePaymentForm(PremiumRegistry.getDialect(), paymentForm, getLocalDb().openSession(), true);
                }
            } else {
                record = pl.com.galnolix.pos72db.PaymentFormDao.deactivatePaymentForm(PremiumRegistry.getDialect(), paymentForm, getMainConnection(), true);
            }
            dispatchToListeners(RecordUtils.toCursor(record), DataType.PAYMENT_FORM, false);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return record;
    }

    @Override
    public DataRecord readPaymentForm(ProductRef2 paymentForm) throws DatabaseException {
        DataRecord record = null;
        try {
            // Reads one payment form on the main connection with the dialect.
            record = pl.com.galnolix.pos72db.PaymentFormDao.readPaymentFormById(PremiumRegistry.getDialect(), paymentForm, getMainConnection());
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return record;
    }

    @Override
    public DataRecord findPaymentForm(String externalId) throws DatabaseException {
        DataRecord record = null;
        try {
            // Looks a payment form up by its external id.
            record = pl.com.galnolix.pos72db.PaymentFormDao.readPaymentFormByExtId(PremiumRegistry.getDialect(), externalId, getMainConnection());
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return record;
    }

    public RecordCursor loadPaymentForms() throws DatabaseException {
        RecordCursor rc = null;
        try {
            // Full payment form list, also used by closeShiftWithDocument to find the cash form.
            rc = pl.com.galnolix.pos72db.PaymentFormDao.readAllPaymentForms(PremiumRegistry.getDialect(), getMainConnection(), true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return rc;
    }

    @Override
    public DataRecord writePaymentForm(DataRecord rec) throws DatabaseException {
        // The saved record is dispatched as PAYMENT_FORM after the try, so a failed save
        // dispatches nothing.
        DataRecord ret = null;
        try {
            if (isLocalSyncMode()) {
                if (OperatorShiftDb.getShiftFlag()) {
                    throw new DatabaseException("Nie można zapisać formy płatności gdy praca w trybie offline");
                } else {
                    ret = pl.com.galnolix.pos72db.PaymentFormDao.writePaymentForm(PremiumRegistry.getDialect(), rec, getLocalDb().openSession(), getStationName(), getPrintMode(), false, true);
                }
            } else {
                ret = pl.com.galnolix.pos72db.PaymentFormDao.writePaymentForm(PremiumRegistry.getDialect(), rec, getMainConnection(), getStationName(), getPrintMode(), false, true);
            }
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        dispatchToListeners(RecordUtils.toCursor(ret), DataType.PAYMENT_FORM, false);
        return ret;
    }

    // ************************************************************************
    //                          Product group handling
    // ************************************************************************

    // Deletes a product
    // ************************************************************************
    @Override
    public DataRecord productDeleteById(ProductRef2 ref) throws DatabaseException, ConfigException {
        // A DbException becomes DatabaseException and a ConnectionException ConfigException; the
        // deleted record goes to PRODUCT listeners.
        DataRecord record = null;
        try {
            if (isLocalSyncMode()) {
                if (OperatorShiftDb.getShiftFlag()) {
                    throw new DatabaseException("Nie można usunąć produktu gdy praca w trybie offline");
                } else {
                    record = ProductDbAccess.deleteProduct(ref, getLocalDb().openSession());
                }
            } else {
                record = ProductDbAccess.deleteProduct(ref, getMainConnection());
            }
            dispatchToListeners(RecordUtils.toCursor(record), DataType.PRODUCT, false);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new ConfigException(e.getMessage(), e);
        }
        return record;
    }

    // Deletes a product group
    // ************************************************************************
    @Override
    public DataRecord productGroupDeleteById(ProductRef2 ref) throws DatabaseException, ConfigException {
        // Refused while the shift flag is set in local-sync mode; the deleted group goes to
        // PRODUCT_GROUP listeners.
        DataRecord record = null;
        try {
            if (isLocalSyncMode()) {
                if (OperatorShiftDb.getShiftFlag()) {
                    throw new DatabaseException("Nie można usunąć grupy produktu gdy praca w trybie offline");
                } else {
                    try {
                        record = pl.com.galnolix.pos72db.ProductGroupDao.deleteProductGroup(ref, getLocalDb().openSession(), true);
                    } catch (ConnectionException e) {
                        throw new ConfigException(e.getMessage(), e);
                    }
                }
            } else {
                try {
                    record = pl.com.galnolix.pos72db.ProductGroupDao.deleteProductGroup(ref, getMainConnection(), true);
                } catch (ConnectionException e) {
                    throw new ConfigException(e.getMessage(), e);
                }
            }
            dispatchToListeners(RecordUtils.toCursor(record), DataType.PRODUCT_GROUP, false);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return record;
    }

    // Reads a single product group from database
    // ************************************************************************
    @Override
    public DataRecord loadProductGroup(ProductRef2 seqID) throws DatabaseException {
        // Reads one product group on the main connection.
        DataRecord received = null;
        try {
            received = pl.com.galnolix.pos72db.ProductGroupDao.readProductGroup(PremiumRegistry.getDialect(), seqID, getMainConnection(), true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return received;
    }

    // Reads all product groups from database
    // ************************************************************************
    @Override
    public RecordCursor loadProductGroups() throws DatabaseException {
        // Group list through readProductGroups; readAll below uses readAllProductGroups instead.
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.ProductGroupDao.readProductGroups(PremiumRegistry.getDialect(), getMainConnection(), true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    // Reads all product groups from database
    // ************************************************************************
    @Override
    public RecordCursor readAll() throws DatabaseException {
        // Product groups through readAllProductGroups, without the flag that loadProductGroups
        // passes.
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.ProductGroupDao.readAllProductGroups(PremiumRegistry.getDialect(), getMainConnection());
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    /**
     * Loads product groups for the given period.
     */
    RecordCursor loadProductGroupsFiltered(DatePeriod sinceDate) throws DatabaseException {
        // Product groups changed since sinceDate.
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.ProductGroupDao.readProductGroupsSince(PremiumRegistry.getDialect(), getMainConnection(), false, sinceDate);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    // Saves the product group
    // ************************************************************************
    @Override
    public DataRecord productGroupWrite(DataRecord rec) throws DatabaseException, ConfigException {
        // Saves on the chosen session, then dispatches the returned group.
        DataRecord received = null;
        if (isLocalSyncMode()) {
            if (OperatorShiftDb.getShiftFlag()) {
                throw new DatabaseException("Nie można zapisać grupy produktu gdy praca w trybie offline");
            } else {
                try {
                    received = pl.com.galnolix.pos72db.ProductGroupDao.writeProductGroup(rec, getLocalDb().openSession(), true, getPrintMode(), true);
                } catch (DbException e) {
                    throw new DatabaseException(e.getMessage(), e);
                } catch (ConnectionException e) {
                    throw new ConfigException(e.getMessage(), e);
                }
            }
        } else {
            try {
                received = pl.com.galnolix.pos72db.ProductGroupDao.writeProductGroup(rec, getMainConnection(), true, getPrintMode(), true);
            } catch (DbException e) {
                throw new DatabaseException(e.getMessage(), e);
            } catch (ConnectionException e) {
                throw new ConfigException(e.getMessage(), e);
            }
        }
        dispatchToListeners(RecordUtils.toCursor(received), DataType.PRODUCT_GROUP, false);
        return received;
    }

    // Marks the given product groups as displayed and all others as not
    // displayed, saves the changed ones and notifies listeners.
    // ************************************************************************
    @Override
    public DataRecord setDisplayedProductGroups(Set<ProductRef2> displayed) throws DatabaseException {
        // Always returns null; callers see the result through the PRODUCT_GROUP records dispatched
        // after the commit.
        DataRecord record = null;
        DbConnection3 writeCon = null;
        try {
            // Transform the set of product refs into a set of ids
            Set<Integer> filter = new HashSet<Integer>();
            IdentifierFactory factory = IdentifierFactories.create();
            for (ProductRef2 current : displayed) {
                filter.add(factory.toId(current));
            }
            // Reads product groups from database, adding the ones
            // that are requested but not yet read.
            writeCon = getMainConnection();
            HashMap<Integer, pl.com.galnolix.pos72db.ProductGroupRecord> groups = pl.com.galnolix.pos72db.ProductGroupRecord.readAll(writeCon);
            for (Integer seq : filter) {
                // A requested group missing from readAll is read on its own. With displayed {1, 5}
                // and stored groups {1, 2}, group 5 is read individually, 2 is set to 0, 5 to 1,
                // and 1 only when it is not already 1.
                if (!groups.containsKey(seq)) {
                    groups.put(seq, pl.com.galnolix.pos72db.ProductGroupRecord.read(writeCon, seq.intValue(), false));
                }
            }
            List<pl.com.galnolix.pos72db.ProductGroupRecord> changed = new ArrayList<pl.com.galnolix.pos72db.ProductGroupRecord>();
            for (Map.Entry<Integer, pl.com.galnolix.pos72db.ProductGroupRecord> entry : groups.entrySet()) {
                if (!filter.contains(entry.getKey())) {
                    pl.com.galnolix.pos72db.ProductGroupRecord group = entry.getValue();
                    group.setDisplayed(0);
                    changed.add(group);
                }
            }
            for (Integer i : filter) {
                pl.com.galnolix.pos72db.ProductGroupRecord group = groups.get(i);
                if (group.getDisplayed() == null || group.getDisplayed().intValue() != 1) {
                    group.setDisplayed(1);
                    changed.add(group);
                }
            }
            try {
                // Saves the changed groups and notifies listeners
                writeCon.beginTransaction();
                for (pl.com.galnolix.pos72db.ProductGroupRecord group : changed) {
                    group.save(true, false, writeCon, false);
                }
                writeCon.commit();
                for (pl.com.galnolix.pos72db.ProductGroupRecord group : changed) {
                    // Each changed group is read back, so listeners see the stored values rather
                    // than the in-memory ones.
                    DataRecord rec = pl.com.galnolix.pos72db.ProductGroupDao.readProductGroup(factory, factory.createIntIdentifier(group.getId().intValue()), writeCon, false);
                    dispatchToListeners(RecordUtils.toCursor(rec), DataType.PRODUCT_GROUP, false);
                }
            } catch (Exception e) {
                writeCon.rollback();
                throw new DatabaseException(e.getMessage(), e);
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (writeCon != null) {
                writeCon.release();
            }
        }
        return record;
    }

    // Loads print items
    // ************************************************************************
    public RecordCursor loadPrintItems() throws DatabaseException {
        // Print items read with the dialect from PremiumRegistry.
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.PrintItemDao.readAll(PremiumRegistry.getDialect(), getMainConnection());
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    // Loads filtered print items.
    // ************************************************************************
    public RecordCursor loadFilteredItems(DatePeriod since, boolean labels, ItemKind kind) throws DatabaseException {
        // Filtered items read through ShiftParams.readFiltered with since, kind and labels.
        RecordCursor cur = null;
        cur = ShiftParams.readFiltered(
                getMainConnection(), since, kind, labels, true);
        return cur;
    }

    // Receives filtered set of print items.
    // ************************************************************************
    RecordCursor loadFilteredDocuments(DatePeriod since) throws DatabaseException {
        // Print items changed since since.
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.PrintItemDao.readSince(PremiumRegistry.getDialect(), getMainConnection(), false, since);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    // ************************************************************************
    //                        Price tag handling
    // ************************************************************************
    // Gets price from product reference.
    // ************************************************************************
    @Override
    public DataRecord readRecord(ProductRef2 ref) throws DatabaseException, DataAccessException {
        // With the station option on, the stock cache is created on first use and reloaded on
        // every later call before the price is read.
        if (isStationOptionEnabled()) {
            if (helper == null) {
                helper = StockCache.create(getMainConnection(), getSettings(), true);
            } else {
                StockCache.reload(getMainConnection(), helper, getSettings(), true);
            }
        }
        // isStationOptionEnabled() is checked again here; helper is passed only when it returns true,
        // otherwise null.
        DataRecord rec = stockController.getPrice(ref, (isStationOptionEnabled() ? helper : null), discountWhilePromotion, isStockOptionEnabled());
        return rec;
    }

    // ************************************************************************
    //                      Warehouse item handling
    // ************************************************************************

    // Loads a list of products
    // ************************************************************************
    @Override
    public RecordCursor query(List<ProductRef2> list) throws DatabaseException {
        // Reads default barcodes for the listed products on the main connection.
        RecordCursor rc = ProductDbAccess.readDefaultBarcodes(PremiumRegistry.getDialect(),
                list, getMainConnection(), true);
        return rc;
    }

    // Loads warehouse items
    // ************************************************************************
    public RecordCursor loadWarehouseItems() throws DatabaseException {
        // A failure to build the stock controller is printed and replaced by a generic message,
        // and the original exception is not attached.
        try {
            initStockController(this.config);
        } catch (DatabaseException e) {
            e.printStackTrace();
            throw new DatabaseException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. Spróbuj wyłączyć obsługę magazynów.");
        }
        try {
            // The stock cache is created or reloaded before the products are read, and passed to
            // the DAO only with the station option on.
            if (isStationOptionEnabled()) {
                if (helper == null) {
                    helper = StockCache.create(getMainConnection(), getSettings(), true);
                } else {
                    StockCache.reload(getMainConnection(), helper, getSettings(), true);
                }
            }
            // Loads product list
            RecordCursor products = ProductDbAccess.readProductsWithDetails(
                    PremiumRegistry.getDialect(), getMainConnection(), this.storeId, true,
                    (isStationOptionEnabled() ? helper : null), discountWhilePromotion, isStockOptionEnabled(), isLotStoreCountEnabled());
            return products;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    // Loads warehouse items for the given period.
    // ************************************************************************
    RecordCursor loadWarehouseItemsFiltered(DatePeriod sinceDate) throws DatabaseException {
        try {
            initStockController(config);
        } catch (DatabaseException e1) {
            e1.printStackTrace();
            throw new DatabaseException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. Spróbuj wyłączyć obsługę magazynów.");
        }
        // Same cache handling as loadWarehouseItems, outside any try, so cache failures propagate
        // unchanged.
        if (isStationOptionEnabled()) {
            if (helper == null) {
                helper = StockCache.create(getMainConnection(), getSettings(), true);
            } else {
                StockCache.reload(getMainConnection(), helper, getSettings(), true);
            }
        }
        // Unlike loadWarehouseItems, this read also receives the stock controller itself.
        RecordCursor products = ProductDbAccess.readProductsChangedSince(PremiumRegistry.getDialect(),
                getMainConnection(), false, sinceDate, this.storeId, true,
                (isStationOptionEnabled() ? helper : null), discountWhilePromotion, stockController, isStockOptionEnabled(), true, isLotStoreCountEnabled());
        return products;
    }

    // ************************************************************************
    //                         Product handling
    // ************************************************************************

    // Saves the product
    // ************************************************************************
    @Override
    public DataRecord productWrite(DataRecord rec) throws DatabaseException, ConfigException, ReadException {
        // Refused while the shift flag is set in local-sync mode; the saved product is dispatched
        // as PRODUCT.
        DataRecord received = null;
        if (isLocalSyncMode()) {
            if (OperatorShiftDb.getShiftFlag()) {
                throw new DatabaseException("Nie można zapisać produktu gdy praca w trybie offline");
            } else {
                try {
                    received = ProductDbAccess.writeProduct(rec,
                            getLocalDb().openSession(), getStationName(), getPrintMode(), false,
                            PremiumRegistry.getDialect(), true);
                } catch (DbException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            }
        } else {
            try {
                received = ProductDbAccess.writeProduct(rec,
                        getMainConnection(), getStationName(), getPrintMode(), false,
                        PremiumRegistry.getDialect(), true);
            } catch (DbException e) {
                throw new DatabaseException(e.getMessage(), e);
            }
        }
        dispatchToListeners(RecordUtils.toCursor(received),
                DataType.PRODUCT, false);
        return received;
    }

    // Stores the given products as type 17 entries: adds entries for
    // new products and resets the value of entries no longer in the set.
    // ************************************************************************
    @Override
    public void saveBlockedProducts(HashSet<ProductRef2> products)
            throws DatabaseException {
        DbConnection3 writeCon = null;
        try {
            // Transform the product set into a set of ids
            HashSet<Integer> filter = new HashSet<Integer>();
            for (ProductRef2 ref : products) {
                filter.add(IdentifierFactories.create().toId(ref));
            }
            writeCon = getMainConnection();
            HashMap<Integer, pl.com.galnolix.pos72db.ProductFlagRecord> existing =
                    pl.com.galnolix.pos72db.ProductFlagRecord.readByType(writeCon, 17, false);
            // The existing entries are read before the transaction begins; every insert and update
            // after this point commits together.
            writeCon.beginTransaction();
            HashSet<Integer> remove = new HashSet<Integer>();
            // Example: products {2, 4} and stored entries {4, 7}. 4 is dropped from filter and
            // left untouched, 7 goes into remove and gets value 1, and 2 gets a new entry with
            // value 0. Removing from filter inside this loop is allowed because the loop walks
            // existing, not filter.
            for (Map.Entry<Integer, pl.com.galnolix.pos72db.ProductFlagRecord> entry : existing.entrySet()) {
                if (filter.contains(entry.getKey())) {
                    // Entry exists in the set and in the database,
                    // so nothing has to be created for it.
                    filter.remove(entry.getKey());
                } else {
                    remove.add(entry.getKey());
                }
            }
            // Here we create missing records.
            for (Integer seq : filter) {
                pl.com.galnolix.pos72db.ProductFlagRecord item = new pl.com.galnolix.pos72db.ProductFlagRecord();
                item.setId(seq);
                item.setType(17);
                item.setValue(0);
                item.setDescription("");
                item.save(false, writeCon, false);
                // Every created, re-zeroed or set entry also marks its product as changed.
                pl.com.galnolix.pos72db.ProductChangeMarker.mark(writeCon, seq.intValue(), false);
            }
            // Set the value back to 0 on items which are in the set again.
            for (Integer seq : existing.keySet()) {
                if (!remove.contains(seq) && existing.get(seq).getValue() != 0) {
                    pl.com.galnolix.pos72db.ProductFlagRecord.updateValue(writeCon, seq.intValue(), 17, 0, false);
                    pl.com.galnolix.pos72db.ProductChangeMarker.mark(writeCon, seq.intValue(), false);
                }
            }
            // Reset the value on items which are no longer in the set.
            for (Integer seq : remove) {
                pl.com.galnolix.pos72db.ProductFlagRecord.updateValue(writeCon, seq.intValue(), 17, 1, false);
                pl.com.galnolix.pos72db.ProductChangeMarker.mark(writeCon, seq.intValue(), false);
            }
            writeCon.commit();
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (writeCon != null) {
                writeCon.release();
            }
        }
    }

    @Override
    public HashSet<ProductRef2> loadBlockedProducts() throws DatabaseException {
        DbConnection3 readCon = null;
        try {
            // Builds the result from the type 17 entries on a main session that is released in
            // finally.
            readCon = getMainConnection();
            HashSet<ProductRef2> set = new HashSet<ProductRef2>();
            for (pl.com.galnolix.pos72db.ProductFlagRecord item
                    : pl.com.galnolix.pos72db.ProductFlagRecord.readByType(readCon, 17, false).values()) {
                // Only stored type 17 entries with value 0 are returned, that is the entries
                // that saveBlockedProducts set to 0.
                if (item.getValue() == 0) {
                    set.add(IdentifierFactories.create().createIntIdentifier(item.getId().intValue()));
                }
            }
            return set;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (readCon != null) {
                readCon.release();
            }
        }
    }

    @Override
    public HashSet<ProductRef2> readGroupPrintLabels() throws DatabaseException {
        // Returns the ids of every product group, whatever their flags.
        DbConnection3 readCon = null;
        try {
            readCon = getMainConnection();
            HashSet<ProductRef2> set = new HashSet<ProductRef2>();
            for (Integer key : pl.com.galnolix.pos72db.ProductGroupRecord.readAll(readCon).keySet()) {
                set.add(IdentifierFactories.create().createIntIdentifier(key.intValue()));
            }
            return set;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (readCon != null) {
                readCon.release();
            }
        }
    }

    // Checks product availability
    // ************************************************************************
    @Override
    public boolean checkAvailability(ProductRef2 ref, Amount quantity, boolean count) throws DatabaseException {
        // Delegates to the stock controller; quantity and count are passed unchanged.
        return stockController.checkAvailability(ref, quantity, count);
    }

    @Override
    public Amount getAvailability(ProductRef2 ref) throws DatabaseException {
        // Available amount for the product from the stock controller.
        return stockController.getAvailability(ref);
    }

    // Reads stock items
    // ************************************************************************
    @Override
    public RecordCursor readAllProducts() throws DatabaseException {
        // Stock items with the first flag true; loadStockItemsAll passes false.
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.StockItemDao.readItems(getMainConnection(), true, isEnabled(),
                    true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    @Override
    public RecordCursor loadStockItemsAll() throws DatabaseException {
        RecordCursor records = null;
        try {
            records = pl.com.galnolix.pos72db.StockItemDao.readItems(getMainConnection(), false, isEnabled(),
                    true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return records;
    }

    // **************************************************************
    // Finds products matching the given text.
    @Override
    public ProductRef2[] findProducts(String value, boolean all) throws DatabaseException {
        // The DbException is rewrapped without its cause here, unlike most methods.
        ProductRef2[] references = null;
        try {
            references = ProductDbAccess.findProducts(value, getMainConnection(), getSettings(), all, true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage());
        }
        return references;
    }

    // Finds products matching the two given texts.
    @Override
    public ProductRef2[] findProductsByRange(String group, String family, boolean all, boolean use) throws DatabaseException {
        // Passes group, family and both flags to ProductDbAccess; the cause is again dropped on
        // failure.
        ProductRef2[] references = null;
        try {
            references = ProductDbAccess.findProductsByRange(group, family, all, getMainConnection(), getSettings(), use, true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage());
        }
        return references;
    }


	/**
	 * Synchronized pair around the closed flag, which close() sets before closing the connections.
	 */
	synchronized boolean isPaused() {
		return closed ;
	}

	synchronized void setPaused(boolean value) {
		this.closed = value;
	}

	@Override
	public ProductRef2[] getProductsByArticleId(Integer articleId) throws DatabaseException {
		// A DbException is logged at SEVERE and an empty array returned, so callers cannot tell a
		// failure from no match.
		try {
			return ProductDbAccess.findProductsByArticleId(articleId, getMainConnection(), getSettings());
		} catch (DbException e) {
			getLogger().log(Level.SEVERE, "Błąd odczytu produktów po id artykułu "+e.getMessage(), e);
			return new ProductRef2[0];
		}
	}

	@Override
	public DataRecord[] getProductDetails(ProductRef2[] ids) throws DatabaseException {
		// odświeżenie stanów magazynowych przed odczytem produktów
		if (isStationOptionEnabled()){
			// Uses StockCache.load on first use here, where readRecord uses create; later calls
			// reload.
			if (helper == null)
				helper = StockCache.load(getMainConnection(), getSettings(), true);
			else
				StockCache.reload(getMainConnection(), helper, getSettings(), true);
		}
		try {
			DbConnection3 conn = getMainConnection();
			// The cache goes to the DAO only when isPromotionDiscountDisabled() is true; with the
			// station option off, helper may still be null and is passed as such.
			return ProductDbAccess.readProductsByIds(ids, conn, isPromotionDiscountDisabled() ? helper : null, discountWhilePromotion, isStockOptionEnabled(), PosApplication.getAppConfig().getProductReadMode(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public ArrayList<DataRecord> readProductsWithFlags(ProductRef2[] ids, boolean showFlags, boolean showSizes) throws DatabaseException {
		// Same cache handling as getProductDetails, followed by a batched read for storeId with
		// the flag and size options.
		if (isStationOptionEnabled()){
			if (helper == null)
				helper = StockCache.load(getMainConnection(), getSettings(), true);
			else
				StockCache.reload(getMainConnection(), helper, getSettings(), true);
		}
		DbConnection3 conn = getMainConnection();
		try {
			return ProductDbAccess.readProductsInBatches(ids, storeId, getSettings(), conn, isPromotionDiscountDisabled() ? helper : null, discountWhilePromotion, isStockOptionEnabled(), showFlags, showSizes, true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public DataRecord readReceiptProductByIdAndTime(ProductRef2 id, DatePeriod date) throws DatabaseException {
		// Same cache handling, then the product is read as it was at date.
		if (isStationOptionEnabled()){
			if (helper == null)
				helper = StockCache.load(getMainConnection(), getSettings(), true);
			else
				StockCache.reload(getMainConnection(), helper, getSettings(), true);
		}
		DbConnection3 aPort = getMainConnection();
		try {
			StockCache aHelper = isPromotionDiscountDisabled() ? helper : null;
			return ProductDbAccess.readProductFull(id, aPort, aHelper, date, discountWhilePromotion, isStockOptionEnabled(), PosApplication.getAppConfig().getProductReadMode(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public void logOperation(ControlledOperation operation, ProductRef2 user, String parameters) throws DatabaseException, ConfigException {
		// Builds the operation text from the user's int value and the parameters joined by a
		// semicolon: user 12 with parameters A=1 gives 12;A=1, no user with A=1 gives ;A=1, and
		// user 12 without parameters gives 12. If the user's int cannot be read, op stays empty
		// and the id is 0.
		String op = "";
		int i = 0;
		try {
			if (user != null){
				i = getSettings().getIntValue(user);
				op += Integer.toString(i);
			}
		} catch (Throwable e1) {
		}
		if (parameters != null && parameters.length() > 0){
			op += ";" + parameters;
		}
		// Registered on the main connection with the local-sync flag.
		DrawerCommands.register(getMainConnection(), operation, getStation(), i, op, getStationName(), isLocalSyncMode(), true);
	}

	@Override
	public void synchronize() throws DatabaseException, ConfigException {
		// Logs an OpenDrawer operation for the alternative ret with empty parameters.
		logOperation(ControlledOperation.OpenDrawer, getAltRet(), "");
	}

	@Override
	public int nextDocumentNumber() throws DatabaseException {
		// Next document number for this station from DocumentRegistry.
		try {
			return DocumentRegistry.nextNumber(getStationName(), getStation(), getDefaultRet(), getAltRet(), getMainConnection());
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public void saveFiscalReport(DataRecord record) throws DatabaseException, ConfigException {
		// A DbException becomes ConfigException here.
		try {
			DbConnection3 conn = getMainConnection();
			FiscalReportDao.saveDailyReport(record, getStation(), conn, getStationName(), true, getSettings());
		} catch (DbException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	@Override
	public void setConnectionHolder(ConnectionHolder holder) {
	}

	@Override
	public synchronized void setCacheHolder(CacheHolder cacheHolder) {
		// Synchronized with getCacheHolder so other threads see the holder once set.
		this.cacheHolder = cacheHolder;
	}

	synchronized CacheHolder getCacheHolder() {
		return this.cacheHolder;
	}

	DbConnection getLastState() {
		// Returns the local sync connection, null outside local-sync mode.
		return localSyncDb;
	}

	DbConnection getLocalDb() {
		// Returns the remote sync connection after trying to reconnect it. When this call brought
		// it from disconnected to connected, remoteDbVersion is read again, and a failed read
		// keeps the old value. Returns null outside local-sync mode.
		if (remoteSyncDb != null){
			boolean alreadyConnected = remoteSyncDb.isConnected();
			reconnectIfNecessary(remoteSyncDb);
			// po nawiązaniu połączenia odczytuje wersję bazy
			if (!alreadyConnected && remoteSyncDb.isConnected()){
				try {
					remoteDbVersion = VersionReader.read(remoteSyncDb.openSession(), true);
				} catch (Throwable e) {
				}
			}
		}
		return remoteSyncDb;
	}

	DbConnection getRemoteDb() {
		// Returns the remote freeze connection after a reconnect attempt.
		reconnectIfNecessary(remoteSyncFreezeDb);
		return remoteSyncFreezeDb;
	}

	DbConnection getAltDb() {
		// Returns the remote rebuild connection after a reconnect attempt.
		reconnectIfNecessary(remoteRebuildDb);
		return remoteRebuildDb;
	}

	DbConnection getBackupDb() {
		// Returns mainDb itself, not a session.
		return mainDb;
	}

	@Override
	public synchronized void setDataHolder(DataHolder dataHolder) {
		this.dataHolder = dataHolder;
	}

	synchronized DataHolder getDataHolder() {
		return dataHolder;
	}

	@Override
	public boolean isClockInSync() throws DatabaseException {
		// Sprawdza czy czas lokalnej bazy będzie zgodny z czasem bazy serwera
		// Zwraca prawdę gdy czasy się zgadzają
		
		boolean result = true;
		try {
			if (!isLocalSyncMode()) return result;
			int maxDifferenceMinutes = getMaxTimeDifferenceMinutes();
			DbConnection3 localConnection = null;
			DbConnection3 serverConnection = null;
			// getdate() is SQL Server syntax, and both databases are queried with it.
			String query = "select getdate() as czas";
			ArrayList params = NamedQueryParams.newParams();
			DataRecord localTime = NamedQueryParams.querySingle(getMainConnection(), query, params, (QueryOptions) null, true);
			if (localTime == null || (!localTime.has("czas")) ) throw new Exception("Błąd odczytu czasu bazy lokalnej");
			DatePeriod localServerDate = DateUtils.fromDate(localTime.getValue("czas"));
			DataRecord remoteDateTime = NamedQueryParams.querySingle(getActiveConnection(), query, params, (QueryOptions) null, true);
			if (remoteDateTime == null || (!remoteDateTime.has("czas")) ) throw new Exception("Błąd odczytu czasu bazy zdalnej");
			DatePeriod remoteDate = DateUtils.fromDate(remoteDateTime.getValue("czas"));
			long diff = Math.abs(localServerDate.toDate().getTime() - remoteDate.toDate().getTime());
			// The minutes are widened to long before multiplying, so large settings do not
			// overflow int.
			if (diff > (maxDifferenceMinutes * 60L * 1000L))
				result = false;
		} catch (Throwable e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		return result;
	}

	@Override
	public DatePeriod getServerTime(boolean useMainConnection) throws DatabaseException {
		// Uses the main session when asked, otherwise getActiveConnection, which in local-sync
		// mode is the remote sync session.
		try {
			DbConnection3 con = useMainConnection ? getMainConnection() : getActiveConnection();
			String query = "select getdate() as czas";
			ArrayList params = NamedQueryParams.newParams();
			DataRecord localTime = NamedQueryParams.querySingle(con, query, params, (QueryOptions) null, true);
			if (localTime == null || (!localTime.has("czas")) ) throw new Exception("Błąd odczytu czasu bazy lokalnej");
			DatePeriod localServerDate = DateUtils.fromDate(localTime.getValue("czas"));
			return localServerDate;
		} catch (Throwable e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public void runFirstSynchronization(Callback dialog) throws DatabaseException {
		// In local-sync mode runs an initial SyncTask on its own thread while the dialog blocks,
		// rethrows the task's error, refreshes the application, then starts the continuous sync
		// thread. The outer finally then starts the update thread when it is not running, so
		// startSyncThreads must have created it.
		try {
		if ( isLocalSyncMode() ) {
			try {
				this.initStockController(config);
			} catch (DatabaseException e) {
				e.printStackTrace();
				throw new DatabaseException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. Spróbuj wyłączyć obsługę magazynów.");
			}
			SyncTask task = null;
			try {
				if (dialog != null){
					// The task is assigned before start, so its error field can be read once the
					// dialog returns.
					Thread thread = new Thread(task = SyncTask.createInitial(this, false, dialog, this.getStation()), "Pierwsza synchronizacja danych");
					thread.setPriority(Thread.NORM_PRIORITY - 1);
					thread.start();
					try {
						// Blocks until the dialog closes; the error is checked only after that.
						dialog.showAndWait();
						if (task.error != null){
							throw task.error;
						}
						else{
							try {
								PosApplication.instance.refreshAfterSynchronization();
							} catch (Throwable e) {
								getLogger().log(Level.SEVERE, "[TRunPosPremiumSynchronized.firstSynchronization] "+e.getMessage(), e);
							}
						}
					} catch (InterruptedOperationException e) {
						// An interrupted wait becomes DatabaseException; nothing here stops the
						// task thread.
						throw new DatabaseException("Operacja przerwana");
					}
				}
			} finally{
				// startSyncThreads normally created syncThread already; one is built here only
				// when it did not.
				if (syncThread == null){
					syncThread = new Thread(syncTask = SyncTask.createContinuous(this, refreshInterval, this.getStation()), "Ciągła synchronzacja danych");
				}
				// Runs even when the first synchronization failed, so continuous sync starts in
				// both cases.
				syncThread.start();
			}
		}
		} finally{
			// In local-sync mode startSyncThreads left the update thread unstarted, so it starts
			// here.
			if ( !workerThread.isAlive() )
				workerThread.start();
		}
	}

	@Override
	public void startSyncThreads(CacheMode loadCacheMode, ShiftFilterParams payments){
		// Creates the continuous sync thread, only in local-sync mode, and the update thread, both
		// one below normal priority. The update thread is started here only outside local-sync
		// mode, and a failed stock controller build is printed and ignored.
		if ( isLocalSyncMode() ){
			try {
				this.initStockController(config);
			} catch (DatabaseException e) {
				e.printStackTrace();
			}
			syncThread = new Thread(syncTask = SyncTask.createContinuous(this, refreshInterval, this.getStation()), "Ciągła synchronzacja danych");
			syncThread.setPriority(Thread.NORM_PRIORITY - 1);
		}
		workerThread = new Thread(updateTask = new UpdateTask(this, refreshInterval, payments), "Aktualizacja");
		workerThread.setPriority(Thread.NORM_PRIORITY - 1);
		if ( !isLocalSyncMode() )
			workerThread.start();
	}

	@Override
	public boolean runFullSynchronization(Callback dialog) throws DatabaseException {
		// Returns false at once outside local-sync mode. Otherwise continuous sync is paused, a
		// full SyncTask runs on its own thread while the dialog blocks, its error is rethrown, and
		// continuous sync resumes in finally. Without a dialog it only pauses, resumes and returns
		// true. syncTask must exist.
		if ( isLocalSyncMode() ){
			try {
				this.initStockController(config);
			} catch (DatabaseException e) {
				e.printStackTrace();
				throw new DatabaseException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. Spróbuj wyłączyć obsługę magazynów.");
			}
			try {
				// ciągła synchronizacja wstrzymana na czas pełnej synchronizacji
				syncTask.pause();
				SyncTask task = null;
				if (dialog != null){
					// The full task is built with posId, so the station's POS record must be
					// known.
					Thread thread = new Thread(task = SyncTask.createFull(this, dialog, posId), "Pe\u0147\u0101na synchronizacja danych");
					thread.setPriority(Thread.NORM_PRIORITY - 1);
					thread.start();
					try {
						dialog.showAndWait();
						if (task.error != null){
							throw task.error;
						}
					} catch (InterruptedOperationException e) {
						throw new DatabaseException("Operacja przerwana");
					}
				}
			} finally{
				// Resumes on every path, including the rethrown error and the interruption.
				syncTask.resume();
			}
		}
		else
			return false;
		return true;
	}

	@Override
	public DataRecord deleteUnit(ProductRef2 unitName) throws DatabaseException, ConfigException {
		DbConnection3 connection = null;
		DataRecord record = null;
		if ( isLocalSyncMode() ){
			if (OfflineSession.isOffline())
				throw new DatabaseException("Nie można usunąć jednostki miary gdy praca w trybie offline");
			try {
				record = UnitNameDao.delete(unitName, getLocalDb().openSession(), true);
			} catch (DbException e) {
				throw new DatabaseException(e.getLocalizedMessage(), e);
			} catch (ConnectionException e) {
				throw new DatabaseException(e.getLocalizedMessage(), e);
			}
		}
		else{
			try {
				record = UnitNameDao.delete(unitName, getMainConnection(), true);
			} catch (DbException e) {
				throw new DatabaseException(e.getLocalizedMessage(), e);
			} catch (ConnectionException e) {
				throw new ConfigException(e.getLocalizedMessage(), e);
			}
		}
		dispatchToListeners(RecordUtils.toCursor(record), DataType.UNIT_NAME, false);
		return record;
	}

	@Override
	public DataRecord getUnit(ProductRef2 unitName) throws DatabaseException {
		// Reads one unit name on the main connection.
		try {
			DataRecord record = null;
			record = UnitNameDao.read(unitName, getMainConnection(), getSettings(), true);
			return record;
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Full unit list for the listeners' initial load.
	 */
	public RecordCursor loadUnits() throws DatabaseException {
		try {
			return UnitNameDao.readAll(getMainConnection(), getSettings());
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Unit names changed since date.
	 */
	RecordCursor loadUnitsAt(DatePeriod date) throws DatabaseException {
		try {
			return UnitNameDao.readChanges(getMainConnection(), getSettings(), false, date);
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public DataRecord saveUnit(DataRecord unit) throws DatabaseException, ConfigException {
		DbConnection3 connection = null;
		try {
			DataRecord record = null;
			if ( isLocalSyncMode() ){
				if (OfflineSession.isOffline())
					throw new DatabaseException("Nie można zapisać jednostki miary gdy praca w trybie offline");
				record = UnitNameDao.save(unit, getLocalDb().openSession(), getStationName(), getPrintMode(), false, true);
			}
			else{
				record = UnitNameDao.save(unit, getMainConnection(), getStationName(), getPrintMode(), false, true);
			}
			dispatchToListeners(RecordUtils.toCursor(record), DataType.UNIT_NAME, false);
			return record;
			
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		} catch (ConnectionException e) {
			throw new ConfigException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void updateFiscalPrintInfo(ProductRef2 entite, DataRecord printInfo) throws DatabaseException {
		try {
			DbConnection3 conn = getMainConnection();
			DocumentRegistry.updateFiscalPrintInfo(entite, printInfo, conn, true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public DataRecord deleteVatRate(ProductRef2 vatName) throws DatabaseException, ConfigException {
		// Refused while offline in local-sync mode; the deleted rate goes to VAT_RATE listeners.
		try {
			DbConnection3 connection = null;
			DataRecord record = null;
			if ( isLocalSyncMode() ){
				if (OfflineSession.isOffline())
					throw new DatabaseException("Nie można usunąć stawki vat gdy praca w trybie offline");
				record = VatRateDao.delete(vatName, getLocalDb().openSession());
			}
			else{
				record = VatRateDao.delete(vatName, getMainConnection());
			}
			dispatchToListeners(RecordUtils.toCursor(record), DataType.VAT_RATE, false);
			return record;
			
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public DataRecord getVatRate(ProductRef2 vatName) throws DatabaseException {
		try {
			DataRecord record = null;
			record = VatRateDao.read(vatName, getMainConnection(), getSettings(), true);
			return record;
			
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public DataRecord getVatRateByExternalId(String externalId) throws DatabaseException {
		try {
			DataRecord record = null;
			record = VatRateDao.readByExternalId(externalId, getMainConnection(), getSettings(), true);
			return record;
			
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Full VAT rate list for the listeners' initial load.
	 */
	public RecordCursor loadVatRates() throws DatabaseException {
		try {
			return VatRateDao.readAll(getMainConnection(), getSettings());
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * VAT rates changed since date.
	 */
	RecordCursor loadVatRatesAt(DatePeriod date) throws DatabaseException {
		try {
			return VatRateDao.readChanges(getMainConnection(), getSettings(), false, date);
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public DataRecord writeVatRate(DataRecord vatName) throws DatabaseException, ConfigException {
		DbConnection3 connection = null;
		try {
			DataRecord record = null;
			if ( isLocalSyncMode() ){
				if (OfflineSession.isOffline())
					throw new DatabaseException("Nie można zapisać stawki vat gdy praca w trybie offline");
				record = VatRateDao.save(vatName, getLocalDb().openSession(), getStationName(), getPrintMode(), false, true);
			}
			else{
				record = VatRateDao.save(vatName, getMainConnection(), getStationName(), getPrintMode(), false, true);
			}
			dispatchToListeners(RecordUtils.toCursor(record), DataType.VAT_RATE, false);
			return record;
			
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public boolean setConfigValue(ProductRef2 dk, String user, String password, String shiftId) throws ConfigAccessException {
		// Reads PasswordCaseSensitive from the _pcm options: any non-zero integer makes the check
		// case-sensitive, while a missing or empty value, or any read error, leaves it
		// case-insensitive. A stored 1 gives true, and a stored abc fails parseInt and is ignored.
		// The check itself is done by OperatorShiftDb.checkShiftLookup.
		boolean sensitive = false;
		DbConnection3 conn = null;
		try {
			conn = getMainConnection();
			String s = DocumentNumberFormats.getValue(conn, SystemOption.PasswordCaseSensitive, "_pcm", false);
			if (s != null && s.length() > 0)
				sensitive = Integer.parseInt(s) != 0;
		} catch (Throwable e) {
		} finally {
			if (conn != null)
				conn.release();
		}
		return OperatorShiftDb.checkShiftLookup(dk, user, password, shiftId, sensitive);
	}

	@Override
	public void writeConfigParamReload(String name, ConfigParam status) {
	}

	/**
	 * Gives the same cursor object to every listener whose type equals direction, so two matching
	 * listeners share one cursor and its position. A cursor that no listener takes is closed here,
	 * and one that was handed over is left to the listeners.
	 */
	synchronized void dispatchToListeners(RecordCursor cursor, DataType direction, boolean isArticle) {
		Boolean wasHandled = false;
		DataListener2 listener = null;
		for (int i = 0; i < listeners.size(); i++) {
			listener = listeners.get(i);
			if (listener.getType() == direction){
				wasHandled = true;
				listener.load(cursor, isArticle);
			}
		}
		// nieobsłużony kursor jest zamykany
		if (!wasHandled)
			cursor.close();
	}

	/**
	 * Keeps the error for listeners registered later and passes it to the current one, if any.
	 */
	synchronized void reportError(Exception e) {
		lastError = e;
		if (connectionListener != null)
			connectionListener.onError(e);
	}

	@Override
	public void addConnectListener(ConnectionListener listener) {
		// Replaces any earlier listener and replays lastError at once; that value is null when no
		// error was reported, so the listener must accept null.
		connectionListener = listener;
		connectionListener.onError(lastError);
	}

	synchronized int getListenerCount(){
		return listeners.size();
	}

	/**
	 * Bounds-checked access for the tasks that walk the listeners by index; an index outside the
	 * list throws.
	 */
	synchronized DataListener2 getListener(int index) throws Exception{
		if (index >= 0 && index < listeners.size()){
			return listeners.get(index);
		}
		else
			throw new Exception("Indeks listenera spoza zakresu");
	}

	@Override
	public ProductRef2 closeShiftDocument(DataRecord shift, boolean dayEnd) throws DatabaseException {
		// Merges PosId, built from the POS configuration's number, into the shift record and
		// closes the shift. The status becomes day-closed when dayEnd is true and cleared
		// otherwise.
		DataMap filter = new DataMap();
		int station = PosApplication.getPosConfig().getPosNumber();
		filter.put("PosId", getSettings().createIntIdentifier(station));
		DataRecord shiftRecord = RecordUtils.merge(shift, filter);
		CashierProfile shiftStatus = dayEnd ?
				CashierProfile.SHIFT_STATUS_DAY_CLOSED :
				CashierProfile.SHIFT_STATUS_CLEARED;
		// Without offline work, or while offline, everything runs on the main database. Otherwise
		// the close runs on the remote freeze connection and the status is updated on both the
		// remote and the main database.
		if (!isOfflineAllowed() || OfflineSession.isOffline()) {
			try {
				ProductRef2 result = CashierClearingStore.closeShift(getMainConnection(), shiftRecord,
						dayEnd, getStationName(), getSettings(), true, true);
				CashierProfile newStatus = shiftStatus;
				OperatorShiftDb.updateShiftStatus(getMainConnection(), shiftRecord.getRef("shiftid"), OperatorShiftDb.shiftStatusToCode(newStatus), true);
				return result;
			} catch (RecordException e) {
				throw new DatabaseException(e.getMessage(), e);
			} catch (DbException e) {
				throw new DatabaseException(e.getMessage(), e);
			}
		}
		try {
			ProductRef2 result = CashierClearingStore.closeShift(getRemoteDb().openSession(), shiftRecord, dayEnd, getStationName(),
					getSettings(), true, true);
			OperatorShiftDb.updateShiftStatus(getRemoteDb().openSession(), shiftRecord.getRef("shiftid"), OperatorShiftDb.shiftStatusToCode(shiftStatus), true);
			OperatorShiftDb.updateShiftStatus(getMainConnection(), shiftRecord.getRef("shiftid"), OperatorShiftDb.shiftStatusToCode(shiftStatus), true);
			return result;
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordList getFirstOpenPaymentAtDay(DatePeriod parDate, int position, Callback callback) throws DatabaseException {
		DbConnection3 connection = null;
		// When offline work is allowed and the session is online it first forces a synchronization
		// and then reads from the active connection; otherwise it reads the main one. The session
		// is released in finally, and the three failure types share one message.
		if (!isOfflineAllowed() || OfflineSession.isOffline()) {
			connection = getMainConnection();
		}
		else {
			syncTask.synchronizeNow();
			connection = getActiveConnection();
		}
		try {
			return ReceiptDao.readOpeningPayments(parDate, position,
					connection, false);
		} catch (DbException e) {
			e.printStackTrace();
			throw new DatabaseException("Błąd podczas odczytu dokumentu płatności otwarcia zmiany", e);
		} catch (ConfigException3 e) {
			e.printStackTrace();
			throw new DatabaseException("Błąd podczas odczytu dokumentu płatności otwarcia zmiany", e);
		} catch (RecordException e){
			e.printStackTrace();
			throw new DatabaseException("Błąd podczas odczytu dokumentu płatności otwarcia zmiany", e);
		} finally {
			connection.release();
		}
	}

	@Override
	public DataRecord getLastCashierClearing(ProductRef2 shiftId, Callback callback, boolean simple) throws ClosedSessionException, DatabaseException {
		// Same choice of session as getFirstOpenPaymentAtDay; a ClosedSessionException is rethrown
		// as a new one without the original's message or cause.
		DbConnection3 connection = null;
		if (!isOfflineAllowed() || OfflineSession.isOffline()) {
			connection = getMainConnection();
		}
		else {
			syncTask.synchronizeNow();
			connection = getActiveConnection();
		}
		try {
			return CashierClearingStore.readSession(connection, shiftId, false, simple);
		} catch (ClosedSessionException e) {
			throw new ClosedSessionException();
		} catch (DbException e) {
			e.printStackTrace();
			throw new DatabaseException("Błąd podczas odczytu informacji o sesji" , e);
		} finally {
			connection.release();
		}
	}


	@Override
	public DataRecord readSessionInfo(ProductRef2 ret, DatePeriod date,
			Callback completion) throws DatabaseException {
		// Chooses by OperatorShiftDb.isShiftFlag() rather than OfflineSession: with offline work
		// allowed and the flag clear it refreshes sync and reads the active session, otherwise the
		// main one.
		DbConnection3 session = null;
		if (isOfflineAllowed() && !OperatorShiftDb.isShiftFlag()) {
			syncTask.refresh();
			session = getActiveConnection();
		} else {
			session = this.getMainConnection();
		}
		try {
			return OperatorShiftDb.buildShiftClearingReport(session, ret, date, completion);
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new DatabaseException("Błąd podczas odczytu informacji o sesji", ex);
		}finally {
			session.release();
		}
	}

	@Override
	public CashierProfile readCashierProfile(ProductRef2 shiftId)
			throws DatabaseException {
		// With offline work allowed it reads the status from the remote sync session and falls
		// back to the main database when that read fails.
		if (isOfflineAllowed()){
			try {
				return OperatorShiftDb.getShiftStatus(getLocalDb().openSession(), shiftId, true);
			} catch (Exception ex) {
				ex.printStackTrace();
				return OperatorShiftDb.getShiftStatus(getMainConnection(), shiftId, true);
			}
		}
		return OperatorShiftDb.getShiftStatus(getMainConnection(), shiftId, true);
	}

	@Override
	public FrozenReceiptEditor freezeReceiptEditorInDatabase(DataRecord document)
			throws DatabaseException {
		// Finds the last receipt matching the prepared document and returns its identity as a
		// QueryParams, or null when there is none. Any failure becomes DatabaseException.
		QueryParams info = null;
		try {
			/*odczytaj dokument*/ 
			DataRecord lastDoc = DbLibDocument.prepareDocument(document, stockController.getRemoteStock());
			DataRecord lastReceipt = DbLibDocument.findLastReceipt(getStationName(), getStation(), lastDoc, this.getMainConnection(), true, true);
			
			if(lastReceipt != null)
			{
				info = new QueryParams(this);
				
				int posNumber = lastReceipt.getInteger("PosId");
				int receiptNumber = lastReceipt.getInteger("ReceiptId");
	
				// The identifier is the int pair of POS number and receipt number, the same pair
				// getOneFrozenReceiptEditorFromDatabase reads back.
				info.info = getSettings().createIntArrayIdentifier(new int[] {posNumber, receiptNumber});
				
				// podejmij proba utworzenia EAN-a 13
				info.name = String.format("991%03d%06d", posNumber, receiptNumber);
	
				// The text passed to Barcode.create is 991, the POS number padded to three digits
				// and the receipt number to six: POS 5 and receipt 42 give 991005000042. %03d pads
				// but does not truncate, so a POS number of 1000 or more makes the text longer.
				info.name = Barcode.create(BarcodeType.ID_EAN_13, info.name).getCode();
	
				info.description = lastReceipt.getString("DocNumber");
				info.count = lastReceipt.getInteger("DocCounter");
			}
		} catch (Throwable ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
		return info;
	}

	@Override
	public FrozenReceiptEditor findFrozenReceiptByBarcode(String number) {
		// Reverses the barcode above. A 13-character text starting with 991 yields the POS number
		// from characters 3 to 5 and the receipt number from 6 to 11, and the last character is
		// not read. For 9910050000427, POS 5 and receipt 42 are loaded. Any other input, or any
		// failure, returns an empty QueryParams rather than null.
		QueryParams info = new QueryParams(this);
		try {
			// sprawdz czy to jest piekny numer PCPOS 7
			if (number.startsWith("991") && number.length()==13) {
				
				String posStr = number.substring(3,6);
				String receiptStr = number.substring(6,12);
				
				int posNumber = Integer.parseInt(posStr);
				int cancelReceiptNumber = Integer.parseInt(receiptStr);


				ExternalReceipt externalReceipt = ExternalReceipt.load(getMainConnection(), posNumber,  cancelReceiptNumber, true);
				
				//jesli bez problemu odczytano kolejny dokument paragonu
				//to zwroc ze jest paragonem...
				if (externalReceipt.getDocType().equals(20) && 
						externalReceipt.getDocumentSubType().equals(1)) {

					
					// Filled only when the loaded document has type 20 and subtype 1; otherwise
					// the QueryParams stays empty.
					info.info = getSettings().createIntArrayIdentifier(posNumber, cancelReceiptNumber);
					info.name = number;
					info.filter = externalReceipt.getFilter();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return info;
	}

	@Override
	public void releaseFrozenBill(ProductRef2 shiftId)
			throws DatabaseException {
		// Deletes the document on the main connection for this station.
		try {
			DbLibDocument.deleteDocument(getMainConnection(), getStation(), shiftId, true, true);
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} catch (DbCommitException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}

	@Override
	public DataRecord getOneFrozenReceiptEditorFromDatabase(ProductRef2 ret, boolean silent)
			throws DatabaseException {
		try {
			// ret must hold an int pair: POS id first, receipt id second.
			int[] rcptId = getSettings().getIntArrayValue(ret);
			DbConnection3 session = this.getMainConnection();
			return DbLibDocument.readReceipt(
					session,
					true,
					rcptId[0],
					rcptId[1],
					silent);
		} catch (Throwable ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}

	// written as the invoice for receipts is, as a document of the refund invoice formula
	@Override
	public DataRecord writeRefundInvoice(DataRecord refund) throws DatabaseException {
		try {
			return DbLibDocument.createDocument(DbLibDocument.prepareDocument(refund, stockController.getRemoteStock()), getMainConnection(),
					getStationName(), getStation(), getAltRet(), getDefaultRet(), true, DocumentFormulaType.RECEIPTREFUNDINVOICE, true);
		} catch (DbException | DbCommitException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}

	@Override
	public DataRecord createInvoiceForReceipt(DataRecord receipt)
			throws DatabaseException {
		// Creates the invoice document and, when the receipt has DocPackageItems, a second
		// packaging document linked to the invoice's docId and stored under obrotOpakowaniami. A
		// failure of the packaging document is printed and ignored, so the invoice is still
		// returned.
		try {
			DataRecord preparedReceipt = DbLibDocument.prepareDocument(receipt, stockController.getRemoteStock());

			DataMap invoiceForReceipt = RecordUtils.toDataMap(DbLibDocument.createDocument(
							preparedReceipt, 
							getMainConnection(), 
							getStationName(), 
							getStation(), 
							getAltRet(), 
							getDefaultRet(),  
							true, 
							DocumentFormulaType.INVOICEFORRECEIPT, 
							true));
			
			// pozycje opakowan zapisywane jako osobny dokument obrotu opakowaniami
			if (receipt.hasField("DocPackageItems")) {
				try {
					
					// The packaging document is a copy of the prepared receipt whose DocItems are
					// replaced by its package items.
					DataMap payloadDoc = RecordUtils.toMap(preparedReceipt);
					payloadDoc.put("DocItems", payloadDoc.getList("DocPackageItems"));
					
					RecordList payloadItems = payloadDoc.getList("DocItems");
					// Net total of the package items with returns subtracted: items of 10 and 4
					// plus a returned 3 give 11, which is written to every gross and net total
					// while VAT and amount to pay are zero.
					Amount payloadValue = AmountFactory.of(0); 
					for (int i = 0; i < payloadItems.size(); i++) {
						DataRecord itm = (DataRecord) payloadItems.get(i);
						Amount itmValue = AmountFactory.of(itm.getValue("TotalNetto"));

						if (itm.hasField("isReturn") && itm.getInteger("isReturn") == 1) {
							payloadValue = payloadValue.subtract(itmValue);
						} else {
							payloadValue = payloadValue.add(itmValue);
						}
					}
					payloadDoc.put("TotalRetailBrutto", payloadValue.toBigDecimal());
					payloadDoc.put("TotalBrutto", payloadValue.toBigDecimal());
					payloadDoc.put("TotalRetailNetto", payloadValue.toBigDecimal());
					payloadDoc.put("TotalNetto", payloadValue.toBigDecimal());
					payloadDoc.put("TotalRetailVat", AmountFactory.ZERO.toBigDecimal());
					payloadDoc.put("TotalToPay", AmountFactory.ZERO.toBigDecimal());
					// Flagged so that PCM synchronization does not change stock for this document.
					payloadDoc.put("NotChangeStockOnPcmSynchronization", true);
					
					invoiceForReceipt.put("obrotOpakowaniami", DbLibDocument.createDocument(
							payloadDoc, 
							getMainConnection(), 
							getStationName(), 
							getStation(), 
							getAltRet(), 
							getDefaultRet(),  
							true, 
							DocumentFormulaType.OBROT_OPAKOWANIAMI, 
							true,
							invoiceForReceipt.getId("docId")));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}			
			return invoiceForReceipt;
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} catch (DbCommitException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}

	@Override
	public DataRecord readShopInfo(boolean fromDb) throws DatabaseException {
		// Reads the shop record; fromDb is passed through to ShopInfoStore.
		return ShopInfoStore.read(getMainConnection(), fromDb);
	}

	@Override
	public String getReceiptDescriptionText(int productId, int packageId)
			throws DatabaseException {
		Pos72ReceiptDescription rd = null;
		try {
			DbConnection3 session = getMainConnection();
			rd = Pos72ReceiptDescription.load(session, productId,
						packageId, 34, true);
		} catch (DbException ex) {
			ex.printStackTrace();
			return "";
		} catch (RecordException e) 
		{
			e.printStackTrace();
			return "";	
		}
		if (rd == null)
			return "";
		return rd.getValue();

	}

	@Override
	public void setActiveId(int newCurrentId) {
		// Updates posRecordNumber and DbLibDocument's cached value together and republishes the
		// store reference.
		posRecordNumber = new Integer(newCurrentId);
		DbLibDocument.setCachedValue(posRecordNumber.intValue());
		DbLibDocument.setActiveRef(storeId);

	}

	@Override
	public void shopInfoWrite(DataRecord shopInfo) throws DatabaseException {
		// In local-sync mode saves through saveShop without looking at isShop. On the main
		// connection isShop selects saveShop or saveNonShop, and a missing or null isShop writes
		// nothing. A RecordException is printed, not thrown.
		if (isLocalSyncMode()) {
			if (OperatorShiftDb.isShiftFlag()) {
				throw new DatabaseException("Nie można zapisać informacji o sklepie gdy praca w trybie offline");
			} else {
				ShopInfoStore.saveShop(getLocalDb().openSession(), shopInfo);
			}
			
		} else {
		
			try {
				if (shopInfo.hasField("isShop") && shopInfo.getValue("isShop")!=null) {
					if (shopInfo.getBoolean("isShop")) {
						ShopInfoStore.saveShop(getMainConnection(), shopInfo);
					} else {
						ShopInfoStore.saveNonShop(getMainConnection(), shopInfo);
					}
				}
			} catch (RecordException ex) {
				ex.printStackTrace();
			} 
		}
	}

	@Override
	public RecordList getOperatorShifts() throws DatabaseException {
		// Falls back to the main database when the remote read fails.
		if (isOfflineAllowed() && !OperatorShiftDb.isShiftFlag()) {
			try {
				return OperatorShiftDb.loadSessionSummaries(this.remoteSyncDb.openSession(), 
						this.posCode, 
						this.getSettings(), true);
			} catch (Exception ex) {
				return OperatorShiftDb.loadSessionSummaries(this.getMainConnection(), 
						this.posCode, 
						this.getSettings(), true);
			}
		} 
		return OperatorShiftDb.loadSessionSummaries(this.getMainConnection(), 
				this.posCode, this.getSettings(), true);
	}

	@Override
	public DataRecord loginOperator(ProductRef2 user, LoginHandler loginHandlerImpl,
			DataRecord customerData, boolean openDrawer)
			throws CashierLoginException {
		// Opens a shift for the operator and optionally saves the opening cash document. With
		// offline work allowed it copies the latest shift status to the main database, logs in
		// against remote shifts, opens the shift on both databases and merges documents. If that
		// fails while the remote is disconnected, it retries on the main database alone for
		// operators marked IsOffline. Otherwise it logs in on the main database and merges
		// documents when the remote is connected. Every successful path sets currentDoc and busy.
		DataRecord shiftData = null;
		DataMap invoice = new DataMap();
		DataMap header = new DataMap();

		if (isOfflineAllowed()) {
			 try {
				ProductRef2 shiftId = OperatorShiftDb.findLatestShiftId(
						getLocalDb().openSession(), user, true);
				// A null or empty shift id means the operator had no earlier shift, and no status
				// is copied.
				if (shiftId != null && !shiftId.isEmpty()) {
					CashierProfile cp = OperatorShiftDb.getShiftStatusForOperator(getLocalDb().openSession(), user, shiftId, true);
					try {
						OperatorShiftDb.setShiftStatus(getMainConnection(), user, shiftId, cp, true);
					} catch (DbException ex) {
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, ex.getMessage(), ex);
					}
				} 
				
				RecordList shifts = OperatorShiftDb.loadSessionSummaries(
						this.getLocalDb().openSession(), 
						this.posCode, 
						this.getSettings(), true);

				DataRecord operator = PosPremiumOperatorDb.readOperator(this.getLocalDb().openSession(), user, true);
				
				// The role key is turned into a type code for the login handler, together with the
				// shifts read remotely.
				LoginResult loginResult = loginHandlerImpl.login(user, 
						PremiumTypeMapper.toTypeCode(operator.getString("RoleKey")), shifts);

				// An AbortLogin result stops here with the handler's message.
				if (loginResult.getAction() == LoginAction.AbortLogin) {
					throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, 
							"Nie można się zalogować... \n" + loginResult.getMessage());
				}
				boolean msSqlServerDialect = false;
				if (getLocalDb().getDbType()==DbType.MS_SQL_SERVER) {
					msSqlServerDialect = true;
				}
				shiftData = OperatorShiftDb.openShiftForLoginRemote(
						this.getLocalDb().openSession(), 
						this.getMainConnection(),  
						operator, loginResult, 
						this.getStation(), 
						this.getStationName(), 
						msSqlServerDialect, 
						openDrawer, 
						true);
				// currentDoc and busy are set before documents are merged, so a merge failure
				// leaves them set and close() will commit.
				this.currentDoc = shiftData;
				this.busy = true;
				
				DocumentMerger.mergeDocuments(
						this.getLocalDb().openSession(), 
						this.getMainConnection(), 
						getStation(),
						getStationName(), 
						msSqlServerDialect, 
						true);

				//
				// Wydruk wpłaty
				//
				if (openDrawer) {
					try {

						boolean avoidePrintingDeposit = AppSettings.getInstance().getPrintSettings()
								.isAvoidPrintingDeposit();

						DbLibDocument.saveOpeningDocument(
								customerData,
								DocumentFormulaType.DOCUMENT_ON_OPEN, 
								invoice,
								user, 
								header, 
								getStationName(), 
								getStation(), 
								getDefaultRet(), 
								this.getMainConnection(), 
								true, 
								true, 
								avoidePrintingDeposit);
					} catch (DbException ex) {
						throw new DatabaseException(ex.getMessage(), ex);
					} catch (DbCommitException ex) {
						throw new DatabaseException(ex.getMessage(), ex);
					}
				}
			} catch (DatabaseException ex) {
				ex.printStackTrace();
				// A connected remote means the offline login itself failed, and that error ends
				// the login.
				if (getLocalDb().isConnected()) { 
					throw new CashierLoginException(LoginErrorCode.OFFLINE_OPERATOR_CANOT_LOGIN, 
						ex.getMessage());
				} else {
					// tutaj sprawdzamy czy nie jest to operator online -
					// jesli jest logujemy starym trybem
					try {
						// With the remote unreachable, the login is tried on the main database
						// alone.
						RecordList shifts = getOperatorShifts();
						
						DataRecord operator = PosPremiumOperatorDb.readOperator(this.getMainConnection(), 
								user, true);
						
						boolean isOff = operator.getBoolean("IsOffline");
						
						boolean error = (0==PremiumTypeMapper.toTypeCode(
								operator.getString("RoleKey")));
								
						// The handler receives type code 1 here instead of the operator's own role
						// code.
						LoginResult loginResult = loginHandlerImpl.login(user,
								1, shifts);
						if (loginResult.getAction() == LoginAction.AbortLogin) {
							throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, 
								"Nie można się zalogować...");
						}
						// Only operators with IsOffline set may log in this way.
						if (!isOff) {
							throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, 
									ex.getMessage());
						}
						DataRecord sd = OperatorShiftDb.openShiftForLogin(
								this.getMainConnection(), 
								operator, 
								loginResult, 
								this.getStation(), 
								this.getStationName(), 
								true, 
								openDrawer, 
								true);

						// The new shift and session are assigned to the user's table information
						// before the state is kept.
						TableInfo.assignShift(getMainConnection(), user, 
								 sd.getId("ShiftId"));
						TableInfo.assignSession(getMainConnection(), user, 
								 sd.getId("ShiftId"), sd.getId("SessionId"));
						this.currentDoc = sd;
						this.busy = true;
						// Sets the shift flag, so the local-sync methods that test getShiftFlag()
						// refuse or fall back to the main database from now on.
						OperatorShiftDb.setShiftFlag(true);						
						if (openDrawer) {
							try {
								
								
								boolean avoidePrintingDeposit = AppSettings
										.getInstance().getPrintSettings().isAvoidPrintingDeposit();
								DbLibDocument.saveOpeningDocument(customerData, 
										DocumentFormulaType.DOCUMENT_ON_OPEN, 
										invoice, 
										user, 
										header, 
										this.getStationName(), 
										this.getStation(), 
										getDefaultRet(), 
										this.getMainConnection(), 
										true, 
										true,
										avoidePrintingDeposit);
							} catch (DbCommitException e2) {
								throw new DatabaseException(ex.getMessage(), ex);
							}
						}
						shiftData = sd;
					} catch (CashierLoginException ex2) {
						ex2.printStackTrace();
						throw ex2;
					} catch (DatabaseException ex2) {
						ex2.printStackTrace();
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, ex2.getMessage());
					} catch (RecordException ex2) {
						ex2.printStackTrace();
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, ex2.getMessage());
					} catch (DbException e) {
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, e.getMessage());
					}
				}
			} catch (RecordException e) {
				e.printStackTrace();
				throw new CashierLoginException(LoginErrorCode.CASH_IN_ERROR, e.getMessage());
			}
		} else {
			try {
				RecordList shifts = null;
				try {
					// Online path: each failing step maps to its own login error code and message.
					shifts = getOperatorShifts();
				} catch (DatabaseException ex) {
					throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, 
						"Wystąpił błąd podczas pobierania informacji o zmianie" + 
						" dla operatora");
				} 

				DataRecord operator = null;
				try {
					operator = PosPremiumOperatorDb.readOperator(this.getMainConnection(), 
							user, true);
				} catch (DatabaseException ex) {
					throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, 
						"Wystąpił błąd podczas pobierania informacji o operatorze");
				}

				LoginResult loginResult = loginHandlerImpl.login(user, 
						PremiumTypeMapper.toTypeCode(operator.getString("RoleKey")), shifts);
				if (loginResult.getAction() == LoginAction.AbortLogin) {
					throw new CashierLoginException(LoginErrorCode.LOGIN_IMPOSSIBLE, 
							"Logowanie nie powiodło się " + loginResult.getMessage());
				}
				try {
					shiftData = OperatorShiftDb.openShiftForLogin(
							this.getMainConnection(), 
							operator, loginResult, 
							this.getStation(), 
							this.getStationName(), 
							false, 
							openDrawer, 
							true);
				} catch (DatabaseException ex) {
					throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, 
							"Błąd wystąpił przy logowaniu. Nie można pobrać" + 
							" zasobu bazodanowego");
				} 
				this.currentDoc = shiftData;
				this.busy = true;
				// Documents are merged only when local-sync mode has a connected remote.
				if (isLocalSyncMode() && this.getLocalDb().isConnected()) { 
					try {
						boolean msSqlServerDialect = false;
						if (getLocalDb().getDbType()==DbType.MS_SQL_SERVER) {
							msSqlServerDialect = true;
						}
						DocumentMerger.mergeDocuments(
								this.getLocalDb().openSession(), 
								this.getMainConnection(), 
								getStation(), 
								getStationName(), 
								msSqlServerDialect,
								true);
							
					} catch (Throwable ex) {
						ex.printStackTrace();
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, ex.getMessage());
					} 
				}
				//
				// Wydruk wpłaty
				//
				if (openDrawer) {
					try {
						boolean avoidePrintingDeposit = AppSettings.getInstance().getPrintSettings()
								.isAvoidPrintingDeposit();
						DbLibDocument.saveOpeningDocument(
								customerData, 
								DocumentFormulaType.DOCUMENT_ON_OPEN, 
								invoice, 
								user, 
								header, 
								this.getStationName(), 
								this.getStation(), 
								getDefaultRet(),
								this.getMainConnection(), 
								true, 
								true, 
								avoidePrintingDeposit);
					} catch (DbException ex) {
						throw new CashierLoginException(LoginErrorCode.CASH_IN_ERROR, 
								ex.getErrorMessage(), ex);
					} catch (DbCommitException ex) {
						throw new CashierLoginException(LoginErrorCode.OPEN_TRANZACTION_ERROR, 
								"Błąd wystąpił przy zapisie wpłat" + ex.getLocalizedMessage(), ex);
					} catch (DatabaseException ex) {
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, 
								"Błąd wystąpił przy zapisie wpłat. Nie można pobrać" + 
								" zasobu bazodanowego", ex);
					}
				}
			} catch (RecordException ex) {
				ex.printStackTrace();
				throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, ex.getMessage());
			}
		}
		return shiftData;
	}

	@Override
	public RecordCursor readNonCancelReceipts(DatePeriod dateFrom, DatePeriod dateTo, 
			String group, String tag, 
			ProductRef2 lastReceipt, ProductRef2 sessionId)
			throws DatabaseException {
		RecordCursor rs = null;
		try {
			// In local-sync mode the receipts are searched on the remote sync session, otherwise
			// on the main one.
			if (isLocalSyncMode()) {
				rs = ReceiptDao.findDocuments(this
						.getLocalDb().openSession(), 
						DocumentFormulaType.NON_CANCEL_RECEIPT, dateFrom,
						dateTo, group, tag, lastReceipt, sessionId);

			} else {
				DbConnection3 session = this.getMainConnection();
				rs = ReceiptDao.findDocuments(
						session, 
						DocumentFormulaType.NON_CANCEL_RECEIPT, 
						dateFrom,
						dateTo, 
						group, 
						tag, 
						lastReceipt, 
						sessionId);

			}
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
		return rs;
	}

	@Override
	public RecordCursor readExternalReleases(DatePeriod dateFrom, DatePeriod dateTo,
			String transVal, String externalProperty, ProductRef2 contrId)
			throws DatabaseException {
		RecordCursor reslt = null;
		try {
			// A null contrId defaults to this station's posId.
			if (contrId == null) {
				contrId = this.posId;
			}

			if (isLocalSyncMode()) {
				reslt = ReceiptDao.findDocuments(this
						.getLocalDb().openSession(), 
						DocumentFormulaType.EXTERNALRELEASE, 
						dateFrom,
						dateTo, 
						transVal, 
						externalProperty, 
						contrId, 
						null);

			} else {
				DbConnection3 session = this.getMainConnection();
				reslt = ReceiptDao.findDocuments(
						session, 
						DocumentFormulaType.EXTERNALRELEASE, 
						dateFrom,
						dateTo, 
						transVal, 
						externalProperty, 
						contrId, 
						null);
			}

		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
		return reslt;
	}

	@Override
	public DataRecord readReceiptForPrint(ProductRef2 strid, boolean copy)
			throws DatabaseException {
		// Reads the receipt for printing on the main connection; copy is passed through.
		try {
			return ReceiptDao.readForPrint(
					strid, 
					copy, 
					this.getMainConnection(), 
					true);
		} catch (Throwable ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} 
	}

	@Override
	public ProductRef2 findReceiptRet(int posId, int receiptId)
			throws DatabaseException {
		// Finds the receipt reference for the POS and receipt numbers on the main connection.
		try {
			return ReceiptDao.findReceiptRet(posId, receiptId, 
			this.getMainConnection(), 
			true);
		} catch (Throwable ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} 
	}

	@Override
	public RecordCursor readReceiptsByDescriptionAndTotal(String productId,
			Amount total) throws DatabaseException {
		// Searches on the remote sync session in local-sync mode, otherwise on the main one.
		DbConnection3 session = null;
		if (isLocalSyncMode()) {
			session = this.getLocalDb().openSession();
		} else {
			session = this.getMainConnection();
		}

		try {
			return ReceiptDao.findByDescriptionAndTotal(session, productId, 
					total, 
					this.getSettings());
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}

	@Override
	public DataRecord readReceiptByPos(int posNum, int receiptNumber)
			throws DatabaseException {
		// Resolves posNum to its POS record on the main database, builds the pair of POS id and
		// receipt number, checks on the chosen session that the document is a NON_CANCEL_RECEIPT,
		// then reads it for print from the main database. For POS 5 and receipt 42 the pair is the
		// id of POS 5 and 42; a document of any other type is refused.
		DbConnection3 session = null;

		if (isLocalSyncMode()) {
			session = this.getLocalDb().openSession();
		} else {
			session = this.getMainConnection();
		}
		try {
			ProductRef2 posId = PosDbOperator.findPos(this.getSettings(), 
					this.getMainConnection(), 
					Integer.toString(posNum), 
					true).getId("PosId");

			int posGroupId = this.getSettings().getIntValue(posId);
			ProductRef2 rcpt = this.getSettings().createIntArrayIdentifier(posGroupId, 
					receiptNumber);

			DocumentFormulaType docType = DbLibDocument.readDocumentType(
					session, rcpt, false);
			if (!docType.equals(DocumentFormulaType.NON_CANCEL_RECEIPT)) {
				throw new DatabaseException("Dokument odczytany nie jest paragonem");
			}
			
			return ReceiptDao.readForPrint(
					rcpt,
					false, 
					this.getMainConnection(), 
					true);
		} catch (Throwable ex) {
			throw new DatabaseException(ex.getLocalizedMessage(), ex);
		} finally {
			session.release();
		}
	}

	@Override
	public boolean isAnySSDocumentThisDayWritten() throws DatabaseException {
		// Asks DbLibDocument whether unlinked documents exist, on the main connection.
		try {
			return DbLibDocument.checkUnlinked(this.getMainConnection(), true);
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}


    @Override
    public DataRecord closeShiftWithDocument(ProductRef2 operatorId, boolean run, DataRecord doc) throws DatabaseException {
        // With a document it first saves a closing document using the document's currency and a
        // cash payment form, returning DocNumber and DocId. Then it links the current session to a
        // new shift id and sets that shift's status on the main database, and also on the remote
        // one when offline work is allowed and not disabled. run true stores status 1 and reports
        // 2, false stores 2 and reports 3. Needs currentDoc from loginOperator.
        DataMap ret = new DataMap();
        try {
            if (doc != null) {
                ProductRef2 currencyId = doc.getId("CurrencyId");
                DataRecord currency = null;

                // An empty CurrencyId leaves currency null for the closing document.
                if (!currencyId.isEmpty()) {
                    currency = getCurrencyByRet(currencyId);
                }

                RecordCursor paymentForms = loadPaymentForms();

                // first payment form of type 0 (cash)
                boolean cashPaymentFound = false;
                DataRecord temp = null;
                // Stops at the first payment form of type 0; if none has type 0, temp holds the
                // last form read, or null when there are none.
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
            throw new DatabaseException(ex.getMessage(), ex);
        }
        // Both branches create the shift id the same way; this one also links and updates the
        // remote database.
        if (isOfflineAllowed() && !OperatorShiftDb.isDisabled()) {
            try {
                ProductRef2 shiftId = OperatorShiftDb.newShiftId();
                OperatorShiftDb.linkSession(getMainConnection(), operatorId, currentDoc.getId("sessionId"), shiftId, true);
                OperatorShiftDb.linkSession(getLocalDb().openSession(), operatorId, currentDoc.getRef("sessionId"), shiftId, true);
                if (run) {
                    OperatorShiftDb.setShiftStatus(getMainConnection(), operatorId, shiftId, 1, false, null, true);
                    OperatorShiftDb.setShiftStatus(getLocalDb().openSession(), operatorId, shiftId, 1, false, null, true);
                    ret.put("ShiftStatus", Integer.valueOf(2));
                } else {
                    OperatorShiftDb.setShiftStatus(getMainConnection(), operatorId, shiftId, 2, false, null, true);
                    OperatorShiftDb.setShiftStatus(getLocalDb().openSession(), operatorId, shiftId, 2, false, null, true);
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

        // Reached only when no exception was thrown, so a failed close leaves busy set.
        busy = false;
        return ret;
    }

    @Override
    public void selectPos(String label, String posNo, int defaultRate) throws DatabaseException {
        // Registers the POS with the given label and number, using the PostgreSQL flag when the
        // main connection is PostgreSQL, then reloads this station's identity from the new record.
        // A record of PosPremiumType 2 is refused, and posCode changes only when the record is
        // accepted.
        boolean forUpdate = false;
        if (getBackupDb().getDbType() == DbType.POSTGRESQL) {
            forUpdate = true;
        }
        try {
            pl.com.galnolix.pos72db.PosDbOperator.registerPos(getMainConnection(), label, posNo, defaultRate, getStationName(), forUpdate, true);
            DataRecord data = mainDb.findPosRecord(posNo);
            if (data != null) {
                if (data.getInteger("PosPremiumType") == 2) {
                    throw new StorageException("Nieprawidłowo skonfigurowane stanowisko kasowe");
                } else {
                    posId = data.getRef("PosId");
                    posNumber = data.getInteger("Number");
                    posCode = posNo;
                }
            }
            try {

                // The code 999 record becomes defaultPosId when its type is 1; failures here are
                // ignored.
                DataRecord adminPos = mainDb.findPosRecord("999");
                if (adminPos != null) {
                    if (adminPos.getInteger("PosPremiumType") == 1) {
                        defaultPosId = adminPos.getRef("PosId");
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
        // Reads the descriptions for the request's text form on the main connection.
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
        // In local-sync mode writes to the remote sync session unless
        // OperatorShiftDb.isDisabled(); otherwise to the main one.
        try {
            if (isLocalSyncMode() && !OperatorShiftDb.isDisabled()) {
                pl.com.galnolix.pos72db.DocumentNumberFormats.write(getLocalDb().openSession(), dataMap.toString(), removeStamp, stamp, true, true);
            } else {
                pl.com.galnolix.pos72db.DocumentNumberFormats.write(getMainConnection(), dataMap.toString(), removeStamp, stamp, true, true);
            }
        } catch (DbException ex) {
            throw new DatabaseException("Błąd przy zapisie opisów dokumentu ", ex);

        }
    }

    @Override
    public DataRecord buildSaleResult(DataRecord saleResult) throws DatabaseException {
        // Saves the sale through the stock controller. When udrObrotOpakowaniami has a value, it
        // also creates the linked packaging document under obrotOpakowaniami; a packaging failure
        // is printed and the sale result still returned.
        DataMap ret;

        boolean netPrice = pl.com.galnolix.pcpos7.application.main.AppSettings.getInstance().getConfig().isNetPrice();
        DataRecord saleDoc = pl.com.galnolix.pos72db.DbLibDocument.prepareDocument(saleResult, stockController.getRemoteStock());
        ret = RecordUtils.toDataMap(stockController.saveSale(saleDoc, getStation(), getDefaultRet(), netPrice));
        try {
            if (saleResult.hasValue("udrObrotOpakowaniami")) {
                try {
                    ret.put("obrotOpakowaniami", pl.com.galnolix.pos72db.DbLibDocument.createPackagingDocument(saleResult.getRecord("udrObrotOpakowaniami"), getMainConnection(), getStationName(), getStation(), getAltRet(), getDefaultRet(), true, pl.com.galnolix.pos72db.DocumentFormulaType.OBROT_OPAKOWANIAMI, true, ret.getRef("docId")));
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
    public pl.com.galnolix.pcpos7.application.main.Display createDisplay() throws DatabaseException, ProductLookupException {
        // The session is released in finally right after the PosPremiumSession constructor
        // returns.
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
    public void saveAppSerializationInfo(AppSerializationInfo[] items) throws DatabaseException {
        // Writes all items through one ItemWriter on a main session released in finally.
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
        // Stores the password under CMarket and ExchangePassword after encoding it with
        // TextCipher; getExchangePassword decodes it and returns an empty string when none is
        // stored.
        DbConnection3 conn = null;
        try {
            conn = getMainConnection();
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
        // Stores the name under CMarket and NazwaKonta, encoded the same way; readCloudNazwaKonta
        // reads it back.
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
    public String readCloudNazwaKonta() throws DatabaseException {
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
    public void saveCloudLastServerTime(DatePeriod lastServerTime) throws DatabaseException {
        // Stored as the text of lastServerTime.format(); readCloudLastServerTime parses it into a
        // fresh DatePeriod and returns null when none is stored.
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
    public DatePeriod readCloudLastServerTime() throws DatabaseException {
        DbConnection3 conn = null;
        DatePeriod ret = null;
        try {
            conn = getMainConnection();
            String value = pl.com.galnolix.pos72db.SettingsTable.getValue(conn, "CMarket", "LastServerTime", false);
            if (value != null) {
                ret = DateUtils.now();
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
        // Reads the type 99 description of this station's most recent receipt of Type 1, ordered
        // by OperationDate. The query uses TOP 1 and is rebuilt with LIMIT 1 for PostgreSQL and
        // MySQL. Returns null when there is no receipt or no description.
        String ret = null;
        DbConnection3 conn = null;
        try {
            conn = getMainConnection();
            int posId = getSettings().getIntValue(this.posId);
            String sql = "select top 1 PosId, ReceiptId, (select Description from ReceiptDescription rd where rd.PosId=r.PosId and rd.ReceiptId=r.ReceiptId and rd.DescType=99) as Description "
                    + "from Receipt r where r.PosId=" + Integer.toString(posId) + " and r.Type=1 order by r.OperationDate desc";
            if (conn.getDbType() == DbType.POSTGRESQL || conn.getDbType() == DbType.MYSQL) {
                sql = "select PosId, ReceiptId, (select Description from ReceiptDescription rd where rd.PosId=r.PosId and rd.ReceiptId=r.ReceiptId and rd.DescType=99) as Description "
                        + "from Receipt r where r.PosId=" + Integer.toString(posId) + " and r.Type=1 order by r.OperationDate desc limit 1";
            }
            DataRecord data = NamedQueryParams.querySingle(conn, sql,
                    NamedQueryParams.newParams(), (QueryOptions) null, false);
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
    public RecordCursor readDocsByDateType(DatePeriod dateStart, DatePeriod dateEnd, String number, String invoiceTitle, ProductRef2 ret) throws DatabaseException {
        // A null ret means this station's posId outside PosAdmin; in PosAdmin it stays null.
        try {
            if (ret == null) {
                if (PosApplication.getMode() != ApplicationMode.PosAdmin) {
                    ret = posId;
                }
            }
            if (isLocalSyncMode()) {
                return ReceiptDao.findReceipts(getLocalDb().openSession(), DocumentFormulaType.INVOICEFORRECEIPT, dateStart, dateEnd, number, invoiceTitle, ret, null);
            } else {
                return ReceiptDao.findReceipts(getMainConnection(), DocumentFormulaType.INVOICEFORRECEIPT, dateStart, dateEnd, number, invoiceTitle, ret, null);
            }
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public RecordCursor getRefundReceipts(DatePeriod dateStart, DatePeriod dateEnd, String number, String invoiceTitle, ProductRef2 ret) throws DatabaseException {
        // Same defaulting as readDocsByDateType, searching refund receipts instead of invoices.
        try {
            if (ret == null) {
                if (PosApplication.getMode() != ApplicationMode.PosAdmin) {
                    ret = posId;
                }
            }
            if (isLocalSyncMode()) {
                return ReceiptDao.findReceipts(getLocalDb().openSession(), DocumentFormulaType.RECEIPTREFUND, dateStart, dateEnd, number, invoiceTitle, ret, null);
            } else {
                return ReceiptDao.findReceipts(getMainConnection(), DocumentFormulaType.RECEIPTREFUND, dateStart, dateEnd, number, invoiceTitle, ret, null);
            }
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord readReceiptById(ProductRef2 docId) throws DatabaseException {
        // Finds the receipt through RecordFinder on the main connection.
        return RecordFinder.find(docId, getMainConnection(), true);
    }

    @Override
    public DataRecord loadReceiptDocument(ProductRef2 receiptId) throws DatabaseException {
        // Loads the whole document; every Throwable becomes DatabaseException.
        try {
            return pl.com.galnolix.pos72db.DbLibDocument.loadDocument(getMainConnection(), receiptId, true, true);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public Pos72ReceiptDescription readReceiptDescription(int i, int i1, int i2) throws DatabaseException {
        // Loads a receipt description by its three int keys.
        try {
            return Pos72ReceiptDescription.load(getMainConnection(), i, i1, i2, true);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public pl.com.galnolix.pos72db.DocumentLink readDocumentLink(int code, int number, int id, int day, int month) throws DatabaseException {
        // With positive code and number it loads that exact link and returns null when it is
        // absent; otherwise it searches by month, day and id.
        DbConnection3 conn = null;
        try {
            conn = getMainConnection();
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
    public void setCallbackDate(Callback callback, DatePeriod operatorDate) throws DatabaseException {
        // Holds both background tasks while saving: sync begins a section and the update task is
        // suspended, and both are released in finally in reverse order even when the save fails.
        try {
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
    public String getDbVersion() {
        // Numeric code of localDbVersion as text.
        return Integer.toString(localDbVersion.getCode());
    }

    @Override
    public List<RecipeTemplateList> loadDocumentTree(ProductRef2 rootId, boolean onlyReceipt) throws DatabaseException {
        // Loads the ingredient lists under rootId; with onlyReceipt each list's template is
        // expanded recursively and attached as its children. Each level holds its own session
        // until its children return, so a chain three templates deep holds three sessions at the
        // deepest point.
        DbConnection3 conn = getMainConnection();
        List<RecipeTemplateList> lists = new ArrayList<>();

        try {

            lists = RecipeIngredientDao.loadIngredients(rootId, conn);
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
    public ArrayList<ReceiptLotBatch> readLotBatches(ProductQuery itemQuery, DataRequest dataQuery) throws DatabaseException {
        // Loads lot batches in one transaction on the main session. On any of the listed failures
        // an open transaction is rolled back before rethrowing, and the session is released in
        // finally.
        DbConnection3 conn = null;
        ArrayList<ReceiptLotBatch> items;

        try {
            boolean preload = stockController.getRemoteStock();

            conn = getMainConnection();
            conn.beginTransaction();
            items = LotDao.load(itemQuery, preload, conn, getStation(), getStationName());

            conn.commit();

        } catch (DbException ex) {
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

    private static void rollbackTransaction(DbConnection3 conn) {
        // Rollback failures are printed only, so the caller's original error is the one rethrown.
        try {
            conn.rollback();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public RecordList newStructure(boolean filterRange) throws DatabaseException {
        // Copies every shift from the cursor into a STRUCT list and closes the cursor.
        RecordCursor cursor;
        try {
            cursor = pl.com.galnolix.pos72db.PosDbOperator.loadShifts(filterRange, getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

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
    public String readConfigText(ProductRef2 ret, String module, String key) throws DatabaseException {

        // Checks the cache with cacheKey(ret, module, key) and reads the database on a miss; the
        // value read is not cached.
        if (valueCache != null && refCache != null) {
            String value = null;
            value = valueCache.get(cacheKey(ret, module, key));
            if (value != null) {
                return value;
            }
        }
        return PosConfigDb.getValue(getMainConnection(), ret, module, key, true);
    }

    @Override
    public void removeConfigValue(ProductRef2 ret, String module, String key) throws DatabaseException {
        // Drops the cached value before removing it in the database.
        if (valueCache != null && refCache != null) {
            valueCache.remove(cacheKey(ret, module, key));
        }
        PosConfigDb.removeValue(getMainConnection(), ret, module, key, true);
    }

    @Override
    public void resetConfigValue(ProductRef2 ret, String module, String key) throws DatabaseException {
        // Resets the value in the database, then restarts the cache worker when database settings
        // are on, so every cached value is dropped and read again.
        PosConfigDb.resetValue(getMainConnection(), ret, module, key, true);
        if (useDbSettings) {
            restartCacheWorker();
        }
    }

    @Override
    public void writeConfigEntry(ProductRef2 ret, String module, String key, String value) throws DatabaseException, ConfigException {

        // Puts the value into the cache before writing it to the database.
        if (valueCache != null && refCache != null) {
            valueCache.put(cacheKey(ret, module, key), value);
        }
        PosConfigDb.setValue(getMainConnection(), ret, module, key, value, true);
    }

    protected ProductRef2 getCachedRet() {
        // Returns storeId.
        return storeId;
    }

    void flushCache() {
        // Clears the stock cache when one exists; the next product read reloads it.
        if (helper != null) {
            helper.clear();
        }
    }

    @Override
    public RecordCursor listOperatorChanges(final DatePeriod startDate, final DatePeriod endDate, final ProductRef2 posId) throws DatabaseException {
        // Lists operator shifts between the dates for the given POS.
        try {
            return OperatorShiftDb.listShifts(getMainConnection(), startDate, endDate, posId, getSettings(), true);
        } catch (DbException ex) {
            throw new DatabaseException("Błąd podczas wczytywania listy zmian operatorów ", ex);
        } catch (RecordException ex) {
            throw new DatabaseException("Błąd podczas wczytywania listy zmian operatorów ", ex);
        }

    }

    Amount findByNumber(final String scan) throws DatabaseException {
        // Normalizes a numeric scan through BigInteger, which drops leading zeros: 000123 becomes
        // 123, while a scan with letters stays as it is. With net prices the customer account
        // balance is returned, otherwise the loyalty points.
        String number = scan;
        try {
            number = new BigInteger(scan).toString();
        } catch (RuntimeException ex) {
            //ignore
        }
        if (pl.com.galnolix.pcpos7.application.main.AppSettings.getInstance().getConfig().isNetPrice()) {
            return getCustomerAccountBalance(number);
        } else {
            return getLoyaltyPoints(number);
        }
    }

/*
 * Database access for the POS over the main connection, with a local database used for some reads
 * when isLocalSyncMode() holds. Most failures are rethrown as DatabaseException; the balance, points and
 * id lookups return a default instead.
 */

    // Balance of the active account of the customer owning a currently valid card.
    private Amount getCustomerAccountBalance(String cardCode) throws DatabaseException {
        // Opens its own session from mainDb.
        DbConnection3 connection = mainDb.openSession();
        try {
            String sql = " select Balance from CustomerAccount WHERE   CustomerAccount.IsActive=1 AND   CustomerAccount.Type=1   AND AccountId IN (SELECT AccountId from CustomerCard cc WHERE cc.IsActive=1 AND cc.CardCode=:dCardCode1     AND cc.IsSuspended=0 AND ((cc.Invalidated is NULL) OR (cc.Invalidated IS NOT NULL AND cc.Invalidated>:dInvalidated1 ))     AND ((cc.ValidFrom is NULL) OR (cc.ValidFrom IS NOT NULL AND cc.ValidFrom < :dvalidFrom1 ))     AND ((cc.ValidUntil is NULL) OR (cc.ValidUntil IS NOT NULL AND :dvalidUntil1 <= cc.ValidUntil  )))    AND CustomerId IN (SELECT CustomerId from Customer   WHERE customerId IN (SELECT CustomerId from CustomerCard cc WHERE cc.IsActive=1      AND cc.CardCode=:dCardCode2 AND cc.IsSuspended=0     AND ((cc.Invalidated is NULL) OR (cc.Invalidated IS NOT NULL AND cc.Invalidated>:dInvalidated2 ))     AND ((cc.ValidFrom is NULL) OR (cc.ValidFrom IS NOT NULL AND cc.ValidFrom < :dvalidFrom2 ))      AND ((cc.ValidUntil is NULL) OR (cc.ValidUntil IS NOT NULL AND  :dvalidUntil2 <= cc.ValidUntil )))    AND Customer.IsActive=1 ) ";
            ArrayList params = NamedQueryParams.newParams();
            // One instant feeds every date parameter. ValidUntil is compared with the date only,
            // so a card whose ValidUntil is today's date still matches.
            DatePeriod now = DateUtils.now();
            params.add(NamedQueryParams.stringParam("dCardCode1", cardCode));
            params.add(NamedQueryParams.stringParam("dCardCode2", cardCode));
            params.add(NamedQueryParams.dateParam("dvalidFrom1", now));
            params.add(NamedQueryParams.dateParam("dvalidFrom2", now));
            params.add(NamedQueryParams.dateParam("dInvalidated1", now));
            params.add(NamedQueryParams.dateParam("dInvalidated2", now));
            params.add(NamedQueryParams.dateParam("dvalidUntil1", now.dateOnly()));
            params.add(NamedQueryParams.dateParam("dvalidUntil2", now.dateOnly()));
            DataRecord dr = NamedQueryParams.querySingle(connection, sql, params, (QueryOptions) null, true);
            // No matching account, a null balance or any read error gives zero.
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

    private Amount getLoyaltyPoints(String cardCode) throws DatabaseException {
        // Takes the lowest CustomerId among active cards with the code; zero when there is no
        // active customer, no points or an error.
        DbConnection3 connection = mainDb.openSession();
        String sql = "select LoyaltyPoints from Customer Where IsActive=1 and CustomerId = (select min(CustomerId) from CustomerCard cc where cc.IsActive=1 and cc.CardCode=:dCardCode)";
        ArrayList params = NamedQueryParams.singleParams("dCardCode", cardCode);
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
    public HashMap<String, RecordList> readLotsByContractors(ProductRef2[] prs) throws DatabaseException {
        // In local-sync mode reads from the remote sync session and refuses while the shift flag
        // is set; otherwise reads from the main connection. The batch lookups below follow the
        // same rule.
        try {
            if (isLocalSyncMode()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return LotQueries.findBatchesByProducts(prs, getSettings(), getLocalDb().openSession(), true);
                } else {
                    throw new DatabaseException("Nie można odczytać informacji o partiach towarów gdy praca w trybie offline");
                }
            } else {
                return LotQueries.findBatchesByProducts(prs, getSettings(), getMainConnection(), true);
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
    public DataRecord getBatch(ProductRef2 pr, Amount mnoznik, boolean wymaganaIlosc) throws DatabaseException {
        // Finds a batch for the product and quantity under the same local-sync rule.
        try {
            if (isLocalSyncMode()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return LotQueries.findBatchForQuantity(pr, getSettings(), getLocalDb().openSession(), mnoznik, wymaganaIlosc, true);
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
            if (isLocalSyncMode()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return LotQueries.findBatchByCode(code, mnoznik, pr, getSettings(), getLocalDb().openSession(), true);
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
            if (isLocalSyncMode()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return LotQueries.findBatchRange(prmin, prmax, getSettings(), getLocalDb().openSession(), true);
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
            if (isLocalSyncMode()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return LotQueries.findBatches(pr, getSettings(), getLocalDb().openSession(), first, descending, true);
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
        // Any exception, the refusal included, is rewrapped, so the refusal arrives as both
        // message and cause.
        try {
            if (isLocalSyncMode()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    LotQueries.reserveQuantity(pr, ilosc, czyWartosc, getSettings(), getLocalDb().openSession(), true);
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
        // Reserves from one batch under the same local-sync rule and rewrapping.
        try {
            if (isLocalSyncMode()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    LotQueries.reserveBatch(batch, mnoznik, getSettings(), getLocalDb().openSession(), true);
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
        // Looks the lot up in this controller's store.
        try {
            if (isLocalSyncMode()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return LotQueries.findLot(pr, posRef, storeId, batch, quantity, getSettings(), getLocalDb().openSession(), true);
                } else {
                    throw new DatabaseException("Nie można znajdować partii gdy praca w trybie praca w trybie offline");
                }
            } else {
                return LotQueries.findLot(pr, posRef, storeId, batch, quantity, getSettings(), getMainConnection(), true);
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
        // Groups lot stock rows by the product's text form. Products with no row get a LotStock
        // from a lookup with an empty code, or an empty LotStock. For products A and B where only
        // A has two rows, A gets both records and B gets its lookup result. Every failure is
        // reported with one fixed message.
        DbConnection3 cgm = null;
        try {
            cgm = getMainConnection();
            RecordCursor rc = LotQueries.findLotStocks(productRef2s, storeId, getSettings(), cgm);

            HashMap<String, LotStock> result = new HashMap<String, LotStock>();
            while (rc.hasNext()) {
                DataRecord dr = rc.nextRecord();
                ProductRef2 pr = dr.getRef("ProductId");
                String key = pr.toString();
                LotStock ls = new LotStock(pr);
                if (result.containsKey(key)) {
                    ls = result.get(key);
                }
                ls.addRecord(new LotStockRecord(dr));
                result.put(key, ls);
            }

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
    public boolean supportsTransactions() {
        // Always true.
        return true;
    }

    @Override
    public RecordCursor readOperatorProfiles() throws DatabaseException {
        return PosPremiumOperatorDb.readAllProfiles(getMainConnection(), getSettings(), true);
    }

    DataRecord[] getItemsByCode(String code) throws DatabaseException {
        return ShiftParams.findByCode(code, getSettings(), getMainConnection(), true);
    }

    DataRecord[] getItemsByCodeAndId(String code, Integer id, boolean last) throws DatabaseException {
        return ShiftParams.findByCodeAndId(code, id, last, getSettings(), getMainConnection(), true);
    }

    public Integer findIdByCode(String codePart, Integer startId) {
        // Returns null on any failure, and the session is released in finally.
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

    // The promotion rules changed since the date (all of them when null), for the listeners of DataType.RULE.
    RecordCursor readItemsSince(DatePeriod since) throws DatabaseException {
        return RecordUtils.toCursor(since == null ? getAllItems() : ShiftParams.findSince(getMainConnection(), since));
    }

    public void updateLot(String code, Amount amount) throws DatabaseException {
        // Passes the hide-price-without-VAT setting from the POS configuration to the lot update.
        try {
            LotUpdateDao.update(code, amount, AppSettings.getInstance().getPosConfig().isHidePriceOutVat(), getSettings(), getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public RecordList readAllRecordList() throws DatabaseException {
        // Without the station option returns an empty list; otherwise loads or refreshes the stock
        // cache and returns its structure.
        if (!isStationOptionEnabled()) {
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
    public void addChangeSet(ReceiptChangeSet set) throws DatabaseException {
        // Change sets are registered on the stock cache, so without the station option the call
        // does nothing.
        if (!isStationOptionEnabled()) {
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
    public void removeChangeSet(ReceiptChangeSet set) throws DatabaseException {
        // Same cache handling as addChangeSet before the change set is removed.
        if (!isStationOptionEnabled()) {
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
        // Prepares the receipt with the remote-stock flag and calculates it for this station and
        // store.
        try {
            rec = Receipts.prepare(rec, stockController.getRemoteStock());
            return Receipts.calculate(rec, getMainConnection(), getStationName(), getStation(), getDefaultRet(), true, storeId, getSettings(), getAltRet());
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord readReceiptWithConnected(ProductRef2 product) throws DatabaseException {
        try {
            return Receipts.findByProduct(getMainConnection(), product, true);
        } catch (Throwable t) {
            throw new DatabaseException(t.getMessage(), t);
        }
    }

    @Override
    public RecordCursor getRefundInvoices(DatePeriod period, DatePeriod deliveryPeriod, String counter, String cfCode, ProductRef2 retailOutlet) throws DatabaseException {
        // A null retailOutlet defaults to posId, also in PosAdmin mode, unlike readDocsByDateType.
        try {
            if (retailOutlet == null) {
                retailOutlet = posId;
            }

            if (isLocalSyncMode()) {
                return ReceiptDao.findDocuments(getLocalDb().openSession(), DocumentFormulaType.RECEIPTREFUNDINVOICE, period, deliveryPeriod, counter, cfCode, retailOutlet, null);
            } else {
                return ReceiptDao.findDocuments(getMainConnection(), DocumentFormulaType.RECEIPTREFUNDINVOICE, period, deliveryPeriod, counter, cfCode, retailOutlet, null);
            }
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public String productKompletyRead(ProductRef2 prodRef) throws DatabaseException {
        // Maps the kompletyTowarow option to a kit mode: 1 gives 0, while 2, 3 and 4 keep their
        // value, and anything else or no value returns an empty string. The codes of all kit items
        // are joined without a separator for one lookup, so items with codes A1 and B2 look up
        // A1B2, and the descriptions found are joined likewise.
        DbConnection3 cgm = null;
        String result = "";
        try {
            cgm = getMainConnection();

            if (isStationOptionEnabled()) {
                if (helper == null) {
                    helper = StockCache.load(getMainConnection(), getSettings(), true);
                } else {
                    StockCache.refresh(getMainConnection(), helper, getSettings(), true);
                }
            }

            final int prId = getSettings().getIntValue(prodRef);
            int kittingMode;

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

            for (int i = 0; i < lk.size(); i++) {
                dostId += lk.get(i).getCode();
            }

            ArrayList<KitItemInfo> ld = KitItemInfo.findByCodes(cgm, dostId, false);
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
    public RecordList getCachedTableInfo() throws DatabaseException {
        // Reads the cached table information on the main connection.
        return ListItem.readAll(getMainConnection(), true);
    }

    @Override
    public DataRecord getProductRecord(ProductRef2 item) throws DatabaseException {
        return ListItem.read(getMainConnection(), item, getSettings(), true);
    }

    public RecordCursor findRecords(String code) throws DatabaseException {
        // While the shift flag is set in local-sync mode it reads from the main database instead
        // of refusing.
        try {
            if (isLocalSyncMode()) {
                if (!OperatorShiftDb.getShiftFlag()) {
                    return Receipts.findByCode(getLocalDb().openSession(), getSettings(), code);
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
        // The product's int value is passed with the description name to the read.
        try {
            return ProductDescriptionDao.readValue(getMainConnection(), getSettings().getIntValue(product), name, true);
        } catch (DbException ex) {
            ex.printStackTrace();

            throw new DatabaseException(ex.getErrorMessage(), ex);
        } catch (RecordException re) {
            re.printStackTrace();

            throw new DatabaseException(re.getMessage(), re);
        }
    }

    @Override
    public void incrementCounter(DataRequest dr, int type, DatePeriod period, int timeout) throws DatabaseException {
        // Forwards the update to the stock controller.
        stockController.forwardUpdate(dr, type, period, timeout);
    }

    public DataRecord[] getRecords(boolean discount) throws DatabaseException {
        try {
            return PriceDao.readAll(getMainConnection(), discount, true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

    }

    public Integer findFirstId(String codePart) {
        // First id of the list, or null when it is empty or on failure.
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

    public int countItems(boolean discounts, LoyaltyMode filter) throws DatabaseException {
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
        // Passes the hide-price-without-VAT setting to the price calculation.
        boolean hidePriceOutVat = AppSettings.getInstance().getPosConfig().isHidePriceOutVat();
        return PriceDao.calculatePrice(product, dr, station, getMainConnection(), hidePriceOutVat, true);
    }

    @Override
    public void saveKitchenOrderNumber(ProductRef2 documentRef, String number) throws DatabaseException {
        // Replaces the three kitchen attributes in one transaction: all three are deleted, then
        // number is split on semicolons and its first three parts stored, so 12;A7;B9 stores 12,
        // A7 and B9. number must contain at least two semicolons.
        DbConnection3 cgm = getMainConnection();
        final int KITCHEN_ORDER_NUMBER = 39;
        final int KITCHEN_WAYBILL_NUMBER = 40;
        final int KITCHEN_WAYBILL_NUMBER2 = 41;
        try {
            try {
                cgm.beginTransaction();
                Receipts.deleteAttribute(cgm, documentRef, KITCHEN_ORDER_NUMBER, getSettings(), false);
                Receipts.deleteAttribute(cgm, documentRef, KITCHEN_WAYBILL_NUMBER, getSettings(), false);
                Receipts.deleteAttribute(cgm, documentRef, KITCHEN_WAYBILL_NUMBER2, getSettings(), false);

                String[] numbers = Paths.split(number, "[;]");

                Receipts.saveAttribute(cgm, documentRef, getStation(), KITCHEN_ORDER_NUMBER, numbers[0], false, false);
                Receipts.saveAttribute(cgm, documentRef, getStation(), KITCHEN_WAYBILL_NUMBER, numbers[1], false, false);
                Receipts.saveAttribute(cgm, documentRef, getStation(), KITCHEN_WAYBILL_NUMBER2, numbers[2], false, false);
                cgm.commit();
            } catch (DbException ex) {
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
            cgm.release();
        }
    }


    public void persistReceipt(ProductRef2 transactionId) throws DatabaseException {

        try {
            // Calls deactivatePos with the given id on the main connection.
            pl.com.galnolix.pos72db.PosDbOperator.deactivatePos(getMainConnection(), transactionId, true);
        } catch (DbException dbEx) {
            dbEx.printStackTrace();
            throw new DatabaseException(dbEx.getErrorMessage(),dbEx);
        }


    }

    public DataRecord fetchReceipt(ProductRef2 transactionId) throws DatabaseException {
        // Reads through PosDbOperator.readScaleWithParams with the factory.
        try {
            ProductRef2 ref = transactionId;
            DbConnection3 dbConn = getMainConnection();

            return pl.com.galnolix.pos72db.PosDbOperator.readScaleWithParams(ref, dbConn, getSettings(), true);
        } catch (DbException dbEx) {
            dbEx.printStackTrace();
            throw new DatabaseException(dbEx.getErrorMessage(),dbEx);
        } catch(RecordException recEx) {
            recEx.printStackTrace();
            throw new DatabaseException(recEx.getLocalizedMessage(), recEx);
        }
    }

    RecordList fetchDocItems(int tileDocId)  throws DatabaseException  {
        DbConnection3 dbConn = null;

        try {

            // Lists through PosDbOperator.listScales; the session is released in finally.
            dbConn = getMainConnection();
            return pl.com.galnolix.pos72db.PosDbOperator.listScales(dbConn,tileDocId, getSettings());

        } catch (DbException dbEx) {
            dbEx.printStackTrace();
            throw new DatabaseException(dbEx.getErrorMessage(),dbEx);
        } catch(RecordException recEx) {
            recEx.printStackTrace();
            throw new DatabaseException(recEx.getLocalizedMessage(), recEx);
        } finally {
            if (dbConn!=null)
                dbConn.release();
        }

    }

    public DataRecord processReceipt(DataRecord rec, int transactionType) throws DatabaseException {

        try {
            // Writes through PosDbOperator.writeScale with the transaction type and station name.
            DbConnection3 dbConn = getMainConnection();

            return pl.com.galnolix.pos72db.PosDbOperator.writeScale(rec, transactionType, dbConn, getStationName(), getSettings(), true);


        } catch (RecordException recEx) {
            throw new DatabaseException(recEx.getLocalizedMessage(), recEx);
        } catch (DbException dbEx) {
            throw new DatabaseException(dbEx.getLocalizedMessage(), dbEx);
        } catch(ConnectionException connEx) {
            throw new DatabaseException(connEx.getLocalizedMessage(), connEx);
        }





    }

    public void updateReceiptRecord(DataRecord receipt) throws DatabaseException {

        DbConnection3 dbConn = null;

        try {

            // Writes the parameters through PosDbOperator.writeScaleParams.
            dbConn = getMainConnection();
            pl.com.galnolix.pos72db.PosDbOperator.writeScaleParams(receipt, dbConn, getSettings(), true);

        } catch (RecordException recEx) {
            throw new DatabaseException(recEx.getLocalizedMessage(), recEx);
        } catch (DbException dbEx) {
            throw new DatabaseException(dbEx.getLocalizedMessage(), dbEx);

        } catch(ConnectionException connEx) {
            throw new DatabaseException(connEx.getLocalizedMessage(), connEx);
        }

    }

    @Override
    public ReceiptSaveResult recordOperatorWorkTime(ProductRef2 accessKey, boolean isEnd) throws DatabaseException {

        // Logs a work start or end event unless the last event for this access key has the same
        // kind and is less than 24 hours old. A start logged three hours ago causes a second start
        // to be skipped, while an end, or a start 25 hours later, is logged. The result carries
        // proceed and its negation.
        ControlledOperation eventType = null;
        boolean proceed = true;

        try {
            if (isEnd)
                eventType = ControlledOperation.RcpEventOperatorWorkEndTime;
            else
                eventType = ControlledOperation.RcpEventOperatorWorkStartTime;

            DbConnection3 dbConn = getMainConnection();
            
            pl.com.galnolix.pos72db.WorkTimeEvent evt = DrawerCommands.findLastWorkEvent(dbConn, getStation(), accessKey, true);
            if (evt!=null) {

                if (evt.code()==DrawerCommands.eventCode(eventType)) {
                    java.util.Date now = DateUtils.now().toDate();
                    // 24 hours expressed as 86400000 milliseconds.
                    long aDayAgo = now.getTime()-(24*60*60*1000);
                    java.util.Date lastEvtTime = evt.time().toDate();
                    if (aDayAgo<lastEvtTime.getTime()) {
                        // powtórne zgłoszenie tego samego zdarzenia w ciągu doby
                        // traktujemy jako błędne
                        proceed = false;
                    }
                }
            }

            if (proceed) {
                if (isEnd) {
                    DrawerCommands.logWorkEvent(getMainConnection(), ControlledOperation.RcpEventOperatorWorkEndTime, getStation(), accessKey, this.getStationName(), isLocalSyncMode(),true);
                } else {
                    DrawerCommands.logWorkEvent(getMainConnection(), ControlledOperation.RcpEventOperatorWorkStartTime, getStation(), accessKey, this.getStationName(), isLocalSyncMode(),true);

                }
            }

        } catch(Throwable inEx) {
            throw new DatabaseException(inEx.getLocalizedMessage(), inEx);
        }

        return new FlagPair(proceed, !proceed);
    }

    DbConnection3 getActiveConnection() throws DatabaseException {
        // In local-sync mode this is a remote sync session, refused while the shift flag is set;
        // otherwise a main session.
        if (isLocalSyncMode()) {
            if (OperatorShiftDb.getShiftFlag())
                throw new DatabaseException("Nie ma dostępu do bazy zdalnej ponieważ praca na w systemie offline");
            else
                return getLocalDb().openSession();
        } else {
            return getMainConnection();
        }
        
    }

    boolean isSyncOverwriteEnabled() {
        
        // The global overwrite-all setting wins; otherwise SynchronizeDocumentOverwrite in
        // LocalDatabase decides, default false.
        if (pl.com.galnolix.pcpos7.application.main.AppSettings.isOverwriteAll())
            return true;
        
        return config.getBoolean("LocalDatabase","SynchronizeDocumentOverwrite", false);
    }

    int getMaxTimeDifferenceMinutes() {
        // MaxAllowedTimeDifferenceMinutes in LocalDatabase, default 15, used by isClockInSync.
        return config.getInt("LocalDatabase", "MaxAllowedTimeDifferenceMinutes", 15);
    }

    @Override
    public void setRemoteStockDataSource(DataListener stockSource) {
    	
    	// Prints the source's toString() to standard output, builds the stock controller if needed
    	// and sets the source on it; a build failure is printed only.
    	System.out.println("setRemoteStockDataSource: " + stockSource.toString());
    	
        try {
            initStockController(config);
            // Ustawiamy zdalne źródło danych
            stockController.setDataSource(stockSource);
        } catch(DatabaseException dbEx) {
            dbEx.printStackTrace();
        }
        
    }

    @Override
    public ProductRef2 writeOperatorProfile(DataRecord inRecord) throws DatabaseException {

        // Writes the profile with NORMAL mode and returns the stored reference.
        try {
            ProductRef2 ref = PosPremiumOperatorDb.writeProfile(
                    getMainConnection(),
                    inRecord,
                    getSettings(),
                    getStationName(),
                    pl.com.galnolix.pos72db.CurrencyWriteMode.NORMAL, false,
                    true, true);

            return ref;
        } catch(RecordException recEx) {
            throw new DatabaseException(recEx.getMessage(),recEx);
        } catch (DbException inEx) {
            throw new DatabaseException(inEx.getMessage(),inEx);
        }

    }

    @Override
    public DataRecord[] readProductIdBySerialNumber(String key) throws DatabaseException {
        // Uses the remote sync session in local-sync mode while the shift flag is clear, otherwise
        // the main one.
        try {
            
            if (isLocalSyncMode() && !OperatorShiftDb.getShiftFlag())
                return pl.com.galnolix.pos72db.LotQueries.findLotsByNumber(key,true,getSettings(),getLocalDb().openSession(),true);
            else
                return pl.com.galnolix.pos72db.LotQueries.findLotsByNumber(key,true,getSettings(),getMainConnection(),true);
            
        } catch(Throwable th) {
            th.printStackTrace();
            throw new DatabaseException(th.getMessage(), th);
        }
    }

    @Override
    public HashMap<String, Amount> readProductIdsBySerialNumbers(String[] keys)
            throws DatabaseException {
        // Sums remaining quantities by lot number on the main connection, whatever the sync mode.
        try {
            
            return pl.com.galnolix.pos72db.LotQueries.sumRemainingByLotNumbers(keys, getSettings(), getMainConnection(),true);
        } catch(Throwable th) {
            th.printStackTrace();
            throw new DatabaseException(th.getMessage(), th);        	
        }        
    }

    public boolean isInitialized()  {
        // True only after initStockController built the activating controller.
        return changeStockQuantity;
    }

    @Override
    public ReceiptEditor createReceiptEditor() {
        // Each call returns a new editor bound to this controller.
        return new ReceiptEditorAdapter(new ReceiptEditorCallbacks(this));
    }

    @Override
    public RecordCursor readAirlines() throws DatabaseException {

        try {
            return pl.com.galnolix.pos72db.AirlineInfo.listAirlines(getMainConnection(), getSettings());
        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        }

    }

    @Override
    public RecordCursor listClosedCashiers() throws DatabaseException {

        try {
            return pl.com.galnolix.pos72db.AirlineInfo.listClosedCashiers(getMainConnection(), getSettings());
        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        }

    }

    @Override
    public void setActivateProduct(ProductRef2 ref, boolean value) throws DatabaseException {

        try {
            ProductDbAccess.setActive(ref, value,getMainConnection(),
                    getSettings(),
                    true);

        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        }

    }

    @Override
    public void setCorrectedReceiptAsRead(ProductRef2 ref) throws DatabaseException {

        try {

            pl.com.galnolix.pos72db.DbLibDocument.clearReceiptData(ref, getMainConnection(),getSettings(),true);


        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        } catch(RecordException recEx) {
            throw new DatabaseException(recEx.getMessage(), recEx);
        }

    }

    @Override
    public DataRecord buildCashierClearingReport(ProductRef2 cashierId) throws ProcessException2 {

        // Summarizes the operator's latest active cashier clearing: Result, shift close time, cash
        // in the default currency and the non-zero foreign cash converted at its rate. With a null
        // cashierId the operator of the newest active type 0 clearing is used. Without any
        // clearing Result is false.
        DbConnection3 dbConn = null;
        try {

            // The remote sync session is used when offline work is allowed, otherwise the main
            // one; either is released in finally.
            if (isOfflineAllowed()) {
                dbConn = getLocalDb().openSession();
            } else
                dbConn = getMainConnection();

            // Stays -1 when no type 0 clearing exists, and then no clearing is found below.
            int operatorId = -1;

            if (cashierId==null) {
                String sql = " SELECT cashierId FROM CashierClearing " +
                        " WHERE CCId=(select max(ccid) FROM CashierClearing WHERE  type = 0 AND IsActive = 1) ";

                ArrayList params = NamedQueryParams.newParams();
                DataRecord rec = NamedQueryParams.querySingle(dbConn, sql, params, (QueryOptions) null,false);
                if (rec!=null && rec.getValue("cashierid")!=null) {
                    operatorId = AmountFactory.of(rec.getValue("cashierid")).intValue();
                }
            } else
                operatorId = getSettings().getIntValue(cashierId);

            final String sql_query = "select * from CashierClearing where OperatorId = :dOperatorId and IsActive = 1 order by OperationTime desc";
            final String sql_query1 ="select CCP.*, (select IsDefault from Currency C where CCP.CurrencyId = C.CurrencyId) as IsDefaultCurrency, " +
                    " (select Type from PaymentForm PF where CCP.PaymentFormId = PF.PaymentFormId) as PfType, " +
                    " (select CurrencyRate from CCCurrency CCC where CCC.CCId = CCP.CCId and CCC.OperatorId = CCP.OperatorId and CCP.ShiftId = CCP.ShiftId and CCC.CurrencyId = CCP.CurrencyId) as CurrencyRate" +
                    " from CCPayment CCP where CCId = :dCCId and ShiftId = :dShiftId and OperatorId = :dOperatorId order by CurrencyId, PaymentFormId";
            int ccId = -1;
            int shiftId = -1;
            DataMap OutDt = new DataMap();

            ArrayList prms = NamedQueryParams.newParams();
            prms.add(NamedQueryParams.param("dOperatorId", operatorId));
            DataRecord dtRec = NamedQueryParams.querySingle(dbConn,sql_query,prms,(QueryOptions) null,false);
            // Stays null without a clearing, and zero when a clearing exists without
            // default-currency cash.
            Amount totalDefCurr = null;
            if (dtRec!=null) {

                totalDefCurr = AmountFactory.ZERO;

                DatePeriod closeTime = DateUtils.fromDate(dtRec.getDate("ShiftStop"));
                ccId = dtRec.getInt("CCId").intValue();
                shiftId = dtRec.getInt("ShiftId").intValue();

                OutDt.put("Result", true);
                OutDt.put("ShiftCloseTime", closeTime.toDate());

                DataList CashOutValues = new DataList(ValueType.STRUCT);

                prms = NamedQueryParams.newParams();
                prms.add(NamedQueryParams.param("dOperatorId", operatorId));
                prms.add(NamedQueryParams.param("dCCId", ccId));
                prms.add(NamedQueryParams.param("dShiftId", shiftId));
                RecordCursor iReader = NamedQueryParams.query(dbConn, sql_query1, prms,(QueryOptions) null, false);
                while (iReader.next()) {
                    dtRec = iReader.getRecord();

                    DataMap CCPayment = new DataMap();
                    boolean IsDefaultCurrency = (dtRec.getInt("IsDefaultCurrency").intValue()==1) ? true : false;
                    int PfType = dtRec.getInt("PfType").intValue();

                    // Only cash rows count; other payment types are skipped.
                    if (PfType==PaymentTypeCodes.codeOf(Printer.CASH)) {

                        if (IsDefaultCurrency) {
                            // A later default-currency cash row replaces the total rather than
                            // adding to it.
                            totalDefCurr = AmountFactory.of(dtRec.getValue("TotalCashier"));
                        } else {
                            int CurrencyId = getSettings().getIntValue(RecordUtils.toRef(dtRec.getValue("CurrencyId")));
                            Amount CurrencyRate = AmountFactory.of(dtRec.getValue("CurrencyRate"));
                            Amount ValueInCurrency = AmountFactory.of(dtRec.getValue("TotalCashier"));
                            // Foreign amounts are converted to two decimals: 100 at rate 4.3215
                            // gives 432.15.
                            Amount Value = ValueInCurrency.multiply(CurrencyRate).setScale(2);

                            CCPayment.put("CurrencyId", CurrencyId);
                            CCPayment.put("CurrencyRate", CurrencyRate.toBigDecimal());
                            CCPayment.put("ValueInCurrency", ValueInCurrency.toBigDecimal());
                            CCPayment.put("Value", Value.toBigDecimal());

                            // Rows with a zero amount in currency are left out.
                            if (!ValueInCurrency.isZero())
                                CashOutValues.add(CCPayment);
                        }
                    }
                }
                iReader.close();

                OutDt.put("CashOutValues", CashOutValues);
                OutDt.put("CashInDefaultCurrency", totalDefCurr.toBigDecimal());

            } else {
                OutDt.put("Result", false);
            }

            return OutDt;

        } catch(Throwable th) {
            throw new ProcessException2(th.getMessage(), th);
        } finally {
            if (dbConn!=null)
                dbConn.release();
        }
    }

    @Override
    public void runWithProgress(Callback dbConn, String message, String title, boolean isCancelable) throws DatabaseException {

        // Runs the task on a new thread and waits on the callback; an interruption is printed, and
        // the task's error, if any, is thrown afterwards.
        ProgressTask task = new ProgressTask(this, dbConn,message, title, isCancelable);
        new Thread(task).start();

        try {
             dbConn.await();
        } catch(InterruptedOperationException inEx) {
            inEx.printStackTrace();
        }

        if(task.error!=null)
            throw task.error;

    }

    @Override
    public RecordCursor readDispenserTransactionsList(DatePeriod fromTime, DatePeriod toTime) throws DatabaseException {

        try {
            // Lists item information between the two times on the main connection.
            return pl.com.galnolix.pos72db.ItemInfoWriter.listItemInfoBetween(getMainConnection(), fromTime, toTime, true);
        } catch(DbException inEx) {
            throw new DatabaseException(inEx.getMessage(), inEx);
        }
    }

    @Override
    public String readParamConfigTable(String header, String key) throws DatabaseException {
    	// Uses the section name Config with a capital C, while getSetting uses config.
    	try {
    		return pl.com.galnolix.pos72db.DocumentNumberFormats.getConfigValue(getMainConnection(),"Config",header,key,true);
    	} catch(DbException dbEx) {
    		throw new DatabaseException(dbEx.getMessage(),dbEx);
    	} catch(RecordException recEx) {
    		throw new DatabaseException(recEx.getMessage(),recEx);
    	}
    }

    @Override
    public void writeParamConfigTable(String header, String key, String value, boolean update) throws DatabaseException {
    	
    	// update true forces the value; false uses setConfigValue.
    	try {
    		if (update)
    			pl.com.galnolix.pos72db.DocumentNumberFormats.forceConfigValue(getMainConnection(),"Config",header,key,value,true);
    		else		
    			pl.com.galnolix.pos72db.DocumentNumberFormats.setConfigValue(getMainConnection(),"Config",header,key,value,true);
    	} catch(DbException dbEx) {
    		throw new DatabaseException(dbEx.getMessage(),dbEx);
    	}
    }

    @Override
    public void removeParamConfigTable(String header, String key) throws DatabaseException {
    	
    	// Removes the value from the Config section.
    	try {
    		pl.com.galnolix.pos72db.DocumentNumberFormats.removeConfigValue(getMainConnection(), "Config",header,key,true);
    	} catch(DbException dbEx) {
    		throw new DatabaseException(dbEx.getMessage(),dbEx);
    	}
    	
    }

    @Override
    public Amount calculateAmount(ProductRef2 posRef, Amount quantity, ProductRef2 itemRef) throws DatabaseException, DbException {
        // Calculates the amount on the main connection; DbException is declared rather than
        // wrapped.
        return pl.com.galnolix.pos72db.PriceCalculator.calculate(posRef,quantity,itemRef,getMainConnection(), true);
    }

    @Override
    public RecordCursor readReceiptRecordsForId(int[] mask,
                                   DatePeriod fromTime, 
                                   DatePeriod toTime, 
                                   RecordAction target, 
                                   ProductRef2 userRef, 
                                   Integer customerId, 
                                   ReceiptFilter filt) throws ServiceException {

    	// A DatabaseException from getMainConnection is printed and null returned, while library
    	// failures become ServiceException.
    	try {
    		
    		DbConnection3 dbConn = getMainConnection();     		
    		return ReceiptQueries.buildReceiptQuery(dbConn,
    											  mask,
    											  fromTime, 
    											  toTime, 
    											  false, 
    											  getSettings(), 
    											  target,
    											  userRef,
    											  customerId, 
    											  true,
    											  filt);
    	} catch(DbException dbEx) {
    		throw new ServiceException(dbEx.getMessage(),dbEx);
    	} catch(RecordException recEx) {
    		throw new ServiceException(recEx.getMessage(),recEx);
    	} catch(DatabaseException inEx) {
            inEx.printStackTrace();
    		return null; 
    	}
          	

    }    

    @Override
    public RecordCursor listReceiptsInRange(DatePeriod beginDate, 
    		                                DatePeriod endDate,
    		                                ProductRef2 customerRef) throws ServiceException {
    	// Every Throwable becomes ServiceException.
    	try {

    		DbConnection3 dbConn = getMainConnection();
            return ReceiptQueries.findDriverReceipts(dbConn, beginDate, endDate, getSettings(), customerRef);
    	} catch(Throwable inEx) {
    		throw new ServiceException(inEx.getMessage(),inEx);
    	}
    }

    @Override
    public DataRecord readRecordById(int key) throws DatabaseException {
        // Reads the control profile with the given key.
        try {

        	DbConnection3 dbConn = getMainConnection();
            return pl.com.galnolix.pos72db.LotQueries.findControlProfile(key, getSettings(), dbConn, true);
	        
        } catch(DbException dbEx) {
            dbEx.printStackTrace();
            throw new DatabaseException(dbEx.getErrorMessage(), dbEx);
        } catch(RecordException r) {
            r.printStackTrace();
            throw new DatabaseException(r.getLocalizedMessage(), r);
        }
    }

    @Override
    public RecordCursor readMonitoringTypeDefs(int lotId) throws DatabaseException {
        // Lists items for the lot id on the main connection.
        try {
            DbConnection3 dbConn = getMainConnection();
            return pl.com.galnolix.pos72db.ReceiptItemDb.listItems(dbConn, lotId, false, true);
        } catch(DbException inEx) {
            throw new DatabaseException(inEx.getMessage(),inEx);
        }
    }

    @Override
    public void writeMonitoringTypeDefs(DataRecord[] list) throws DatabaseException {
        // Saves all items on one main session.
        try {
            DbConnection3 dbConn = getMainConnection();
            pl.com.galnolix.pos72db.ReceiptItemDb.saveItems(dbConn, list, true);
        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(),dbEx);
        }
    }

    @Override
    public int writeMonitoringEvent(DataRecord inRecord, IdentifierFactory settings)
            throws DatabaseException {
        // Saves one item with the given factory and returns its int result.
        try {
            DbConnection3 dbConn = getMainConnection();
            return pl.com.galnolix.pos72db.ReceiptItemDb.saveItem(dbConn, inRecord, settings,getStationName(), true);
        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(),dbEx);
        }
    }

    @Override
    public void writeMonitoringChange(DataRecord inRecord, boolean value)
            throws DatabaseException {
        // Updates one item with the given flag.
        try {
            DbConnection3 dbConn = getMainConnection();
            pl.com.galnolix.pos72db.ReceiptItemDb.updateItem(dbConn, inRecord, value,true);
        } catch(DbException inEx) {
            throw new DatabaseException(inEx.getMessage(),inEx);
        }
    }

    @Override
    public RecordCursor readMonitoringEvents(DatePeriod fromDate, DatePeriod toDate, int[] accounts, ProductRef2 placeRef, int filterMask, int[] segmentFilter, int[] flagMask, ProductRef2[] udf) throws DatabaseException {

        // Passes every filter through to the library on the main connection.
        try {
            return pl.com.galnolix.pos72db.ReceiptItemDb.listFilteredItems(getSettings(),
                                                   getMainConnection(),
                                                   fromDate,
                                                   toDate,
                                                   accounts,
                                                   placeRef,
                                                   filterMask,
                                                   segmentFilter,
                                                   flagMask,
                                                   udf, true);
        } catch(DbException inEx) {
            throw new DatabaseException(inEx.getMessage(),inEx);
        }

    }

    @Override
    public RecordCursor readLinkedReceiptItemsInfo(String key) throws DatabaseException {
        // Finds item information by the lookup key.
        try {
            return pl.com.galnolix.pos72db.ItemInfoWriter.findItemInfoByKey(getMainConnection(), pl.com.galnolix.pos72db.DescriptionType.LOOKUP_KEY, key, true);
        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        }
    }

    @Override
    public DataRecord getReceiptItemInfo(int posId, int receiptId, int itemId) throws DatabaseException {
        // Builds a map with the item's ids, quantity and storno flag plus three item infos.
        // SentToKitchen is true only for the text true, itemBlockSendToKitchen only for the text 1
        // under info code 29, and UUID is copied as stored; missing or empty values give false.
        try {

            pl.com.galnolix.pos72db.ReceiptItem rcpItems = pl.com.galnolix.pos72db.ReceiptItem.loadItem(getMainConnection(), posId, receiptId,itemId, true);
            DataMap m = new DataMap();

            m.put("PosId",rcpItems.getPosId());
            m.put("ReceiptId",rcpItems.getReceiptId());
            m.put("ReceiptItemId",rcpItems.getReceiptItemId());
            m.put("Quantity",rcpItems.getQuantity().toBigDecimal());
            m.put("IsStorno", (rcpItems.getStorno().intValue()==1) );

            String sentToKitchenLocalValue =
                    pl.com.galnolix.pos72db.ItemInfoWriter.readInfo(getMainConnection(), posId, receiptId, itemId,
                                                    pl.com.galnolix.pos72db.DescriptionType.SENT_TO_KITCHEN, true);

            boolean alreadySentToKitchenFlag = ((sentToKitchenLocalValue== null) || (sentToKitchenLocalValue.isEmpty())) ? false : sentToKitchenLocalValue.equals("true");

            m.put("SentToKitchen", alreadySentToKitchenFlag);

            String itemBlockSendToKitchenValue =
                    pl.com.galnolix.pos72db.ItemInfoWriter.readInfo(getMainConnection(), posId, receiptId, itemId, 29, true);

            boolean itemBlockSendToKitchenFlag ;

            itemBlockSendToKitchenFlag = ((itemBlockSendToKitchenValue== null) || (itemBlockSendToKitchenValue.isEmpty())) ? false : itemBlockSendToKitchenValue.equals("1");

            m.put("itemBlockSendToKitchen", itemBlockSendToKitchenFlag);

            String UUID = pl.com.galnolix.pos72db.ItemInfoWriter.readInfo(getMainConnection(), posId, receiptId, itemId, pl.com.galnolix.pos72db.DescriptionType.UUID, true);
            m.put("UUID",UUID);

            return m;
        } catch(Exception dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        }
    }

    @Override
    public void updateFrozenReceiptItems(DataRecord selection) throws DatabaseException {

        // Finds the receipt by its TransactionUUID, falling back to this station's id and receipt
        // id -1. Then, for each item, it finds the ReceiptItemId by the item's UUID and writes
        // SentToKitchen, plus info code 29 with 1 when blocking is requested. Items whose UUID
        // matches nothing are skipped.
        DbConnection3 dbConnection = getMainConnection();

        try {


            DataRecord rcp = selection.getRecord("Receipt");

            int posId = getSettings().getIntValue(getStation());
            int receiptId = -1;

            ProductRef2 rcpRef = findReceiptByUuid(rcp.getString("TransactionUUID"));
            if (rcpRef!=null) {
                int[] v = getSettings().getIntArrayValue(rcpRef);
                posId = v[0];
                receiptId = v[1];
            }

            RecordList items = rcp.getList("DocItems");
            for(int l=0; l < items.size(); l++) {
                DataRecord itm = (DataRecord)items.get(l);

                boolean  sentToKitchenFlag = itm.getBoolean("SentToKitchen");
                boolean itemBlockSendToKitchenFlag = false;

                if (itm.hasField("itemBlockSendToKitchen"))
                    itemBlockSendToKitchenFlag = itm.getBoolean("itemBlockSendToKitchen");

                RecordCursor result =  pl.com.galnolix.pos72db.ItemInfoWriter.findItemInfoByKey(dbConnection, pl.com.galnolix.pos72db.DescriptionType.UUID, itm.getString("UUID"), false);
                int itemId = -1;
                // With several matching rows the last one's id is kept.
                while(result.next()) {
                    DataRecord rec = result.getRecord();
                    itemId = rec.getInteger("ReceiptItemId").intValue();
                }

                if (itemId > 0) {
                    pl.com.galnolix.pos72db.ItemInfoWriter.writeItemInfo(String.valueOf(sentToKitchenFlag),
                            pl.com.galnolix.pos72db.DescriptionType.SENT_TO_KITCHEN,
                            posId,
                            receiptId,
                            itemId,
                            dbConnection,
                            false);
                }

                if (itemId > 0 && itemBlockSendToKitchenFlag) {
                    // Tutaj oznaczamy pozycję jako blokowaną do wysyłki do kuchni
                    pl.com.galnolix.pos72db.ItemInfoWriter.writeItemInfoCode("1",29,posId,receiptId,itemId,dbConnection,false);
                }
                result.close();
            }



        } catch(Exception inEx) {
            throw new DatabaseException(inEx.getMessage(),inEx);
        } finally {
            if (dbConnection!=null)
                dbConnection.release();
        }




    }

    @Override
    public ProductRef2 findReceiptByUuid(String key) {

        // Null when nothing matches or on failure.
        ProductRef2 ref = null;
        try {

            int[] v = Pos72ReceiptDescription.findByTransaction(getMainConnection(),key, true);
            if (v!=null) {
                ref = getSettings().createIntArrayIdentifier(v);
            }

        } catch(Exception e) {
            e.printStackTrace();;
        }
        
        return ref;
    }

    @Override
    public String readOperatorConfigProfile(ProductRef2 ref, pl.com.galnolix.pos72db.OperatorConfigKey key, String defaultValue) throws DatabaseException {

        // Loads the value by key with the default; the session is released in finally.
        DbConnection3 dbConn = getMainConnection();
        String result = null;
        try {

            result = pl.com.galnolix.pos72db.OperatorConfigStore.loadOperatorConfigByEnum(dbConn,
                                                     getSettings().getIntValue(ref), key, defaultValue, false);

        } catch(Exception inEx) {
            inEx.printStackTrace();
            throw new DatabaseException(inEx.getMessage(), inEx);
        } finally {
            if (dbConn!=null)
                dbConn.release();
        }

        return result;

    }

    @Override
    public void updateOperatorConfigProfile(ProductRef2 ref, pl.com.galnolix.pos72db.OperatorConfigKey key, String subkey, String value) throws DatabaseException {

        // selectDate is saved as one value at index 0. The two column keys are deleted and saved
        // again in 255-character chunks at indexes 0, 1 and so on, so a 600-character value
        // becomes chunks of 255, 255 and 90. Other keys are not written.
        DbConnection3 dbConn = getMainConnection();
        try {
            if(key == pl.com.galnolix.pos72db.OperatorConfigKey.selectDate) {
                pl.com.galnolix.pos72db.OperatorConfigStore.saveOperatorConfigValue(dbConn, getSettings().getIntValue(ref),key,subkey,0,value,true, false);
            }
            else {
                if (key == pl.com.galnolix.pos72db.OperatorConfigKey.documentListColumn ||
                        key == pl.com.galnolix.pos72db.OperatorConfigKey.documentColumn) {

                    int standardDatabaseValueSize = 255;

                    // Usuwamy pozycję a potem wszystko zapisujemy do bazy danych
                    pl.com.galnolix.pos72db.OperatorConfigStore.deleteOperatorConfigByEnum(dbConn, getSettings().getIntValue(ref),key,subkey,false);

                    // Wartość dzielimy na kolejne części po 255 znaków
                    List<String> macroValues = new ArrayList<String>((value.length() + standardDatabaseValueSize - 1) / standardDatabaseValueSize);
                    for (int start = 0; start < value.length(); start += standardDatabaseValueSize)
                        macroValues.add(value.substring(start, Math.min(value.length(), start + standardDatabaseValueSize)));;

                    for (int i=0; i < macroValues.size(); i++) {
                        pl.com.galnolix.pos72db.OperatorConfigStore.saveOperatorConfigValue(dbConn, getSettings().getIntValue(ref),key,subkey,i,macroValues.get(i),false, false);
                    }
                }
            }
        } catch(Exception inEx) {
            inEx.printStackTrace();
            throw new DatabaseException(inEx.getMessage(), inEx);
        } finally {
            if (dbConn!=null)
                dbConn.release();
        }
    }


    @Override
    public DataRecord[] findLotsByNumber(String number) throws DatabaseException {

        // Searches lots by number on the main session, closed in finally.
        DbConnection3 connection = getMainConnection();
        DataRecord[] result;
        try {
            result = LotQueries.findLotsByNumber(number, false, getSettings(), connection, true);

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

        // Finds cleared lots for the receipt item on the main session.
        DbConnection3 connection = getMainConnection();
        RecordList result;
        try {
            result = LotQueries.findClearedLotsByReceiptItem(product, receiptItem, receipt, this.getSettings(), connection);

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
        // Finds the product's lots on the main session.
        DbConnection3 connection = getMainConnection();
        RecordList result;
        try {
            result = LotQueries.findProductLots(productRef, this.getSettings(), connection);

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
    public RecordList findLotEntriesForDocument(ProductRef2 docId) throws DatabaseException {
        // Finds the lot entries of the document; the session is closed in finally.
        DbConnection3 connection = getMainConnection();
        try {
            return LotDao.findForDocument(connection, docId, this.getSettings());
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            connection.close();
        }
    }

    @Override
    public RecordList findLotsForReceiptItem(int actualReceiptId) throws DatabaseException {
        // Receipt item id is turned into an identifier before the lookup.
        DbConnection3 connection = getMainConnection();
        RecordList result;
        try {
            result = LotDao.findForReceiptItem(connection, this.getSettings().createIntIdentifier(actualReceiptId), this.getSettings(), true);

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

        // Finds lot ids for the item and receipt starting from fromLotId.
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

    @Override
    public DataRecord readProductItemsFormulaFromClosedPeriod(ProductRef2 ret, DatePeriod dp, boolean fixed) throws DatabaseException {
        // Reads the document formula for the ret's int value since dp.
        DbConnection3 connection = this.getMainConnection();
        DataRecord result;
        try {
            result = DocumentDao.readSince(connection, IdentifierFactories.create().getIntValue(ret), dp, fixed, true);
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
    public ProductRef2 findIdByExternalId(String ncp) throws DatabaseException {
        // Returns null when no contractor has the number.
        ProductRef2 ret = null;
        DbConnection3 connection = this.getMainConnection();
        try {
            ContractorEntity contractor = ContractorEntity.findByNumber(connection, ncp, true, false);
            if (contractor != null) {
                ret = IdentifierFactories.create().createIntIdentifier(contractor.getId().intValue());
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

    @Override
    public ProductRef2 readCustomerIdByExternalId(String code) throws DatabaseException {
        // Returns null when no contractor code matches.
        ProductRef2 ret = null;
        DbConnection3 connection = this.getMainConnection();
        try {
            ContractorCode p = ContractorCode.findByCode(connection, code, true, false);
            if (p != null) {
                ret = IdentifierFactories.create().createIntIdentifier(p.getId().intValue());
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

    @Override
    public DatePeriod getLastFiscalReportDate() throws DatabaseException {
        // Reads the last fiscal report date for this station.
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
    public PersonType[] readCustomerPersonType() throws DatabaseException {
        // The unreachable throw keeps the RecordException catch legal.
        DbConnection3 connection = null;
        try {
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

    @Override
    public RecordCursor listReceiptsByFilter(int[] receiptTypes, DatePeriod fromDate, DatePeriod toDate, RecordAction action, ReceiptFilter option) throws ServiceException {
        // A DatabaseException is printed and null returned; library failures become
        // ServiceException.
        try {
            if (false) throw (RecordException) null;
            return ReceiptQueries.listByFilter(this.getMainConnection(), receiptTypes, fromDate, toDate, this.getSettings(), action, true, option);
        } catch (DbException | RecordException ex) {
            throw new ServiceException(ex.getMessage(), ex);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public ArrayList<FiscalReportLine> calculateFiscalReportFromDB(DatePeriod period) throws DatabaseException {
        // Totals gross and VAT per VAT rate for this station over the period. Every stored rate
        // first gets zero totals, so rates without sales still appear, and then each sales row
        // adds to the entry with the same rate text. The result follows HashMap order, not any
        // sort.
        DbConnection3 connection = this.getMainConnection();
        RecordCursor vatRatesCursor = null;
        RecordCursor itemsCursor = null;
        ArrayList<FiscalReportLine> result = new ArrayList<>();
        try {
            HashMap<String, RunningTotals> map = new HashMap<>();

            // every known VAT rate starts with zero totals
            vatRatesCursor = VatRateDao.readAll(connection, this.getSettings(), false, false);
            while (vatRatesCursor.hasNext()) {
                DataRecord record = vatRatesCursor.nextRecord();
                Amount value = AmountFactory.parse(record.getString("Value"));
                // Negative stored rates are divided by AmountFactory.FACTOR to two places, the
                // same treatment the sales rows get below.
                if (value.isNegative()) {
                    value = value.divide(AmountFactory.FACTOR, 2);
                }
                this.addVatEntry(map, value, AmountFactory.ZERO, AmountFactory.ZERO);
            }

            itemsCursor = FiscalReportDao.readVatTotals(connection, this.getStation(), period, false);
            while (itemsCursor.hasNext()) {
                DataRecord record = itemsCursor.nextRecord();
                Amount vatRate = AmountFactory.parse(record.getString("vatrate"));
                if (vatRate.isNegative()) {
                    vatRate = vatRate.divide(AmountFactory.FACTOR, 2);
                }
                Amount brutto = AmountFactory.parse(record.getString("brutto"));
                Amount vatAmount = AmountFactory.parse(record.getString("vat"));
                this.addVatEntry(map, vatRate, brutto, vatAmount);
            }

            for (Map.Entry<String, RunningTotals> entry : map.entrySet()) {
                DataMap dm = new DataMap();
                dm.put("brutto", entry.getValue().getGross().toBigDecimal());
                dm.put("Vat", entry.getValue().getVat().toBigDecimal());
                dm.put("vatRateValue", AmountFactory.parse(entry.getKey()).toBigDecimal());
                result.add((FiscalReportLine) VatSummaryConverter.fromMap(dm));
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
     * Adds to the running totals under the rate's text form, or starts new totals with the given
     * amounts.
     */
    private void addVatEntry(HashMap<String, RunningTotals> map, Amount vatRate, Amount grossAmount, Amount vatAmount) {
        if (map.containsKey(vatRate.toString())) {
            map.get(vatRate.toString()).add(grossAmount, vatAmount);
        } else {
            map.put(vatRate.toString(), new RunningTotals(this, grossAmount, vatAmount));
        }
    }

    @Override
    public ArrayList<DataRecord> readCustomerCards(String searchedText) throws DatabaseException {
        // Searches customer cards by text on the main session.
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

    @Override
    public Amount updateLoyaltyPointsOnAccount(Amount amount, ProductRef2 ret) throws DatabaseException, DbException {
        // Recalculates through PriceRules on the main connection.
        return PriceRules.calculate(amount, ret, this.getMainConnection(), true);
    }

    @Override
    public DataRecord customerReadByAccountID(ProductRef2 contractor) throws DatabaseException {
        // Reads the customer record for the account.
        try {
            return CustomerDao.readRecord(contractor, this.getSettings(), this.getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void refreshShiftParams() throws DatabaseException {
        // Refreshes shift parameters through a new DataListener bound to this controller's logger.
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

    @Override
    public HashMap<Integer, DataRecord> readReceiptProductForDocumentById(ProductRef2[] products) throws DatabaseException {
        // Uses StockCache.update on later calls, where other reads reload or refresh.
        if (this.isStationOptionEnabled()) {
            if (this.helper == null) {
                this.helper = StockCache.create(this.getMainConnection(), this.getSettings(), true);
            } else {
                StockCache.update(this.getMainConnection(), this.helper, this.getSettings(), true);
            }
        }
        try {
            return ProductDbAccess.readProductsMapByIds(products, this.storeId, this.getSettings(), this.getMainConnection(), this.isPromotionDiscountDisabled() ? this.helper : null, this.discountWhilePromotion, this.isStockOptionEnabled(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public ProductRef2 getCustomerAccountMotherId(ProductRef2 ncp) throws DatabaseException {
        // Returns null when the feature is off.
        try {
            if (!AppSettings.getInstance().getFeatures().isEnabled()) {
                return null;
            }
            return CustomerDao.findRef(this.getMainConnection(), ncp, this.getSettings(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public RecordCursor readPayInPayoutList(DatePeriod dp, DatePeriod dp1, String string, String string1, ProductRef2 ret) throws DatabaseException {
        // A null ret means this station's posId outside PosAdmin; local-sync mode searches the
        // remote sync session.
        DataRecord dr = null;
        try {
            if (ret == null) {
                if (PosApplication.getMode() != ApplicationMode.PosAdmin) {
                    ret = posId;
                }
            }
            if (this.isLocal()) {
                return PayInOutDao.findDocuments(this.getLocalDb().openSession(), DocumentKind.PAY_IN, dp, dp1, string, string1, ret, null);
            }
            return PayInOutDao.findDocuments(this.getMainConnection(), DocumentKind.PAY_IN, dp, dp1, string, string1, ret, null);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public DataRecord readPosDocPaymentById(ProductRef2 contractor) throws DatabaseException {
        // Reads the pay-in or pay-out receipt on the main connection.
        try {
            return PayInOutDao.readReceipt(contractor, this.getMainConnection(), true);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

    }

    public ArrayList<PostEntry> loadPostEntries(String postId, Integer actualRetId) throws DatabaseException {
        DbConnection3 connection = null;

        try {
            // Loads the post entries on a main session closed in finally.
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
        // Lists fiscal reports between the two dates.
        try {
            return FiscalReportDao.listReports(this.getMainConnection(), dp, dp1);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord readFiscalReportDaily(ProductRef2 ret) throws DatabaseException {
        // Reads one daily fiscal report.
        try {
            return FiscalReportDao.readReport(ret, this.getMainConnection(), true);
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public String[] getVoivodeshipNames() throws DatabaseException {
        // Splits the stored list on semicolons; a missing value gives an empty array.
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

    @Override
    public RecordList createEmptyRecordList() throws DatabaseException {
        // Returns one STRUCT entry per country with CountryId, Name and Code.
        DbConnection3 connection = null;
        DataList result = new DataList(ValueType.STRUCT);
        try {
            connection = this.getMainConnection();
            ArrayList<Country> records = Country.readAll(connection, true, false);
            for (int i = 0; i < records.size(); i++) {
                Country countryRecord = records.get(i);
                DataMap dataMap = new DataMap();
                dataMap.put("CountryId", this.getSettings().createIntIdentifier(countryRecord.getId().intValue()));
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

    @Override
    public DatePeriod readContractorDate(ProductRef2 contractor) throws Exception {
        // Every Throwable becomes a plain Exception.
        try {
            return DocumentDao.readLastUpdate(contractor, this.getMainConnection(), true);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage(), ex);
        }
    }

    @Override
    public void changeStatusForDocument(ProductRef2 receiptRef, int status) throws DatabaseException {
        // Updates the receipt's status.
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

    @Override
    public HashMap<String, String> readAttributes(int type) throws DatabaseException {
        // Maps each VAT value to a product that carries the chosen description. type 1 selects
        // description type 16, any other type 15. A value of -1 stays -1, others move two places
        // left with four decimals, so 23 becomes 0.2300. Several products with one rate keep only
        // the last.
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

            RecordCursor vats = NamedQueryParams.query(connection, "select P.ProductId, VR.Value from Product P join VatRate VR on (P.VatRateId=VR.VatRateId) "
                    + "join ProductDescription PD on (P.ProductId=PD.ProductId and PD.DescType=" + Integer.toString(descType) + ")",
                    NamedQueryParams.newParams(), (QueryOptions) null, false);

            while (vats.hasNext()) {
                DataRecord vat = vats.nextRecord();
                Amount value = AmountFactory.parse(vat.getString("Value"));
                String strValue = null;
                if (value.compareTo(AmountFactory.of(-1)) == 0) {
                    strValue = "-1";
                } else {
                    strValue = value.movePoint(-2).format("0.0000");
                }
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

    @Override
    public void writeAttributes(int type, HashMap<String, String> mapVAT) throws DatabaseException {
        // Reconciles description rows of the chosen type with the product ids in mapVAT's values.
        // Ids already carrying the description are kept, new ones get a row with value 1 at index
        // 0, and rows of products no longer listed are deleted. With stored {3, 8} and map values
        // {3, 5}, 5 gains a row and 8 loses its own. Empty ids are skipped.
        DbConnection3 connection = null;
        try {

            final int descType;
            if (type == 1) {
                descType = 16;
            } else {
                descType = 15;
            }

            connection = this.getMainConnection();

            // products that already carry this description type
            HashSet<String> oldVatProducts = new HashSet<>();

            RecordCursor vats = NamedQueryParams.query(connection, "select P.ProductId from Product P join ProductDescription PD on (P.ProductId=PD.ProductId and PD.DescType=" + Integer.toString(descType) + ")",
                    NamedQueryParams.newParams(), (QueryOptions) null, false);

            while (vats.hasNext()) {
                DataRecord vat = vats.nextRecord();
                oldVatProducts.add(vat.getInteger("ProductId").toString());
            }
            vats.close();

            for (String vatValue : mapVAT.keySet()) {
                String productId = mapVAT.get(vatValue);

                if (productId.length() > 0) {
                    if (oldVatProducts.contains(productId)) {
                        oldVatProducts.remove(productId);
                        continue;
                    }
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
    public void clearAndroBillerFlag(ProductRef2 ret) throws Exception {

        try {
            // Calls DocumentDao.setFlag for the document on the main connection.
            DocumentDao.setFlag(ret, this.getMainConnection(), true);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage(), ex);
        }

    }

    @Override
    public boolean readAndroBillerFlag(ProductRef2 ret) throws Exception {
        try {
            // Reads the document's flag through DocumentDao.isFlagSet.
            return DocumentDao.isFlagSet(ret, this.getMainConnection(), true);
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage(), ex);
        }

    }

    @Override
    public ConsentRecord[] readAvailableConsents(int[] ids) throws DatabaseException {
        // Reads the records with the given ids; the session is closed in finally.
        DbConnection3 connection = null;
        try {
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

    @Override
    public boolean isDatabaseEmpty() throws DatabaseException {
        // True only when ProductGroup, Product, Customer and Receipt all have no rows; limitQuery
        // cuts each query to one row for the connection's dialect.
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
            query_sql1 = NamedQueryParams.limitQuery(connection, 1, query_sql1);
            query_sql2 = NamedQueryParams.limitQuery(connection, 1, query_sql2);
            query_sql3 = NamedQueryParams.limitQuery(connection, 1, query_sql3);
            query_sql4 = NamedQueryParams.limitQuery(connection, 1, query_sql4);
            DataRecord r1 = NamedQueryParams.querySingle(connection, query_sql1, NamedQueryParams.newParams(), (QueryOptions) null, false);
            DataRecord r2 = NamedQueryParams.querySingle(connection, query_sql2, NamedQueryParams.newParams(), (QueryOptions) null, false);
            DataRecord r3 = NamedQueryParams.querySingle(connection, query_sql3, NamedQueryParams.newParams(), (QueryOptions) null, false);
            DataRecord r4 = NamedQueryParams.querySingle(connection, query_sql4, NamedQueryParams.newParams(), (QueryOptions) null, false);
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

    @Override
    public boolean checkDocumentExists(int type, ProductRef2 ncp, DatePeriod dateLess) throws DatabaseException {
        DbConnection3 connection = null;
        try {
            connection = this.getMainConnection();

            // EXISTS with a bare select 1 returns one row or none, so a non-null record means at
            // least one receipt of the type for that POS created before dateLess.
            String receiptQuery = "select 1 WHERE EXISTS  (SELECT receiptID from receipt where PosId = :posId AND Receipt.Type = :docType AND Creation < :dtLess) ";

            ArrayList params = new ArrayList();
            params.add(NamedQueryParams.param("docType", type));
            params.add(NamedQueryParams.param("posId", IdentifierFactories.create().getIntValue(ncp)));

            params.add(NamedQueryParams.param("dtLess", dateLess));

            DataRecord recordSet = NamedQueryParams.querySingle(connection, receiptQuery, params, (QueryOptions) null, false);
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

    public ProductRef2 findDefaultRet() throws DatabaseException {
        DbConnection3 connection = null;
        try {
            connection = this.getMainConnection();
            // Finds the default ret without a filter.
            return PriceRules.findDefault(connection, (Integer) null, false);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    // Whether this controller works on the local-sync database.
    private boolean isLocal() {
        // Same value as isLocalSyncMode().
        return isLocalSyncMode();
    }
}
