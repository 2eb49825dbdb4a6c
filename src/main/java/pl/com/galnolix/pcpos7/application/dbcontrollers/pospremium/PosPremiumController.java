package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.AppType;
import pl.com.galnolix.pcpos7.application.main.StationOptions;
import pl.com.galnolix.pos72db.DocumentFormulaType;
import pl.com.galnolix.pos72db.DbVersion;
import pl.com.galnolix.pos72db.PosConfigParamRow;
import pl.com.galnolix.pos72db.PosDbContext;
import pl.com.galnolix.pos72db.PosGroupRow;
import pl.com.galnolix.pos72db.PosRow;
import pl.com.galnolix.pos72db.StoreContext;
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
import unnamed.PosSettings;
import unnamed.Callback;
import unnamed.ProductRef2;
import unnamed.PromotionOptions;
import unnamed.QueryOptions;
import unnamed.RecordException;
import unnamed.StockMode;
import unnamed.StockOptions;
import unnamed.StorageException;
import unnamed.DbConnection;

class PosPremiumController implements DataAccess2 {
   ConcurrentHashMap<String, ProductRef2> refCache = null;
   ConcurrentHashMap<String, String> valueCache = null;
   // 2 = not read yet, 1 = enabled, 0 = disabled
   private static int stationOptionState = 2;
   StationLink stationLink;
   private Config config;
   private boolean started = false;
   private ProductRef2 posId;
   private ProductRef2 storeId = null;
   private int posNumber = 0;
   private ProductRef2 defaultPosId = null;
   private DbConnection localSyncDb = null;
   private DbConnection remoteSyncDb = null;
   private DbConnection remoteSyncFreezeDb = null;
   DbConnection remoteRebuildDb = null;
   private ArrayList<DataListener2> dataListeners = new ArrayList<>();
   private DbConnection mainDb = null;
   private DbConnection auxDb = null;
   private ChangeNotifier changeNotifier = null;
   private DbVersion localDbVersion = DbVersion.ZERO;
   DbVersion remoteDbVersion = DbVersion.UNVERSION;
   PospremiumDbController stockController = null;
   private boolean discountWhilePromotion = true;
   private boolean changeStockQuantity = false;
   private String drivers = "";
   private boolean useDbSettings;
   private String posCode = "";
   String connectString = "";
   private String userName = "";
   private String serialNo = "";
   private int maxCursors = 1;
   private int refreshInterval = 15;
   private int newResourceTimeout = 10000;
   private Thread workerThread = null;
   private ConnectionListener connectionListener = null;
   private boolean localSyncMode = false;
   private SyncTask syncTask = null;
   private UpdateTask updateTask = null;
   private Thread updateThread = null;
   private DataRecord cachedPosRecord;
   private CacheHolder cacheHolder;
   private DataHolder dataHolder;
   private String globalDbSection = "Database";
   private String applicationSection = "Application";
   boolean loginControlOnLocalSync = false;
   private CacheWorker cacheWorker = null;
   private Thread cacheThread = null;
   private Boolean stockOption = null;
   private Boolean promotionOption = null;
   private Exception lastError = null;
   private boolean errorReported = false;
   private Integer posRecordNumber = null;

   /**
    * The caches are created before the worker starts, so the worker never sees them null. The
    * thread is a daemon, so it does not keep the JVM running.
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
    * Stops the current worker by flag and waits at most 40 × 150 ms = 6 s for its thread to end.
    * After that it replaces the caches and starts a new worker even if the old thread is still
    * alive.
    */
   void restartCacheWorker() {
      if (this.cacheWorker != null) {
         this.cacheWorker.stopRequested = true;
         int attempts = 0;

         try {
            for (; attempts < 40 && this.cacheThread.isAlive(); attempts++) {
               Thread.sleep(150L);
            }
         } catch (Throwable e) {
         }
      }

      this.refCache = null;
      this.valueCache = null;
      this.startCacheWorker();
   }

   // Cache key in the form "<ref>:<group>:<name>"
   final String cacheKey(ProductRef2 ref, String group, String name) {
      String prefix = "";
      String key;
      if (ref == null) {
         key = prefix + "null:";
      } else {
         key = prefix + ref.getKey() + ":";
      }

      String keyWithGroup = key + group + ":";
      return keyWithGroup + name;
   }

   // Cache key without a reference, in the form "-:<group>:<name>"
   private String globalCacheKey(String group, String name) {
      String prefix = "" + "-:";
      String keyWithGroup = prefix + group + ":";
      return keyWithGroup + name;
   }

   static DocumentFormulaType toDbRequest(DataRequest request) {
      return PosPremiumSupport.toDbRequest(request);
   }

   static DataRequest fromDbRequest(DocumentFormulaType request) {
      return PosPremiumSupport.fromDbRequest(request);
   }

   /**
    * A null connection is a no-op. A failed reconnect is only logged at INFO, so callers must not
    * assume the connection is up afterwards.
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
            this.getLogger().log(Level.INFO, "[TPcmRunnableDataUpdate:reconnectIfNecessary] " + connection.getLabel() + "B\u0142\u0105d podczas pr\u00f3by przywr\u00f3cenia po\u0142\u0105czenia z baz\u0105 danych", e);
         }

         if (reconnected) {
            this.getLogger().log(Level.INFO, "[TPcmRunnableDataUpdate:reconnectIfNecessary] " + connection.getLabel() + "Uzyskano po\u0142\u0105czenie z baz\u0105");
         }
      }
   }

   @Override
   public ProductRef2 resolveRef(ProductRef2 ref) throws DatabaseException {
      // In sync mode, and unless RefLookup reports offline, refs are resolved against the remote
      // sync database instead of the main one.
      if (this.isSyncMode() && !RefLookup.isOffline()) {
         return RefLookup.resolve(this.remoteSyncDb.openSession(), ref, true);
      }

      return RefLookup.resolve(this.getMainConnection(), ref, true);
   }

   String getLogPrefix() {
      return "[PosPremium]";
   }

   /**
    * Each call opens a new session on the main connection.
    */
   synchronized DbConnection3 getMainConnection() throws DatabaseException {
      return this.mainDb.openSession();
   }

   private boolean isEnabled() {
      return true;
   }

   public PosSettings getSettings() {
      return PosPremiumSupport.getSettings();
   }

   final Logger getLogger() {
      return PosPremiumSupport.getLogger();
   }

   private boolean isLocalSyncMode() {
      return this.localSyncMode;
   }

   private boolean readLoginControl(Config config) {
      return config.getBoolean(this.globalDbSection, "IsLoginControlOnLocalDbSynch", false);
   }

   boolean isLoginControlOnLocalSync() {
      return this.loginControlOnLocalSync;
   }

   boolean isLoginControlOff() {
      return !this.loginControlOnLocalSync;
   }

   PosPremiumController(String drivers, String connectString, String userName, String serialNo, Callback latch, boolean upgradeSchema) throws StorageException {
      this.posCode = "";
      this.drivers = drivers;
      this.connectString = connectString;
      this.userName = userName;
      this.serialNo = serialNo;
      // This constructor reads no config: it uses 10 cursors and no local sync, and any lookup
      // error or missing Pos is fatal.
      this.maxCursors = 10;
      this.refreshInterval = 15;
      this.localSyncMode = false;
      this.loginControlOnLocalSync = false;
      this.initLocalConnection(false, false, latch, this.localSyncMode, upgradeSchema);

      try {
         this.ensureStoreExists();
      } catch (DatabaseException e) {
         throw new StorageException(e.getMessage(), e);
      }
   }

   PosPremiumController self() {
      return this;
   }

   PosPremiumController(ConnectionMonitor monitor, Config config, boolean useDbSettings, String posCode, boolean connectOption, boolean localSync, Callback latch, String dbSectionOverride, String appSectionOverride) throws StorageException {
      this.config = config;
      this.localSyncMode = localSync;
      this.useDbSettings = useDbSettings;
      this.posCode = posCode;
      // Default section choice: LocalDatabase, Database for PosAdmin, and a non-null override wins
      // over both.
      String section = "LocalDatabase";
      if (AppSettings.getAppType() == AppType.PosAdmin) {
         section = "Database";
      }

      if (dbSectionOverride != null) {
         section = dbSectionOverride;
      }

      if (appSectionOverride != null) {
         this.applicationSection = appSectionOverride;
      }

      // These fields must be filled before initLocalConnection, which opens mainDb from them.
      this.drivers = this.readDrivers(config, section);
      this.connectString = this.readConnectString(config, section);
      this.userName = this.readUserName(config, section);
      this.serialNo = this.readSerialNo(config, section);
      this.maxCursors = this.readMaxCursors(config, section);
      this.refreshInterval = this.readRefresh(config);
      this.loginControlOnLocalSync = this.readLoginControl(config);
      this.newResourceTimeout = this.readNewDbResourceTimeout(config, section);
      // In local sync mode, lookup errors are tolerated and a missing Pos is allowed. Otherwise
      // both are fatal.
      this.initLocalConnection(connectOption, localSync, latch, this.localSyncMode, true);
      ConnectionStatus statusHandler = null;
      if (monitor != null) {
         statusHandler = new ConnectionStatus(this, this.mainDb);
         monitor.setMainHandler(statusHandler);
      }

      if (useDbSettings) {
         this.startCacheWorker();
      }

      if (localSync) {
         this.localSyncDb = this.openConnection(connectOption, this.maxCursors, this.connectString, this.userName, this.serialNo, this.drivers, "[PosPremium-DB_LOCAL_SYNCH]", false, null);
         // The remote connections always read the "Database" section, even when a section override
         // was given for the local one.
         String remoteSection = "Database";
         String remoteDrivers = this.readDrivers(config, remoteSection);
         String remoteConnectString = this.readConnectString(config, remoteSection);
         String remoteUserName = this.readUserName(config, remoteSection);
         String remoteSerialNo = this.readSerialNo(config, remoteSection);
         int remoteMaxCursors = this.readMaxCursors(config, remoteSection);
         RemoteReconnectListener reconnectListener = new RemoteReconnectListener(this);
         // All three remote connections share the same settings. Only the sync and freeze
         // connections get the reconnect listener, and they share one instance.
         this.remoteRebuildDb = this.openConnection(connectOption, remoteMaxCursors, remoteConnectString, remoteUserName, remoteSerialNo, remoteDrivers, "[PosPremium-DB_REMOTE_REBUILD]", true, null);
         this.remoteSyncDb = this.openConnection(connectOption, remoteMaxCursors, remoteConnectString, remoteUserName, remoteSerialNo, remoteDrivers, "[PosPremium-DB_REMOTE_SYNCH]", true, reconnectListener);
         this.remoteSyncFreezeDb = this.openConnection(connectOption, remoteMaxCursors, remoteConnectString, remoteUserName, remoteSerialNo, remoteDrivers, "[PosPremium-DB_REMOTE_SYNCH_FREEZE]", true, reconnectListener);
         Callback upgradeOptions = new Callback();
         if (localSync) {
            DbVersion supportedVersion = DbVersion.current();

            try {
               this.remoteDbVersion = VersionReader.readVersion(this.getLocalDb().openSession(), true);
               if (this.remoteDbVersion.getCode() < supportedVersion.getCode()) {
                  // Option type 0 is YES_NO_OPTION and a result of 0 is YES. Any other answer,
                  // including closing the dialog, aborts startup.
                  if (JOptionPane.showConfirmDialog(null, "<HTML>Wersja bazy zdalnej jest ni\u017csza od wersji obs\u0142ugiwanej!<br>Czy chcesz zrobi\u0107 aktualizacje wersji bazy zdalnej ?", "Wersja bazy zdalnej jest ni\u017csza od wersji obs\u0142ugiwanej", 0) != 0) {
                     throw new StorageException("Wersja bazy zdalnej jest r\u00f3\u017cna od wersji obs\u0142ugiwanej. \n Wersja bazy zdalnej =  " + this.remoteDbVersion.getCode(), "Wersja bazy zdalnej jest r\u00f3\u017cna od wersji obs\u0142ugiwanej. \n Wersja bazy zdalnej =  " + this.remoteDbVersion.getCode());
                  }

                  VersionReader.prepare(this.getLocalDb(), upgradeOptions, this.getLogger(), true, false);
                  this.remoteDbVersion = VersionReader.readVersion(this.getLocalDb().openSession(), true);
               }
            } catch (DatabaseException e) {
               e.printStackTrace();
               this.remoteDbVersion = DbVersion.UNVERSION;
            }
         }

         VersionReader.prepare(this.mainDb, upgradeOptions, this.getLogger(), true, true);
         if (localSync) {
            // This runs after the main schema is prepared, so the copied tables exist locally.
            this.copyPosTablesIfLocalEmpty();
         }

         if (this.posId == null) {
            try {
               if (false) {
                  throw (RecordException) null;
               }

               // The remote database is asked for the Pos record only when the local lookup left
               // posId null. Failure here is fatal.
               DataRecord record = this.remoteSyncDb.findPosRecord(this.posCode);
               if (record != null) {
                  this.posId = record.getRet("PosId");
                  this.posNumber = record.getInteger("Number");
               }
            } catch (DatabaseException e) {
               throw new StorageException("Brak numeru stanowiska w bazie", e);
            } catch (RecordException e) {
               throw new StorageException("Brak numeru stanowiska w bazie", e);
            }
         }

         if (this.defaultPosId == null) {
            try {
               if (false) {
                  throw (RecordException) null;
               }

               DataRecord record = this.remoteSyncDb.findPosRecord("999");
               if (record != null) {
                  this.defaultPosId = record.getRet("PosId");
               }
            } catch (DatabaseException | RecordException e) {
            }
         }

         if (monitor != null) {
            // In local sync mode, the handler passed to setRemoteHandler tracks getLocalDb.
            // Otherwise it is the main-connection handler.
            statusHandler = new ConnectionStatus(this, this.getLocalDb());
         }
      }

      if (monitor != null) {
         this.initAuxConnection(connectOption, localSync, latch);
         monitor.setAuxHandler(new ConnectionStatus(this, this.auxDb));
         monitor.setRemoteHandler(statusHandler);
      }

      // The store must exist before initStockController, which passes storeId to the stock
      // controller.
      try {
         this.ensureStoreExists();
      } catch (DatabaseException e) {
         throw new StorageException(e.getMessage(), e);
      }

      this.discountWhilePromotion = config.getBoolean("DefaultLoyaltyService", "DiscountWhilePromotion", true);

      try {
         this.initStockController(config);
      } catch (DatabaseException e) {
         throw new StorageException(e.getMessage(), e);
      }

      try {
         DataRecord record = this.loadPosRecord(false);
         // The Pos number is cached only when it is present and greater than zero. Any failure
         // here is printed and does not stop construction.
         if (record.hasValue("Number") && record.getInteger("Number") != null && record.getInteger("Number").intValue() > 0) {
            this.posRecordNumber = record.getInteger("Number");
            PosDbContext.setCachedValue(this.posRecordNumber.intValue());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   PosPremiumController(ConnectionMonitor monitor, Config config, boolean useDbSettings, String posCode, boolean connectOption, boolean localSync, Callback latch) throws StorageException {
      this(monitor, config, useDbSettings, posCode, connectOption, localSync, latch, (String)null, (String)null);
   }

   // Copies PosGroup, Pos and PosConfigParam from the remote database when the local one has none
   private void copyPosTablesIfLocalEmpty() throws StorageException {
      DbConnection3 localSession = null;
      DbConnection3 remoteSession = null;

      try {
         // Without both a main and a remote sync connection nothing is checked or copied.
         if (this.mainDb != null && this.remoteSyncDb != null) {
            this.getLogger().log(Level.INFO, "Sprawdzam czy baza lokalna jest pusta");
            boolean posGroupEmpty = true;
            boolean posEmpty = true;
            localSession = this.mainDb.openSession();
            String posGroupQuery = "select * from PosGroup order by PosGroupId";
            String posQuery = "select * from Pos order by PosId";
            RecordCursor posGroupRows = NamedQueryParams.execute(localSession, posGroupQuery, NamedQueryParams.defaultParams(), (QueryOptions)null, false);
            if (posGroupRows.next()) {
               posGroupEmpty = false;
            }

            posGroupRows.close();
            RecordCursor posRows = NamedQueryParams.execute(localSession, posQuery, NamedQueryParams.defaultParams(), (QueryOptions)null, false);
            if (posRows.next()) {
               posEmpty = false;
            }

            posRows.close();
            // The copy runs when either PosGroup or Pos has no rows, not only when both are empty.
            // PosConfigParam is never checked and is always copied along with them.
            if (!posGroupEmpty && !posEmpty) {
               this.getLogger().log(Level.INFO, "Baza lokalna nie jest pusta");
            } else {
               this.getLogger().log(Level.INFO, "Sprawdzone, ze baza lokalna jest pusta");
               remoteSession = this.remoteSyncDb.openSession();
               // Groups are copied first, then Pos, then params ordered by PosGroupId, which
               // matches the order in which the tables were checked.
               RecordCursor remotePosGroups = NamedQueryParams.execute(remoteSession, posGroupQuery, NamedQueryParams.defaultParams(), (QueryOptions)null, false);

               while(remotePosGroups.next()) {
                  DataRecord record = remotePosGroups.getRecord();
                  new PosGroupRow(record).copy(true, localSession, false);
               }

               remotePosGroups.close();
               RecordCursor remotePos = NamedQueryParams.execute(remoteSession, posQuery, NamedQueryParams.defaultParams(), (QueryOptions)null, false);

               while(remotePos.next()) {
                  DataRecord record = remotePos.getRecord();
                  new PosRow(record).copy(true, localSession, false);
               }

               remotePos.close();
               RecordCursor remoteParams = NamedQueryParams.execute(remoteSession, "select * from PosConfigParam order by PosGroupId, ParamGroup, ParamName", NamedQueryParams.defaultParams(), (QueryOptions)null, false);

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
      if (url.toLowerCase().startsWith(prefixes[0].toLowerCase())) {
         int lastIndexOf = url.lastIndexOf("/");
         if (lastIndexOf >= 0) {
            name = url.substring(lastIndexOf + 1);
         }
      }

      return name;
   }

   private boolean isStationOptionEnabled() {
      // The state is static, so the station option is read from config once per JVM and every
      // controller instance shares the answer, even one built with a different config.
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

   private boolean isLotStoreCountEnabled() {
      if (!AppSettings.isStockModuleEnabled()) {
         return false;
      }

      if (!AppSettings.getModuleRegistry().getLotModule().isEnabled()) {
         return false;
      }

      try {
         String features = AppSettings.getStationConfig().getFeatureList();
         if (features != null) {
            // Entries are matched by prefix and are not trimmed. "LotStoreCount2" matches, but "
            // LotStoreCount" after a comma and space does not.
            String[] parts = features.split(",");
            for (String part : parts) {
               if (part.startsWith("LotStoreCount")) {
                  return true;
               }
            }
         }
      } catch (Throwable e) {
      }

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

   private boolean isStockOptionEnabled() {
      // The option is read once per instance and then cached. The promotion check below caches its
      // value the same way.
      if (this.stockOption == null) {
         this.stockOption = StationOptions.readStockOption(this.config);
      }

      return this.stockOption;
   }

   private boolean isPromotionDiscountDisabled() {
      if (this.stockOption == null) {
         this.stockOption = StationOptions.readStockOption(this.config);
      }

      // True when the stock option or promotion option is on, or when DiscountWhilePromotion is
      // false in config.
      return this.stockOption || this.isPromotionOptionEnabled() || !this.discountWhilePromotion;
   }

   private boolean isPromotionOptionEnabled() {
      if (this.promotionOption == null) {
         this.promotionOption = PromotionOptions.readPromotionOption(this.config);
      }

      return this.promotionOption;
   }

   private int readRefresh(Config config) {
      return config.getInt(this.globalDbSection, "Refresh", 15);
   }

   private int readMaxCursors(Config config, String section) throws StorageException {
      try {
         return config.getRequiredInt(section, "MaxCursors");
      } catch (Exception e) {
         throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + " B\u0142\u0105d odczytu parametru konfiguracyjnego <MaxCursors>", e);
      }
   }

   private int readNewDbResourceTimeout(Config config, String section) {
      return config.getInt(section, "NewDbResourceTimeout", 10000);
   }

   private String readSerialNo(Config config, String section) throws StorageException {
      // Only a missing parameter is wrapped here. Other exceptions from config propagate
      // unchanged, unlike MaxCursors, ConnectString and Drivers, where any exception is wrapped.
      try {
         return config.getRequiredString(section, "SerialNo");
      } catch (ConfigException2 e) {
         throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + "Baza zdalna - B\u0142\u0105d odczytu parametru konfiguracyjnego <SerialNo>", e);
      }
   }

   private String readUserName(Config config, String section) throws StorageException {
      try {
         return config.getRequiredString(section, "UserName");
      } catch (ConfigException2 e) {
         throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + " B\u0142\u0105d odczytu parametru konfiguracyjnego <UserName>", e);
      }
   }

   private String readConnectString(Config config, String section) throws StorageException {
      try {
         return config.getRequiredString(section, "ConnectString");
      } catch (Exception e) {
         throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + " B\u0142\u0105d odczytu parametru konfiguracyjnego <ConnectString>", e);
      }
   }

   private String readDrivers(Config config, String section) throws StorageException {
      try {
         return config.getRequiredString(section, "Drivers");
      } catch (Exception e) {
         throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + "B\u0142\u0105d odczytu parametru konfiguracyjnego <Drivers>", e);
      }
   }

   private void initStockController(Config config) throws DatabaseException {
      // Calling this again is a no-op once a controller exists, so the ChangeStockQuantity
      // decision is made only once per instance.
      if (this.stockController != null) {
         return;
      }

      boolean fixOperationDate = config.getBoolean("LocalDatabase", "PoprawiacOperationDate", false);
      this.changeStockQuantity = false;
      // "Y" is the starting value. On the config path the default is "N" and the comparison
      // ignores case, so "y" also enables stock changes.
      String changeStock = "Y";
      if (!this.useDbSettings) {
         changeStock = config.getString(this.applicationSection, "ChangeStockQuantity", "N");
      } else {
         try {
            changeStock = this.getSetting(this.posCode, this.applicationSection, "ChangeStockQuantity");
         } catch (DatabaseException e) {
            try {
               this.putSetting(this.posCode, this.applicationSection, "ChangeStockQuantity", "N");
               changeStock = "N";
            } catch (ConfigException e1) {
            }
         }
      }

      if (changeStock.compareToIgnoreCase("Y") == 0) {
         AccessLevel accessLevel = AccessLevel.YES;
         boolean onlineCheck = StockOptions.isOnlineCheckEnabled(config);
         // The online check is always off in local sync mode, whatever the stock config says.
         if (this.isLocalSyncMode()) {
            onlineCheck = false;
         }

         StockMode stockMode = StockOptions.readMode(config);
         this.stockController = new ReceiptActivator(this.getLogger(), new StockCallbacks(this), accessLevel, this.storeId, this.getSettings(), this.getStationName(), stockMode, onlineCheck, this.posNumber, fixOperationDate);
         this.changeStockQuantity = true;
         // The change hook is registered only for the writing controller. The read-only branch
         // registers nothing.
         PosDbContext.setActiveEx(new StockChangeHook(this));
      } else {
         this.stockController = new PosPremiumDocumentHandler(new ReadOnlyStockCallbacks(this), this.getSettings(), this.getStationName(), this.posNumber);
      }
   }

   @Override
   public PospremiumDbController getController() {
      return this.stockController;
   }

   private void ensureStoreExists() throws DatabaseException {
      ProductRef2 storeRef = this.getSettings().storeRef(1);
      boolean remoteAvailable = true;
      DbConnection3 session = null;

      try {
         if (false) {
            throw (RecordException) null;
         }

         boolean msSqlServer;
         // In local sync mode, when getLocalDb is not connected the check falls back to the main
         // connection and marks the remote side unavailable. A missing store is then fatal instead
         // of being created.
         if (this.isLocalSyncMode()) {
            if (!this.getLocalDb().isConnected()) {
               remoteAvailable = false;
               session = this.getMainConnection();
               msSqlServer = this.mainDb.getDialect() == DbType.MS_SQL_SERVER;
            } else {
               session = this.getLocalDb().openSession();
               msSqlServer = this.remoteSyncDb.getDialect() == DbType.MS_SQL_SERVER;
            }
         } else {
            session = this.getMainConnection();
            msSqlServer = this.mainDb.getDialect() == DbType.MS_SQL_SERVER;
         }

         boolean storeExists = StoreTable.storeExists(session, storeRef, this.getSettings(), false);
         DataMap store = new DataMap();
         store.put("StoreId", storeRef);
         store.put("Name", "Sklep");
         store.put("Number", Integer.valueOf(1));
         if (!storeExists) {
            if (this.isLocalSyncMode() && !remoteAvailable) {
               throw new DatabaseException("Nie ma informacji o magazynie w bazie", "Nie ma informacji o magazynie w bazie lokalnej a baza zdalna nie jest dost\u0119pna");
            }

            StoreTable.saveStore(store, session, this.getSettings(), this.getStationName(), msSqlServer, false);
         }

         // In local sync mode the main database must also hold the store, so it is created there
         // if absent, even after it was found or saved through the other session.
         if (this.isLocalSyncMode() && !StoreTable.storeExists(this.getMainConnection(), storeRef, this.getSettings(), true)) {
            boolean mainMsSqlServer = this.mainDb.getDialect() == DbType.MS_SQL_SERVER;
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

      // storeId is published to PosDbContext and StoreContext only after the store is known to
      // exist. initStockController reads storeId, so this must run first.
      this.storeId = storeRef;
      PosDbContext.setActiveRet(this.storeId);
      StoreContext.setCurrentStoreId(this.storeId);
   }

   private void initLocalConnection(boolean connectOption, boolean tolerateErrors, Callback latch, boolean allowMissingPos, boolean upgradeSchema) throws StorageException {
      try {
         if (false) {
            throw (RecordException) null;
         }

         this.mainDb = this.openConnection(connectOption, this.maxCursors, this.connectString, this.userName, this.serialNo, this.drivers, "[PosPremium-DB_MAIN]", false, null);

         try {
            DataRecord record = this.mainDb.findPosRecord(this.posCode);
            // A missing Pos record is not an error here: posId stays null and initDatabase is
            // skipped. Only a record typed PosPremiumType 2 is rejected outright.
            if (record != null) {
               if (record.getInteger("PosPremiumType").intValue() == 2) {
                  throw new StorageException("Nieprawid\u0142owo skonfigurowane stanowisko kasowe");
               }

               this.posId = record.getRet("PosId");
               this.posNumber = record.getInteger("Number");
               this.initDatabase();
            }

            try {
               DataRecord defaultRecord = this.mainDb.findPosRecord("999");
               // The "999" record becomes the default Pos only when its PosPremiumType is 1. Any
               // error here is ignored and leaves defaultPosId unset.
               if (defaultRecord != null && defaultRecord.getInteger("PosPremiumType").intValue() == 1) {
                  this.defaultPosId = defaultRecord.getRet("PosId");
               }
            } catch (Throwable e) {
            }
         } catch (DatabaseException e) {
            // A failed lookup is fatal unless missing Pos is allowed, and even then only while the
            // main connection has no recorded failures. Otherwise posId is cleared and startup
            // goes on.
            if (!allowMissingPos) {
               throw new StorageException("Brak numeru stanowiska w bazie", e);
            }

            this.posId = null;
            if (this.mainDb.getFailCount() != 0) {
               throw new StorageException("Brak numeru stanowiska w bazie", e);
            }
         }

         if (upgradeSchema) {
            Callback upgradeOptions = new Callback();
            VersionReader.prepare(this.mainDb, upgradeOptions, this.getLogger(), true, false);
         }

         // The version is read even after a tolerated lookup failure. If an exception is tolerated
         // before this line, localDbVersion keeps its initial ZERO.
         this.localDbVersion = VersionReader.readVersion(this.getMainConnection(), true);
      } catch (UnsatisfiedLinkError e) {
         throw new StorageException("[TPosPremiumDbController:initLocalConnection]" + this.getLogPrefix() + " B\u0142\u0105d  podczas \u0142\u0105czenia z baz\u0105 PosPremium: " + e.getMessage(), e);
      } catch (DatabaseException e) {
         if (!tolerateErrors) {
            throw new StorageException("[TPosPremiumDbController:initLocalConnection]" + this.getLogPrefix() + " B\u0142\u0105d podczas pobierania stanowiska kasowego z bazy PosPremium: " + e.getMessage(), e);
         }
      } catch (RecordException e) {
         if (!tolerateErrors) {
            throw new StorageException("[TPosPremiumDbController:<init>]" + this.getLogPrefix() + " B\u0142\u0105d podczas pobierania stanowiska kasowego z bazy PosPremium: " + e.getMessage(), e);
         }
      }
   }
}
