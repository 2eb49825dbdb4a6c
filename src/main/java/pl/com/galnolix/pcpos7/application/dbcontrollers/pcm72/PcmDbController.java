package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import unnamed.ConfigException;
import unnamed.ConfigException2;
import unnamed.Config;
import unnamed.ConnectionFactory;
import unnamed.ConnectionHolder;
import unnamed.ConnectionListener;
import unnamed.CacheHolder;
import unnamed.CacheMode;
import unnamed.DataHolder;
import unnamed.DataListener2;
import unnamed.DataMap;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbType;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.StockChangeMode;
import unnamed.StorageException;
import unnamed.ConnectionException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import unnamed.FormatSettings;
import unnamed.TextFormatter;
import unnamed.ConfigAccessException;
import unnamed.TextMatcher;
import unnamed.ConfigReadException;
import unnamed.DataType;
import unnamed.DataRequest;
import unnamed.ShiftFilterParams;
import unnamed.AccessLevel;
import unnamed.DbException;
import unnamed.ConnectionException2;
import unnamed.DbConnectionFactory;
import unnamed.DataList;
import unnamed.RecordUtils;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataAccessException;
import unnamed.CashierProfile;
import unnamed.Callback;
import unnamed.DocumentField;
import unnamed.ConfigException3;
import unnamed.PointsRules;
import unnamed.IdentifierFactories;
import java.util.HashSet;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSource;
import unnamed.ReadException;
import unnamed.RecordList;
import unnamed.LineCalculator;
import unnamed.SalesDocument;
import unnamed.DocumentLine;
import unnamed.OperatorQueries;
import unnamed.ProgressUnit;
import unnamed.DbHelper;
import unnamed.ConnectionType;
import unnamed.WriteTarget;
import unnamed.RequestStatus;
import java.math.BigInteger;
import unnamed.ConfigParam;
import unnamed.ControlledOperation;
import pl.com.galnolix.pcpos7.application.main.PrivilegeController;
import unnamed.CashierLoginException;
import unnamed.CurrencyFactory;
import unnamed.CurrencyInfo;
import unnamed.LoginAction;
import unnamed.LoginErrorCode;
import unnamed.LoginHandler;
import unnamed.LoginResult;
import java.util.List;
import unnamed.DataListener;
import unnamed.DefaultReceiptEditor;
import unnamed.ReceiptDocument;
import unnamed.FrozenReceiptEditor;
import unnamed.ItemRecords;
import unnamed.KitchenOrders;
import unnamed.PaymentMethod;
import unnamed.ProductQuery;
import unnamed.ProductSerials;
import unnamed.ReceiptChangeSet;
import unnamed.ReceiptEditor;
import unnamed.ReceiptLinks;
import unnamed.ReceiptSaveResult;
import unnamed.RecipeTemplateList;
import unnamed.RecordAction;
import unnamed.RecordSort;
import unnamed.DocumentRecords;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import pl.com.galnolix.pos72db.ConfigProfileType;
import pl.com.galnolix.pos72db.DocumentLink;
import pl.com.galnolix.pos72db.DocumentSummary;
import pl.com.galnolix.pos72db.PaymentSummary;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import unnamed.AppSerializationInfo;
import unnamed.LotStock;
import unnamed.FiscalReportLine;
import unnamed.ConsentRecord;
import unnamed.PersonType;
import unnamed.SortOrder;

class PcmDbController implements DbController {

    private DbLocation dbMode = DbLocation.REMOTE_DB;
    private boolean cacheEnabled2 = false;
    private PcmDbController delegate = null;
    private Integer currentId = PcmDbController.NO_ID;
    private ProductRef2 operator = null;
    String docPrefix = "";
    String code = "";
    private String pathPrefix = "";
    private String schemaName = "";
    private ProductRef2 cachedPrinter = null;
    private CacheMode scope = CacheMode.ALL;
    private Boolean purgePolicy = true;
    private Boolean optionEnabled = true;
    private Boolean printEnabled = true;
    private boolean delegateFlagZapis = false;
    private Boolean cloudFlagTwo = true;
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
    private Integer maxResults = 10;
    private boolean activeOnly = true;
    private boolean forceUniqueBarcodes = true;
    private final String sessionName = "POSSesja";
    private CacheHolder connectionInfo = null;
    private DataHolder connectionData = null;
    String connectString = "";
    private Integer cashRegisterId = 0;
    /**
     * Shared by all instances, and every constructor that connects overwrites it from its
     * provider.
     */
    private static Integer count = 0;
    private ConnectionProvider connectionProvider = null;
    private Thread workerThread = null;
    private PosGroupRowMapper dbContext = null;
    private boolean closed = false;
    private ArrayList<DataListener2> items = null;
    final int maxRetries = 12;
    String appVersion = "7.1.4.0";
    private String configId = "0";
    private String configName;
    int counter = 0;
    int step = 1;
    IdentifierFactory idResolver = null;
    String description;
    final Integer batchSize = 2000;
    private boolean debugEnabled = false;
    private boolean useDbSettings = false;
    private DbType dbVendor = DbType.SYBASE;
    private boolean localDb = false;
    private boolean silentStart = false;
    private boolean monitoringEnabled = true;
    static final Integer NO_ID = -1;
    private static Logger connectionManager = null;
    private int attemptCount = 1;
    private boolean initialized = false;
    SchedulePriceBuffer resultCache;
    private ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    private boolean forced = false;
    private boolean fullTaxFlag = true;
    private int cachedCount = 0;
    /**
     * Static, unlike cacheEnabled2, so the configuration constructor sets it from
     * IsHarmonogramOnPcm72ON for all instances.
     */
    private static boolean cacheEnabled = false;
    private HashMap<String, Integer> warehouseCache = null;
    private Config configReader = null;
    private final String posSyncTable = "POSSynchronizacja";
    private final String posSyncErrorTable = "POSSynchronizacjaTowarBlad";
    private final String productTable = "Towar";
    private final String productMsTable = "Towar_ms";
    private final String dateTimeFormat = "yyyyMMddHHmmss";
    private final String millisFormat = "SSS";
    private boolean adjustTimezone = false;

    @Override
    public RecordCursor loadRei(DatePeriod startDate, DatePeriod endDate, ProductRef2 storeId) throws DatabaseException {
        return ShiftMapper.mapRecords(
                connectionProvider.getConnection(),
                startDate,
                endDate,
                storeId
        );
    }

    /**
     * Reloads the product by the id idResolver gives for ref, in its own transaction. Returns null
     * when the lookup fails.
     */
    @Override
    public ProductRef2 refreshProductRef(ProductRef2 ref) throws DatabaseException, ConfigException {
        DbConnection3 session = connectionProvider.getConnection();
        // Stays true if an exception not caught below leaves the try, so finally still rolls back.
        // Every path releases the session.
        boolean pending = true;
        ProductRef2 result = null;
        try {
            if (false) {
                throw (RecordException) null;
            }
            beginTransaction(session);
            result = ProductRefMapper.select(session, SqlFilter.all(),
                    SqlFilter.of(Integer.valueOf(idResolver.getIntValue(ref)), 1), Boolean.valueOf(false), idResolver);
            commitQuietly(session);
            pending = false;
        } catch (ConfigException ex) {
            rollbackQuietly(session);
            pending = false;
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(session);
            pending = false;
            throw ex;
        } catch (ProductLookupException ex) {
            // A failed lookup yields the empty result
            rollbackQuietly(session);
            pending = false;
            return result;
        } catch (RecordException ex) {
            rollbackQuietly(session);
            pending = false;
            // Wrapped so callers see only the declared exceptions.
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (pending) {
                rollbackQuietly(session);
            }
            session.release();
        }
        return result;
    }

    /**
     * Location tag used as a prefix in log and error messages.
     */
    String describe() {
        return new String("[" + dbMode + "]");
    }

    /**
     * Maps a driver class name, case-insensitively, to the jar it needs, for error messages. An
     * unknown driver gives a placeholder text naming it.
     */
    private String driverLibrary(String driver) {
        String desc = "<nieznana biblioteka dla sterownika " + driver + ">";
        if (driver.compareToIgnoreCase("net.sourceforge.jtds.jdbc.Driver") == 0) {
            desc = "jtds-1.2.jar";
        } else if (driver.compareToIgnoreCase("com.sybase.jdbc3.jdbc.SybDriver") == 0) {
            desc = "jconn3d.jar";
        } else if (driver.compareToIgnoreCase("org.postgresql.Driver") == 0) {
            desc = "postgresql-8.2-504.jdbc3.jar";
        } else if (driver.compareToIgnoreCase("com.sybase.jdbc2.jdbc.SybDriver") == 0) {
            desc = "jconn2.jar";
        }
        return desc;
    }

    PcmDbController(Config configReader, Logger logger, Boolean local, String configId, Boolean silent,
                            boolean useSettings, boolean cacheEnabled2, boolean active, String name,
                            IdentifierFactory idResolver, DbLocation dbMode, DatePeriod dateRange, boolean adjustTimezone,
                            boolean createDelegate) throws StorageException {

        this.adjustTimezone = adjustTimezone;
        this.configReader = configReader;
        this.dbMode = dbMode;

        this.idResolver = idResolver;

        this.cacheEnabled2 = cacheEnabled2;

        this.useDbSettings = useSettings;
        // Static, so each configuration-based construction replaces it for all instances.
        connectionManager = logger;
        localDb = local;
        // The local database is a copy of the remote one: records that carry an id are written with it
        // and products are read without the stock rows of a warehouse. The product, customer and
        // document code tests this mode as flagAc.
        replicationMode = localDb;
        flagAc = localDb;
        silentStart = silent;
        this.configId = configId;
        this.active = active;
        this.date = dateRange;
        appVersion = name;
        String key = "Database";
        // Connection parameters come from the "Database" section, or from "LocalDatabase" for a
        // local controller.
        if (localDb) {
            key = "LocalDatabase";
        }
        try {
            this.monitoringEnabled = configReader.isEnabled(key, "PcmMonitoring");
        } catch (ConfigException2 ex_) {
            this.monitoringEnabled = true;
        }
        // Drivers, ConnectString, UserName, SerialNo and MaxCursors are required. A missing value
        // ends construction with StorageException, whatever silent is.
        try {
            this.description = configReader.getValue(key, "Drivers");
        } catch (ConfigException2 ex) {
            throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd odczytu parametru konfiguracyjnego <Drivers>", ex);
        } catch (Exception e) {
            throw new StorageException("[TPcmDbController:<init>]" + describe() + "Błąd odczytu parametru konfiguracyjnego <Drivers>", e);
        }
        try {
            this.connectString = configReader.getValue(key, "ConnectString");
        } catch (ConfigException2 ex_) {
            throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd odczytu parametru konfiguracyjnego <ConnectString>", ex_);
        } catch (Exception e) {
            throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd odczytu parametru konfiguracyjnego <ConnectString>", e);
        }
        try {
            this.docPrefix = configReader.getValue(key, "UserName");
        } catch (ConfigException2 ex_) {
            throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd odczytu parametru konfiguracyjnego <UserName>", ex_);
        }
        try {
            this.pathPrefix = configReader.getValue(key, "SerialNo");
            // SerialNo feeds both pathPrefix and code. code is passed to ConnectionFactory.open
            // next to the user name.
            this.code = this.pathPrefix;
        } catch (ConfigException2 ex_) {
            throw new StorageException("[TPcmDbController:<init>]" + describe() + "Baza zdalna - Błąd odczytu parametru konfiguracyjnego <SerialNo>", ex_);
        }
        try {
            // A non-numeric value raises NumberFormatException, which the generic catch turns into
            // StorageException.
            this.step = new Integer(configReader.getValue(key, "MaxCursors"));
        } catch (ConfigException2 ex) {
            throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd odczytu parametru konfiguracyjnego <MaxCursors>", ex);
        } catch (Exception e) {
            throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd odczytu parametru konfiguracyjnego <MaxCursors>", e);
        }
        try {
            // Refresh is optional. A missing value falls back to "15" and is logged at INFO.
            this.configName = configReader.getValue(key, "Refresh");
        } catch (ConfigException2 ex) {
            //Nie krytyczne
            this.configName = "15";
            getLogger().log(Level.INFO, "[TPcmDbController:<init>]" + describe() + " Błąd odczytu parametru konfiguracyjnego <Refresh>", ex);
        }

        // Only a remote controller reads FiscalPrinterProductGroup, and "Y" in any case clears
        // activeOnly. Any exception other than ConfigException2 leaves activeOnly at its default
        // true.
        if (this.dbMode == DbLocation.REMOTE_DB) {
            try {
                if (configReader.getValue(key, "FiscalPrinterProductGroup").compareToIgnoreCase("Y") == 0) {
                    this.activeOnly = false;
                } else {
                    this.activeOnly = true;
                }
            } catch (ConfigException2 ex) {
                getLogger().log(Level.WARNING, ex.getMessage());
                this.activeOnly = true;
            } catch (Exception e) {
            }
        } else {
            this.activeOnly = true;
        }
        try {
            Connection connection2 = null;
            boolean enableMonitoring = false;
            // Monitoring is on for an active local controller or when cacheEnabled2 is set.
            if (active && localDb) {
                enableMonitoring = true;
            }
            if (this.cacheEnabled2) {
                enableMonitoring = true;
            }

            // The provider is built before connecting so it is never null. In silent mode a failed
            // connection leaves this unconnected instance in place, and applyStockChangePolicy,
            // hasCurrencies and hasPaymentForms below still call it.
            connectionProvider = new ConnectionProvider(step, pathPrefix, true, true, configId, this.dbMode, active, dateRange);
            //Zaladuj sterownik
            Class.forName(description);
            try {
                connection2 = ConnectionFactory.open(connectString, docPrefix, code, AppSettings.getSettings());
            } catch (Exception ex) {
                // In silent mode the failure is only logged, and construction goes on with the
                // unconnected provider.
                if (silent == false) {
                    throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd podczas łączenia z bazą PcMarketu: " + ex.getMessage(), ex);
                }
                getLogger().log(Level.INFO, "[TPcmDbController:<init>]" + describe() + "Baza zdalna - Błąd podczas łączenia z bazą PcMarketu: " + ex.getMessage(), ex);
            }
            //Sprawdz co udalo sie nawiazac i zapisz
            if (connection2 != null) {
                int limit = 8;
                // fullTaxFlag still holds its default true here, so forced becomes true.
                // applyStockChangePolicy below sets both again for each of the three
                // StockChangeMode values.
                if (fullTaxFlag) {
                    forced = true;
                    limit = 2;
                }
                // Only a successful connection replaces the provider and sets dbVendor,
                // cashRegisterId and schemaName. Otherwise they keep SYBASE, 0 and "".
                connectionProvider = new ConnectionProvider(connection2, step, true, true, configId, pathPrefix, enableMonitoring, this.dbMode, dateRange, active);
                connectionProvider.setSource(connectString, docPrefix, code);
                this.dbVendor = connectionProvider.getDbType();
                this.cashRegisterId = connectionProvider.getCashRegisterId();
                this.schemaName = connectionProvider.getSchemaName();
                // count is static, so each construction overwrites it for every instance. The
                // delegate is built last, so its value wins.
                count = connectionProvider.getCount();
            }
        } catch (ClassNotFoundException ex) {
            if (silent == false) {
                throw new StorageException("<HTML>[TPcmDbController:<init>]" + describe() + "Błąd podczas łączenia się z bazą PcMarketu.<br>Nie można było wczytać biblioteki: "
                        + driverLibrary(description) + ".<br> Sprawdź czy jest w katalogu", ex);
            }
            getLogger().log(Level.INFO, "[TPcmDbController:<init>]" + describe() + "Baza zdalna - Błąd podczas łączenia się z bazą PcMarketu. Nie można było wczytać biblioteki: "
                    + driverLibrary(description) + ".<br> Sprawdź czy jest w katalogu", ex);
        } catch (UnsatisfiedLinkError ex) {
            if (silent == false) {
                throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd podczas łączenia z bazą PcMarketu: " + ex.getMessage(), ex);
            }
            getLogger().log(Level.INFO, "[TPcmDbController:<init>]" + describe() + "Baza zdalna - Błąd podczas łączenia z bazą PcMarketu: " + ex.getMessage(), ex);
        } catch (DatabaseException ex) {
            if (silent == false) {
                throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd podczas łączenia z bazą PcMarketu: " + ex.getMessage(), ex);
            }
            getLogger().log(Level.INFO, "[TPcmDbController:<init>]" + describe() + "Baza zdalna - Błąd podczas łączenia z bazą PcMarketu: " + ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            // Unlike the other connection errors, this one is thrown even in silent mode, and only
            // its message is passed on.
            throw new StorageException(ex.getMessage());
        }
        // With file settings a missing key counts as true. With database settings a read failure
        // stores "Y" and enables the flag, and a failed write is ignored.
        if (this.useDbSettings == false) {
            cacheEnabled = configReader.getBoolean("Application", "IsHarmonogramOnPcm72ON", true);
        } else {
            try {
                if (readConfigValue(configId, "Application", "IsHarmonogramOnPcm72ON").equalsIgnoreCase("Y")) {
                    cacheEnabled = true;
                } else {
                    cacheEnabled = false;
                }
            } catch (DatabaseException ex) {
                try {
                    writeSetting(configId, "Application", "IsHarmonogramOnPcm72ON", "Y");
                } catch (DatabaseException ex1) {
                } catch (ConfigException ex1) {
                }
                cacheEnabled = true;
                getLogger().log(Level.INFO, "Dodałem parametr: IsHarmonogramOnPcm72ON");
            }
        }
        // Always read from the file's "Database" section, whatever useDbSettings and localDb are.
        this.delegateFlagZapis = configReader.getBoolean("Database", "Pcm72ZapisDoParagon", false);
        // Only "Y", in any case, turns printing on. A missing KasPar is written back as "N": to
        // the file on ConfigException2, or through writeSetting on DatabaseException. Any failure
        // leaves printing off. RemoteFiscalReport and RemotePeriodReport below follow the same
        // pattern.
        try {
            String cwalue;
            if (this.useDbSettings == false) {
                cwalue = configReader.getValue("Application", "KasPar");
            } else {
                cwalue = readConfigValue(configId, "Application", "KasPar");
            }
            if (cwalue.compareToIgnoreCase("Y") == 0) {
                this.printEnabled = true;
            } else {
                this.printEnabled = false;
            }
        } catch (ConfigException2 ex) {
            try {
                configReader.setValue("Application", "KasPar", "N");
            } catch (ConfigException2 ex_) {
            }
            getLogger().log(Level.INFO, "Dodałem parametr: KasPar");
            this.printEnabled = false;
        } catch (DatabaseException ex) {
            try {
                writeSetting(configId, "Application", "KasPar", "N");
            } catch (DatabaseException ex1) {
            } catch (ConfigException ex1) {
            }
            getLogger().log(Level.INFO, "Dodałem parametr: KasPar");
            this.printEnabled = false;
        } catch (Exception e) {
            this.printEnabled = false;
        }
        try {
            String cwalue;
            if (this.useDbSettings == false) {
                cwalue = configReader.getValue("Application", "RemoteFiscalReport");
            } else {
                cwalue = readConfigValue(configId, "Application", "RemoteFiscalReport");
            }
            if (cwalue.compareToIgnoreCase("Y") == 0) {
                this.cloudFlagTwo = true;
            } else {
                this.cloudFlagTwo = false;
            }
        } catch (ConfigException2 ex) {
            try {
                configReader.setValue("Application", "RemoteFiscalReport", "N");
            } catch (ConfigException2 ex_) {
            }
            getLogger().log(Level.INFO, "Dodałem parametr: RemoteFiscalReport");
            this.cloudFlagTwo = false;
        } catch (DatabaseException ex) {
            try {
                writeSetting(configId, "Application", "RemoteFiscalReport", "N");
            } catch (DatabaseException ex1) {
            } catch (ConfigException ex1) {
            }
            getLogger().log(Level.INFO, "Dodałem parametr: RemoteFiscalReport");
            this.cloudFlagTwo = false;
        } catch (Exception e) {
            this.cloudFlagTwo = false;
        }
        try {
            String cwalue;
            if (this.useDbSettings == false) {
                cwalue = configReader.getValue("Application", "RemotePeriodReport");
            } else {
                cwalue = readConfigValue(configId, "Application", "RemotePeriodReport");
            }
            if (cwalue.compareToIgnoreCase("Y") == 0) {
                this.includeHidden = true;
            } else {
                this.includeHidden = false;
            }
        } catch (ConfigException2 ex) {
            try {
                configReader.setValue("Application", "RemotePeriodReport", "N");
            } catch (ConfigException2 ex_) {
            }
            getLogger().log(Level.INFO, "Dodałem parametr: RemotePeriodReport");
            this.includeHidden = false;
        } catch (DatabaseException ex) {
            try {
                writeSetting(configId, "Application", "RemotePeriodReport", "N");
            } catch (DatabaseException ex1) {
            } catch (ConfigException ex1) {
            }
            getLogger().log(Level.INFO, "Dodałem parametr: RemotePeriodReport");
            this.includeHidden = false;
        } catch (Exception e) {
            this.includeHidden = false;
        }
        try {
            String cwalue;
            if (this.useDbSettings == false) {
                cwalue = configReader.getValue("Application", "ChangeStockQuantity");
            } else {
                cwalue = readConfigValue(configId, "Application", "ChangeStockQuantity");
            }
            // "N" maps to NO and "NO_WITHOUT_NUMBERING" to its own mode, both case-insensitively.
            // Any other value, and any failure, gives YES, with "Y" written back when the key is
            // missing.
            if (cwalue.compareToIgnoreCase("N") == 0) {
                this.printMode = StockChangeMode.NO;
            } else if (cwalue.compareToIgnoreCase("NO_WITHOUT_NUMBERING") == 0) {
                this.printMode = StockChangeMode.NO_WITHOUT_NUMBERING;
            } else {
                this.printMode = StockChangeMode.YES;
            }
        } catch (ConfigException2 ex) {
            try {
                configReader.setValue("Application", "ChangeStockQuantity", "Y");
            } catch (ConfigException2 ex_) {
            }
            getLogger().log(Level.INFO, "Dodałem parametr: ChangeStockQuantity");
            this.printMode = StockChangeMode.YES;
        } catch (DatabaseException ex) {
            try {
                writeSetting(configId, "Application", "ChangeStockQuantity", "Y");
            } catch (DatabaseException ex1) {
            } catch (ConfigException ex1) {
            }
            getLogger().log(Level.INFO, "Dodałem parametr: ChangeStockQuantity");
            this.printMode = StockChangeMode.YES;
        } catch (Exception e) {
            this.printMode = StockChangeMode.YES;
        }
        // Must run after printMode is settled and after connectionProvider exists, since it calls
        // setLimit on the provider.
        applyStockChangePolicy();
        // With database settings only "N" clears the flag, and any other value keeps the default
        // true. On a read failure "Y" is stored and the flag is left unchanged.
        try {
            if (this.useDbSettings == false) {
                forceUniqueBarcodes = configReader.getBoolean("Application", "ForceUniqueBarcodes", true);
            } else {
                if (readConfigValue(configId, "Application", "ForceUniqueBarcodes").compareToIgnoreCase("N") == 0) {
                    this.forceUniqueBarcodes = false;
                }
            }
        } catch (DatabaseException e) {
            try {
                writeSetting(configId, "Application", "ForceUniqueBarcodes", "Y");
            } catch (DatabaseException ex1) {
            } catch (ConfigException ex1) {
            }
            getLogger().log(Level.INFO, "Dodałem parametr: ForceUniqueBarcodes");
        }
        items = new ArrayList<DataListener2>();
        // A remote database with no currency or payment form gets one default of each, with ids
        // from idResolver. Errors here abort construction unless silent.
        if (!localDb) {
            // Create the default currency and payment form when the database has none
            try {
                if (!connectionProvider.hasCurrencies()) {
                    DataMap values = new DataMap();
                    values.put("CurrencyId", idResolver.createNullIdentifier());
                    values.put("IsDeleted", new Boolean(false));
                    values.put("IsReadOnly", new Boolean(false));
                    values.put("Name", new String("Złoty"));
                    values.put("Rate", BigDecimal.ONE);
                    values.put("Code", new String("PLN"));
                    values.put("Abbreviation", new String("PLN"));
                    values.put("IsDefaultCurrency", new Boolean(true));
                    values.put("IsPayoutAllowed", new Boolean(true));
                    writeCurrency(values);
                }
            } catch (DatabaseException ex) {
                if (silent == false) {
                    throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd podczas sprawdzania konfiguracji" + ex.getMessage(), ex);
                }
                getLogger().log(Level.INFO, "[TPcmDbController:<init>]" + describe() + "Baza zdalna - Błąd podczas sprawdzania konfiguracji" + ex.getMessage(), ex);
            } catch (ConfigException ex) {
                if (silent == false) {
                    throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd podczas sprawdzania konfiguracji" + ex.getMessage(), ex);
                }
                getLogger().log(Level.INFO, "[TPcmDbController:<init>]" + describe() + "Baza zdalna - Błąd podczas sprawdzania konfiguracji" + ex.getMessage(), ex);
            }
            try {
                if (!connectionProvider.hasPaymentForms()) {
                    DataMap values = new DataMap();
                    values.put("PaymentFormId", idResolver.createNullIdentifier());
                    values.put("Name", new String("Gotówka"));
                    values.put("IsChangeAllowed", new Boolean(true));
                    values.put("Type", new Integer(0));
                    values.put("IsDeleted", new Boolean(false));
                    values.put("IsReadOnly", new Boolean(false));
                    writePaymentForm(values);
                }
            } catch (DatabaseException ex) {
                if (silent == false) {
                    throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd podczas sprawdzania konfiguracji" + ex.getMessage(), ex);
                }
                getLogger().log(Level.INFO, "[TPcmDbController:<init>]" + describe() + "Baza zdalna - Błąd podczas sprawdzania konfiguracji" + ex.getMessage(), ex);
            } catch (ConfigException ex) {
                if (silent == false) {
                    throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd podczas sprawdzania konfiguracji" + ex.getMessage(), ex);
                }
                getLogger().log(Level.INFO, "[TPcmDbController:<init>]" + describe() + "Baza zdalna - Błąd podczas sprawdzania konfiguracji" + ex.getMessage(), ex);
            }
        }
        // Local or silent controllers always have the remote reports and enabled off, whatever the
        // settings read above say. The | operator evaluates both operands but gives the same
        // result as ||.
        if (localDb | silent) {
            this.cloudFlagTwo = false;
            this.includeHidden = false;
            this.enabled = false;
        }
        // A cacheEnabled2 controller gets the same overrides.
        if (this.cacheEnabled2) {
            this.cloudFlagTwo = false;
            this.enabled = false;
            this.includeHidden = false;
        }
        // The delegate gets createDelegate false, so nesting stops at one level. It reads the
        // whole configuration again and opens its own connection. It also reassigns the static
        // count, cacheEnabled and connectionManager.
        if (createDelegate) {
            delegate = new PcmDbController(
                    this.configReader,
                    connectionManager,
                    Boolean.valueOf(localDb),
                    this.configId,
                    Boolean.valueOf(silentStart),
                    useSettings,
                    this.cacheEnabled2,
                    active,
                    name,
                    idResolver,
                    dbMode,
                    dateRange,
                    adjustTimezone, false);
        }
    }

    /**
     * Sets the stock-change flags and the connection limit from printMode.
     */
    private void applyStockChangePolicy() {
        // YES and NO allow 8, NO_WITHOUT_NUMBERING only 2. An unmatched value keeps 8 and leaves
        // forced and fullTaxFlag as they were.
        int replNo = 8;
        switch (printMode) {
            case YES:
                forced = false;
                fullTaxFlag = false;
                replNo = 8;
                break;
            case NO:
                forced = true;
                fullTaxFlag = false;
                replNo = 8;
                break;
            case NO_WITHOUT_NUMBERING:
                forced = true;
                fullTaxFlag = true;
                replNo = 2;
                break;
            default:
                break;
        }
        // Set first so the PostgreSQL check below can override it. For example, a local PostgreSQL
        // database in YES mode ends at 2, not 8.
        connectionProvider.setLimit(replNo);
        // Non-remote PostgreSQL databases are limited to 2.
        if (dbMode != DbLocation.REMOTE_DB && connectionProvider.getDbType() == DbType.POSTGRESQL) {
            connectionProvider.setLimit(2);
        }
    }

    /**
     * Builds a controller from explicit connection data without reading any configuration. dbMode
     * stays REMOTE_DB, step stays 1 and configId is "". A null argument fails with
     * NullPointerException at trim, before any connection attempt.
     */
    PcmDbController(String className, String driverUrl, String user, String schema,
                            IdentifierFactory idResolver, DatePeriod dateRange, boolean pooled) throws ProductLookupException, StorageException {
        this.adjustTimezone = false;

        this.idResolver = idResolver;
        this.description = className.trim();
        this.connectString = driverUrl.trim();
        this.code = schema.trim();
        this.pathPrefix = schema.trim();
        this.docPrefix = user.trim();
        int limit = 0;
        boolean enableMonitoring = true;
        String set = "";
        Connection connection;
        // Failures in loading the driver or connecting are all reported as ProductLookupException.
        // This constructor has no silent mode.
        try {
            //Zaladuj sterownik
            Class.forName(description);

            connectionProvider = new ConnectionProvider(step, pathPrefix, true, true, set, dbMode, true, dateRange);

            //Otwórz połączenie
            connection = ConnectionFactory.open(connectString, docPrefix, code, AppSettings.getSettings());
        } catch (ClassNotFoundException ex) {
            throw new ProductLookupException("[TPcmDbController:<init>]" + describe() + " Błąd podczas łączenia z bazą PcMarketu: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new ProductLookupException("[TPcmDbController:<init>]" + describe() + " Błąd podczas łączenia z bazą PcMarketu: " + ex.getMessage(), ex);
        } catch (UnsatisfiedLinkError ex) {
            throw new ProductLookupException("[TPcmDbController:<init>]" + describe() + " Błąd podczas łączenia z bazą PcMarketu: " + ex.getMessage(), ex);
        }
        try {
            limit = 8;
            // applyStockChangePolicy is never called by this constructor, so fullTaxFlag keeps its
            // default true and forced ends up true.
            if (fullTaxFlag) {
                forced = true;
                limit = 2;
            }
            // pooled is passed through, and the provider is always created active with monitoring
            // on.
            connectionProvider = new ConnectionProvider(connection, step, pooled, true, set, pathPrefix, enableMonitoring, dbMode, dateRange, true);
        } catch (DatabaseException ex) {
            throw new StorageException("[TPcmDbController:<init>]" + describe() + " Błąd podczas łączenia z bazą PcMarketu: " + ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new StorageException(ex.getMessage(), ex);
        }
        // Reached only with a connected provider, unlike in the configuration constructor.
        this.dbVendor = connectionProvider.getDbType();
        this.cashRegisterId = connectionProvider.getCashRegisterId();
        this.schemaName = connectionProvider.getSchemaName();
        count = connectionProvider.getCount();
    }


	private Integer defaultId = PcmDbController.NO_ID;

	private Boolean checkOnInit = true;

	private Boolean autoCommit = true;

	private boolean extendedQueries = false;

	private boolean suppressConnectionLog = false;

	private int printState = 1;

	private boolean printStateLocked = false;

	@Override
	public void start(CacheMode scope, ShiftFilterParams filter) {
		this.scope = scope;

		this.dbContext = new PosGroupRowMapper(this, this.delegate, AmountFactory.of(this.configName).toBigDecimal(), this.scope, Boolean.valueOf(this.extendedQueries), this.autoCommit, this.includeHidden, this.enabled);
		this.workerThread = new Thread(this.dbContext, "Aktualizacja");
		this.workerThread.setPriority(Thread.NORM_PRIORITY - 1);
		this.workerThread.start();
	}

	void loadConnectionInfo() throws SQLException, ConfigAccessException, DatabaseException, ConfigReadException {
		connectionProvider.setStateListener(new ConnectionStateListener(this));
		cashRegisterId = connectionProvider.getCashRegisterId();
		schemaName = connectionProvider.getSchemaName();
	}

	public boolean isValid() {
		boolean valid = false;

		valid = this.connectionProvider.isOpen();
		if (!valid && !suppressConnectionLog) {
			connectionManager.log(Level.INFO, "[TPcmConnection:isValid]" + this.describe() + " Wykryto brak połączenia z bazą danych");
		}
		return valid;
	}

	static Logger getLogger() {
		return connectionManager;
	}

	synchronized void notifyListeners(RecordCursor cursor, DataType objectTy, boolean isSubscribed) {
		DataListener2 item = null;
		Boolean matched = false;
		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			if (item.getType() == objectTy) {
				matched = true;
				item.load(cursor, isSubscribed);
			}
		}
		if (!matched) {
			cursor.close();
		}
	}

	@Override
	public void close() {

		this.setClosing(true);
		try {
			if (this.workerThread != null)
				this.workerThread.join(); //Wait for the thread to terminate.
		} catch (InterruptedException e) {
			getLogger().log(Level.INFO, "[TPcmDbController:close]" + this.describe(), e);
		}
		try {
			this.closeShift();
		} catch (DatabaseException e) {
			getLogger().log(Level.INFO, "[TPcmDbController:close]" + this.describe(), e);
		} catch (ConfigException e) {
			getLogger().log(Level.INFO, "[TPcmDbController:close]" + this.describe(), e);
		}
		this.connectionProvider.shutdown();
		if (this.delegate != null)
			this.delegate.close();
	}

	private void beginTransaction(DbConnection3 conn) throws ConfigException {
		try {
			conn.beginTransaction();
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}

	private void commitQuietly(DbConnection3 conn) {
		try {
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}

	private void rollbackQuietly(DbConnection3 conn) {
		try {
			conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}

	@Override
	public int countDocumentItems(DataRequest request, int number, DatePeriod datePeriod) throws DatabaseException, ConfigException {
		DbConnection3 conn = this.connectionProvider.getConnection();
		int res = 0;
		try {
			conn.beginTransaction();
			String whereSql = DbQueries.selectText(conn, DocumentQueries.fromClause(request, false), DocumentQueries.whereClause(request, false), DocumentQueries.orderClause(request), fullTaxFlag, DocumentQueries.groupClause(request));
			if (whereSql.trim().length() == 0) {
				res = DbQueries.countRows(conn, DocumentQueries.countSelect(request, true), DocumentQueries.whereClause(request, true), DocumentQueries.limitClause(request, cashRegisterId.intValue()), cashRegisterId.intValue());
			} else {
				res = DbQueries.countRows(conn, DocumentQueries.countSelect(request, false), DocumentQueries.whereClause(request, false), DocumentQueries.orderClause(request));
			}
			conn.commit();
		} catch (DatabaseException e) {
			rollbackQuietly(conn);
			throw e;
		} catch (SQLException e) {
			rollbackQuietly(conn);
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			return res;
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			if (conn != null) conn.close();
		}
		return res;
	}

	@Override
	public String buildReceiptText(DataRequest request, DatePeriod srvDate, int copyNum, int buyerVatId) throws DatabaseException, ConfigException {
		DbConnection3 conn = this.connectionProvider.getConnection();
		boolean tieHack = false;
		String srvText = "";
		try {
			conn.beginTransaction();
			srvText = DbQueries.selectText(
					conn,
					DocumentQueries.fromClause(request, false),
					DocumentQueries.whereClause(request, false),
					DocumentQueries.orderClause(request),
					fullTaxFlag,
					DocumentQueries.groupClause(request));

			if (srvText.trim().length() == 0) {
				srvText = DbQueries.selectText(
						conn,
						DocumentQueries.fromClause(request, true),
						DocumentQueries.whereClause(request, true),
						DocumentQueries.limitClause(request, cashRegisterId.intValue()),
						fullTaxFlag,
						DocumentQueries.groupClause(request),
						cashRegisterId.intValue());
				// none stored: the default format, which writeDocument numbers a document with
				if (srvText.trim().length() == 0) srvText = DocumentQueries.defaultNumbering(request);
				tieHack = true;
			}
			conn.commit();
		} catch (DatabaseException e) {
			rollbackQuietly(conn);
			throw e;
		} catch (SQLException e) {
			rollbackQuietly(conn);
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {

			conn.close();
		}
		return formatDocument(srvDate, copyNum, srvText, tieHack, buyerVatId);

	}

	static String formatDocument(DatePeriod srvDate, int copyNum, String srvText, boolean tieHack, int buyerVatId) {
		if (tieHack) {
			FormatSettings formatOptions = TextFormatter.createOptions();
			formatOptions.setCopyNumber(copyNum);
			formatOptions.setSource(srvDate);
			formatOptions.setCounter(count);
			formatOptions.setBuyerVatId(buyerVatId);
			String fmtSrvText = TextFormatter.normalizeLetterTokens(srvText);
			return TextFormatter.format(fmtSrvText, formatOptions);
		} else {
			FormatSettings formatOptions = TextFormatter.createOptions();
			formatOptions.setCopyNumber(copyNum);
			formatOptions.setSource(srvDate);
			formatOptions.setCounter(count);
			formatOptions.setBuyerVatId(buyerVatId);
			return TextFormatter.format(srvText, formatOptions);
		}
	}

	@Override
	public AccessLevel getAccessMode() {

		if (this.forced) {
			return AccessLevel.NO;
		} else {
			return AccessLevel.YES;
		}

	}

	@Override
	public boolean isRemote() { return false; }

	public RecordCursor loadPriceList(Timestamp lastUpdated) throws DatabaseException {
		if (debugEnabled) System.out.println("Czekam czas customer");
		return DbQueries.openCursor(this.connectionProvider.getConnection(), CustomerQueries.selectAllQuery(), lastUpdated, this.idResolver);
	}

	public RecordCursor loadProductsByScope(CacheMode scope, Timestamp lastUpdated) throws DatabaseException {
		if (cacheEnabled) {
			if (this.resultCache == null) {
				this.resultCache = SchedulePriceBuffer.loadSchedule(connectionProvider.getConnection(), this.idResolver, true);
			} else {
				SchedulePriceBuffer.refreshFrom(connectionProvider.getConnection(), resultCache, idResolver, true);
			}
		}

		if (debugEnabled) System.out.println("Czekam PS czas " + scope);
		String filter2 = "";
		if (cacheEnabled) {
			Date now = DateUtils.now().toDate();
			try {
				DataRecord headerRec = DbConnectionFactory.querySingle(this.connectionProvider.getConnection(), "SELECT getDate() AS Data", DbConnectionFactory.newParams(), (QueryOptions) null, "Blad przy odczycie aktualnej dady serwera", true);
				now = new Date(headerRec.getDate("Data").getTime());
			} catch (DbException e) {
				e.printStackTrace();
			} catch (RecordException e) {
				e.printStackTrace();
			}
			// also take the products the buffer reports for the period since the last update
			Set<Integer> willSchedule = this.resultCache.collectChangedIds(new Date(lastUpdated.getTime()), now, this.idResolver);

			if (willSchedule.size() > 0) {
				filter2 = filter2 + "OR T.TowId IN ( ";
				Iterator<Integer> it = willSchedule.iterator();
				boolean firstFl = true;
				while (it.hasNext()) {
					if (firstFl) {
						firstFl = false;
					} else {
						filter2 = filter2 + ",";
					}
					filter2 = filter2 + it.next();
				}
				filter2 = filter2 + ")";
			}
		}

		String query = "";
		switch (scope) {
			case ALL:
				query = ProductSqlBuilder.buildProductSelectByStockFilter(this.cashRegisterId.toString(), this.schemaName, filter2, activeOnly, false);
				break;
			case ONLYPACKAGES:
				query = ProductSqlBuilder.buildProductSelectByStockFilter(this.cashRegisterId.toString(), this.schemaName, filter2, activeOnly, true);
				break;
			case NONE:
				return new EmptyRecordCursor(this);
		}
		return DbQueries.openCursor(this.connectionProvider.getConnection(), query, lastUpdated, this.idResolver, this.resultCache);
	}

	@Override
	public ProductRef2 getCurrentId() {
		return idResolver.createNullIdentifier();
	}

	@Override
	public void addListener(DataListener2 listener) {
		for (int i = 0; i < this.items.size(); i++) {
			if (items.get(i) == listener) {
				return;
			}
		}
		this.items.add(listener);
		DataType objectTy = listener.getType();
		dbContext.submit(new TypeListenerTask(this, objectTy));
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	synchronized boolean isClosing() {
		return closed;
	}

	synchronized void setClosing(boolean dropUpdateInfoTable) {

		this.closed = dropUpdateInfoTable;
	}

	@Override
	public boolean acceptsEvent(DataType objectTy) {
		return false;
	}

	@Override
	public boolean isMatch(ProductRef2 data, String predicate, String query, String text) throws ConfigAccessException {

		if (TextMatcher.matches(predicate, text, query, false)) {
			return true;
		}

		return false;
	}

	@Override
	public String convertText(ProductRef2 data, String source, String target) throws ConfigAccessException {
		String plainText = "";
		return TextMatcher.convert(source, target);
	}

	@Override
	public void updateFiscalPrintInfo(ProductRef2 id, DataRecord paymentInfo) throws DatabaseException, ConfigException {
		DbConnection3 conn = this.connectionProvider.getConnection();

		String adjCrSql = "";
		Integer monType = 0;

		try {
			Integer itemId = new Integer(this.idResolver.toId(id));
			conn.beginTransaction();
			DatePeriod srvDate = DbQueries.readServerDate(conn);
			DatePeriod currSrvDate = srvDate;

			if (this.isAdjustTimezone() && paymentInfo.hasField("LastUpdate")) {
				srvDate = DateUtils.fromDate(paymentInfo.getDate("LastUpdate"));
			}

			String newValsSql = DbQueries.buildSaveSql(conn, itemId, DocumentQueries.headerSql(this.extendedQueries), DocumentQueries.updateValues(itemId, paymentInfo, srvDate, currSrvDate));
			Boolean cashFull = false;
			DatePeriod cashTimeZone = DateUtils.now();
			Object toCurrent = null;
			Integer cashId = 0;
			try {
				ProductRef2 sessionRef = paymentInfo.getRef("SessionId");
				if (!sessionRef.isEmpty()) {
					cashTimeZone = DateUtils.fromDate(paymentInfo.getDate("zmTime"));
					cashId = new Integer(this.idResolver.toId(sessionRef));
					cashFull = true;
				}
			} catch (RecordException e) {

			}

			try {
				if (this.monitoringEnabled) {

					if (cashFull) {
						DbQueries.execute(conn,
								ChangeLogSql.insertChangeWithTabQuery((cashFull.booleanValue() ? cashId : defaultId),
										ChangeLogSql.code404,
										Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
										String.format("%s''%s''/%s/", "21(PAR_DF)/", newValsSql, cashTimeZone.format("yyyyMMdd")),
										false, itemId.toString()), cashTimeZone);
					} else {
						if (this.defaultId != NO_ID) {
							DbQueries.executeUpdate(conn,
									ChangeLogSql.insertChangeWithTabQuery((cashFull.booleanValue() ? cashId : defaultId),
											ChangeLogSql.code404,
											Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
											String.format("%s''%s''/%s/", "21(PAR_DF)/", newValsSql, cashTimeZone.format("yyyyMMdd")),
											true, itemId.toString()));
						}
					}
				}
			} catch (Throwable e) {
				getLogger().log(Level.INFO, "[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd zapisu do monitoringu", e);
			}
			conn.commit();
		} catch (DatabaseException e) {
			rollbackQuietly(conn);
			throw new DatabaseException("[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd podczas zapisu potwierdzenia wydruku paragonu", e);
		} catch (SQLException e) {
			rollbackQuietly(conn);
			throw new DatabaseException("[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd podczas zapisu potwierdzenia wydruku paragonu", e);
		} catch (ConnectionException2 e) {
			rollbackQuietly(conn);
			throw new DatabaseException("[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd podczas zapisu potwierdzenia wydruku paragonu", e);
		} catch (ConnectionException e) {
			throw new ConfigException("[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd podczas zapisu potwierdzenia wydruku paragonu", e);
		} catch (RecordException e) {
			throw new ConfigException("[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd podczas zapisu potwierdzenia wydruku paragonu", e);
		} finally {
			conn.close();
		}

		if (this.printEnabled) {
			conn = this.connectionProvider.getConnection();
			try {
				conn.beginTransaction();
				DbQueries.linkPrint(conn, id, this.schemaName, PositionFlag.ONE_POSITION, null, this.idResolver);
				conn.commit();
			} catch (DatabaseException e) {
				rollbackQuietly(conn);
				throw e;
			} catch (SQLException e) {
				rollbackQuietly(conn);
				throw new DatabaseException(e.getMessage(), e);
			} catch (ConnectionException2 e) {
				rollbackQuietly(conn);
				throw new DatabaseException(e.getMessage(), e);
			} catch (ConnectionException e) {
				e.printStackTrace();
				throw new ConfigException(e.getMessage(), e);
			} finally {
				conn.close();
			}
		}

		if (this.autoCommit2) {
			this.linkFiscalPrint(id, this.operator, Boolean.valueOf(false), true);
		}
	}

	private void linkFiscalPrint(ProductRef2 toId, ProductRef2 fromId, Boolean commit, boolean localTx) throws DatabaseException, ConfigException {
		if (fromId == null) {
			return;
		}

		DbConnection3 conn = connectionProvider.getConnection();

		Integer cashId;
		try {
			cashId = new Integer(idResolver.toId(fromId));
			if (localTx) conn.beginTransaction();
			ProductRef2 SessionId = DbQueries.lookupRef(conn, QueryParams.shiftQuery(), QueryParams.shiftParams(cashId, 1), Boolean.valueOf(false), idResolver);
			// only documents of kind 70 get the link
			if (DbQueries.readKind(conn, Integer.valueOf(idResolver.toId(SessionId))).code == 70) {
				DbQueries.linkPrint(conn, SessionId, toId, commit, this.schemaName, this.idResolver);
			}
			if (localTx) conn.commit();
		} catch (DatabaseException e) {
			if (localTx) rollbackQuietly(conn);
			throw e;
		} catch (ProductLookupException e) {
			if (localTx) rollbackQuietly(conn);
			return;
		} catch (SQLException e) {
			if (localTx) rollbackQuietly(conn);
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			if (localTx) rollbackQuietly(conn);
			return;
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (RecordException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			conn.close();
		}
	}

	@Override
	public int reserveReceiptSystemNumber() throws DatabaseException, ConfigException {
		DataMap rec = new DataMap();
		rec.put("DocId", idResolver.createNullIdentifier());
		rec.put("DateTime", DateUtils.now().toDate());
		rec.put("DocCounter", new Integer(0));
		rec.put("DocNumber", new String(""));
		rec.put("OperatorId", this.operator.asString());
		rec.put("TotalBrutto", BigDecimal.ZERO);
		rec.put("TotalNetto", BigDecimal.ZERO);
		rec.put("TotalVat", BigDecimal.ZERO);
		rec.put("DepositSold", BigDecimal.ZERO);
		rec.put("DepositReturned", BigDecimal.ZERO);
		rec.put("TotalToPay", BigDecimal.ZERO);
		rec.put("VatRateInfo", new DataList(ValueType.STRUCT));
		rec.put("CurrencyInfo", new DataList(ValueType.STRUCT));
		rec.put("DocItems", new DataList(ValueType.STRUCT));
		rec.put("DeletedDocItems", new DataList(ValueType.STRUCT));
		rec.put("DeletedVatRateInfo", new DataList(ValueType.STRUCT));
		DataRecord output = this.writeDocument(rec, DataRequest.NO_ACTIVE_RECEIPT);
		Integer res = 0;
		try {
			ProductRef2 createdId = output.getRef("DocId");
			res = new Integer(this.idResolver.toId(createdId));
		} catch (RecordException e) {

			throw new DatabaseException("[TPcmDbController::reserveReceiptSystemNumber]" + this.describe() + ": " + e.getMessage(), e);
		}
		return res;
	}

	private void setPrintState(int state) {
		if (this.printStateLocked) return;
		this.printState = state;
	}

	private int getPrintState() {
		return this.printState;
	}

	public void suppressPrint(boolean state) {
		this.printState = 0;
		this.printStateLocked = state;
	}

	public void resumePrint() {
		this.printState = 1;
		this.printStateLocked = false;
	}

	@Override
	public Amount getProductPrice(ProductRef2 id) throws DatabaseException, ConfigException {
		if (this.forced) return AmountFactory.ZERO;

		DbConnection3 conn = connectionProvider.getConnection();
		Amount res = null;
		try {
			conn.beginTransaction();
			res = AmountFactory.of(DbQueries.readPrice(conn, DataRecordQueries.stockQuery(id, cashRegisterId)));
			conn.commit();
		} catch (DatabaseException e) {
			rollbackQuietly(conn);
			throw e;
		} catch (SQLException e) {
			rollbackQuietly(conn);
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			rollbackQuietly(conn);
			return res;
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			conn.close();
		}
		return res;
	}

	private boolean updateStock(DbConnection3 conn, ProductRef2 id, Amount quantity, boolean delta, int printSetting) throws DatabaseException {
		DataRecord paramRec;
		Boolean res;
		try {
			paramRec = DbQueries.changeStock(conn, new Integer(idResolver.toId(id)), quantity, printSetting, delta, this.cashRegisterId.toString());
			res = paramRec.getBoolean("result").booleanValue();
			DataMap response = new DataMap();
			response.put("quantity", paramRec.getValue("quantity"));
			response.put("ProdId", id.asString());
			this.notifyListeners(RecordUtils.toCursor(response), DataType.PRODUCT_STOCK, false);
			return res;
		} catch (RecordException e) {

			e.printStackTrace();
			return true;
		}
	}

	@Override
	public boolean changeStock(ProductRef2 id, Amount quantity, boolean delta) throws DatabaseException, ConfigException {
		if (forced) return true;

		DbConnection3 conn = connectionProvider.getConnection();
		boolean res = false;
		try {
			conn.beginTransaction();
			res = this.updateStock(conn, id, quantity, delta, 1);
			conn.commit();
			return res;
		} catch (DatabaseException e) {
			rollbackQuietly(conn);
			throw e;
		} catch (SQLException e) {
			rollbackQuietly(conn);
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			conn.close();
		}
		return res;
	}

	public RecordCursor getAllProducts() throws DatabaseException {
		if (cacheEnabled) {
			if (this.resultCache == null) {
				this.resultCache = SchedulePriceBuffer.loadSchedule(connectionProvider.getConnection(), this.idResolver, true);
			} else {
				SchedulePriceBuffer.refreshFrom(connectionProvider.getConnection(), resultCache, idResolver, true);
			}
		}
		return getProducts(scope, true, extendedQueries, resultCache);
	}

	public RecordCursor getProducts(CacheMode scope, boolean live) throws DatabaseException {
		return getProducts(scope, live, false, null);
	}

	private RecordCursor getProducts(CacheMode scope, boolean live, boolean asOfFlag, SchedulePriceBuffer resultCache) throws DatabaseException {
		if (debugEnabled) System.out.println("Czekam PS towary");

		DbConnection3 conn = this.connectionProvider.getConnection();
		if (this.isReady()) {
			return DbQueries.openCursor(conn, ProductSqlBuilder.buildActiveProductsUpToIdSelect(this.cashRegisterId.toString(), this.schemaName, this.activeOnly, this.batchSize), this.idResolver, this.resultCache);
		}
		String query = "";
		switch (scope) {
			case ALL:
				if (cacheEnabled2) {
					query = ProductSqlBuilder.buildAllProductsSelect(false, live);
					break;
				}
				query = ProductSqlBuilder.buildFilteredProductSelect(this.cashRegisterId.toString(), this.schemaName, this.activeOnly, false, live, asOfFlag);
				break;
			case ONLYPACKAGES:
				if (cacheEnabled2) {
					query = ProductSqlBuilder.buildAllProductsSelect(true, live);
					break;
				}
				query = ProductSqlBuilder.buildFilteredProductSelect(this.cashRegisterId.toString(), this.schemaName, this.activeOnly, true, live, asOfFlag);
				break;
			default:
				break;
		}
		return DbQueries.openCursor(conn, query, this.idResolver, resultCache);
	}

	@Override
	public DataRecord getUnitName(ProductRef2 id) throws DatabaseException {
		if (this.debugEnabled) {
			System.out.println("Czekam unitname by id");
		}

		DbConnection3 conn = this.connectionProvider.getConnection();
		Integer unitId;
		try {
			unitId = new Integer(this.idResolver.toId(id));
		} catch (RecordException e) {

			throw new DatabaseException(e.getMessage(), e);
		}
		return DbQueries.readUnitName(conn, UnitSql.unitByIdQuery(unitId), idResolver);
	}

    private boolean autoRefund = false;
    private boolean replicationMode = false;
    ControllerExtension extension;
    private final String timestampFormat = "yyyyMMddHHmmss";

    @Override
    public DataRecord writeUnitName(final DataRecord rec) throws DatabaseException, ConfigException {
        if (debugEnabled) {
            System.out.println("Czekam unitname buf");
        }

        DataRecord out = null;
        DbConnection3 connection = connectionProvider.getConnection();  // Pobierz połączenie z puli
        try {
            connection.beginTransaction();

            /* Tłumaczenie NO_ID */
            if (replicationMode == false) {
                // Outside replication mode every write is an insert, whatever id the record
                // carries.
                out = DbQueries.saveUnitName(connection, rec,
                        UnitSql.saveUnitQuery(rec), UnitSql.unitParams(rec, idResolver),
                        getLastIdQuery(), idResolver);
            } else {
                // In replication mode an empty id still means a new row. A filled id is translated
                // to the server id and checked for existence, and that result picks both the write
                // query and its values.
                ProductRef2 unitNameId = rec.getId("UnitNameId");
                if (unitNameId.isEmpty()) {
                    out = DbQueries.saveUnitName(connection, rec,
                            UnitSql.saveUnitQuery(rec), UnitSql.unitParams(rec, idResolver),
                            getLastIdQuery(), idResolver);
                } else {
                    int unitNameServerId = idResolver.getIntValue(unitNameId);
                    Integer unitId = new Integer(unitNameServerId);

                    Boolean exists = DbQueries.recordExists(connection, UnitSql.unitExistsQuery(), unitId, "Jednostka miary");
                    out = DbQueries.saveUnitName(connection, rec,
                            UnitSql.insertOrUpdateUnitQuery(exists), UnitSql.unitParamsWithId(rec, exists, idResolver),
                            getLastIdQuery(), idResolver);
                }
            }

            // Reset cache 
            notifyListeners(RecordUtils.toCursor(out), DataType.UNIT_NAME, false);

            // The cache reset runs inside the transaction, so an exception from it rolls the write
            // back instead of committing it.
            connection.commit();
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:unitNameWrite]" + describe() + "Błąd przy odczycie ID jednostki miary ", re);
        } catch (ConnectionException2 e) {
        } catch (SQLException se) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:unitNameWrite]" + describe() + "Błąd przy odczycie ID jednostki miary ", se);
        } catch (ConnectionException e) {
            throw new ConfigException("[TPcmDbController:unitNameWrite]" + describe() + "Błąd przy odczycie ID jednostki miary ", e);
        } finally {
            // Released on every path, including the rethrows above.
            connection.release();
        }
        return out;
    }

    public RecordCursor loadUnitNames() throws DatabaseException {
        if (debugEnabled) {
            System.out.println("Czekam unitname buf");
        }

        DbConnection3 connection = connectionProvider.getConnection();
        return DbQueries.loadUnitNames(connection, UnitSql.listUnitsQuery(), idResolver);
    }

    @Override
    public DataRecord updateUnitName(final ProductRef2 id) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();

        DataRecord out = null;

        try {

            beginTransaction(connection);

            // The client-side id is translated to the server id before any SQL is built from it.
            int unitServerId = idResolver.getIntValue(id);
            Integer unitId = new Integer(unitServerId);
            /* Tłumaczenie NO_ID */

            out = DbQueries.updateUnitName(connection, id, UnitSql.unitUsageQuery(unitId), UnitSql.deleteUnitQuery(unitId), UnitSql.unitInUseMessage());
            notifyListeners(RecordUtils.toCursor(out), DataType.UNIT_NAME, false);

            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException(re.getMessage(), re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    @Override
    public DataRecord loadVatRate(final ProductRef2 id) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();

        try {

            /* Tłumaczenie NO_ID */
            int unitServerId = idResolver.getIntValue(id);
            Integer vatId = new Integer(unitServerId);

            return DbQueries.loadVatRate(connection, VatRateSql.vatRateByIdQuery(vatId), idResolver);
        } catch (RecordException re) {
            throw new DatabaseException(re.getMessage(), re);
        }
    }

    @Override
    public DataRecord writeVatRate(final DataRecord rec) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();

        DataRecord out = null;

        try {
            beginTransaction(connection);
            if (replicationMode == false) {
                out = DbQueries.saveVatRate(connection, rec,
                        VatRateSql.saveVatRateQuery(rec), VatRateSql.vatRateParams(rec, idResolver),
                        getLastIdQuery(), idResolver);
            } else {
                ProductRef2 vatRateId = rec.getId("VatRateId");
                if (vatRateId.isEmpty()) {
                    out = DbQueries.saveVatRate(connection, rec,
                            VatRateSql.saveVatRateQuery(rec), VatRateSql.vatRateParams(rec, idResolver),
                            getLastIdQuery(), idResolver);
                } else {
                    int vatRateServerId = idResolver.getIntValue(vatRateId);
                    Integer vatRate = new Integer(vatRateServerId);
                    Boolean exists = DbQueries.recordExists(connection, VatRateSql.vatRateExistsQuery(), vatRate, "Stawka vat");
                    out = DbQueries.saveVatRate(connection, rec,
                            VatRateSql.insertOrUpdateVatRateQuery(exists), VatRateSql.vatRateParamsWithId(rec, exists, idResolver),
                            getLastIdQuery(), idResolver);
                }
            }

            // Reset cache 
            notifyListeners(RecordUtils.toCursor(out), DataType.VAT_RATE, false);

            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:vatRateWrite]" + describe() + "Błąd przy odczycie ID stawki vat ", re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    @Override
    public DataRecord updateVatRate(final ProductRef2 id) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();

        DataRecord out;

        try {
            beginTransaction(connection);

            int vatRateServerId = idResolver.getIntValue(id);
            Integer vatId = new Integer(vatRateServerId);

            out = DbQueries.updateVatRate(connection, id, VatRateSql.vatRateUsageQuery(vatId),
                    VatRateSql.deleteVatRateQuery(vatId), VatRateSql.vatRateInUseMessage());
            notifyListeners(RecordUtils.toCursor(out), DataType.VAT_RATE, false);
            commitQuietly(connection);

        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException(re.getMessage(), re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    public RecordCursor loadVatRates() throws DatabaseException {
        DbConnection3 db = connectionProvider.getConnection();
        return DbQueries.loadVatRates(db, VatRateSql.listVatRatesQuery(), idResolver);
    }

    @Override
    public DataRecord readPrepaidUser(final ProductRef2 id) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        try {
            /* Tłumaczenie NO_ID */
            int operatorServerId = idResolver.getIntValue(id);
            Integer operatorId = new Integer(operatorServerId);
            
            // The two registry keys must match the ones writeOperator deletes and inserts.
            return DbQueries.loadOperator(connection, OperatorSql.selectOperatorById(operatorId, "PcPos7PrepaidUser", "PcPos7PrepaidPwd"), idResolver);
        } catch (RecordException re) {
            throw new DatabaseException(re.getMessage(), re);
        } finally {
            connection.release();
        }
    }

    @Override
    public DataRecord writeOperator(final DataRecord rec) throws DatabaseException, ConfigException {
        DataRecord out = null;

        DbConnection3 connection = connectionProvider.getConnection();
        // True only outside replication mode. It goes unchanged to every saveOperator call.
        final boolean p2 = !replicationMode;

        try {
            beginTransaction(connection);

            if (replicationMode == false) {
                out = DbQueries.saveOperator(connection, rec,
                        OperatorSql.getSaveOperatorQuery(rec), OperatorSql.buildOperatorSaveList(rec, idResolver),
                        OperatorSql.insertOperatorRightsQuery(), OperatorSql.buildOperatorRightsList(rec),
                        OperatorSql.checkOperatorIdentQuery(rec, idResolver),
                        OperatorSql.checkOperatorIdentMessage(rec), p2, getLastIdQuery(), idResolver);
            } else {
                ProductRef2 operatorId = rec.getRef("OperatorId");
                if (operatorId.isEmpty()) {
                    out = DbQueries.saveOperator(connection, rec,
                            OperatorSql.getSaveOperatorQuery(rec), OperatorSql.buildOperatorSaveList(rec, idResolver),
                            OperatorSql.insertOperatorRightsQuery(), OperatorSql.buildOperatorRightsList(rec),
                            OperatorSql.checkOperatorIdentQuery(rec, idResolver),
                            OperatorSql.checkOperatorIdentMessage(rec), p2, getLastIdQuery(), idResolver);
                } else {
                    int operatorServerId = idResolver.getIntValue(operatorId);
                    Integer operatorIdx = new Integer(operatorServerId);
                    Boolean exists = DbQueries.recordExists(connection, OperatorSql.selectOperatorByIdQuery(), operatorIdx, "Użytkownik");
                    out = DbQueries.saveOperator(connection, rec,
                            OperatorSql.getWriteOperatorQuery(exists), OperatorSql.buildOperatorSaveListWithId(rec, exists, idResolver),
                            OperatorSql.insertOperatorRightsQuery(), OperatorSql.buildOperatorRightsList(rec),
                            OperatorSql.checkOperatorIdentQuery(rec, idResolver),
                            OperatorSql.checkOperatorIdentMessage(rec), p2, getLastIdQuery(), idResolver);
                }
            }

            // Dla operatora pcposa zapisz (lub usuń) wpisy rejestrowe prepaidu
            String operatorId1 = out.getString("Identifier");
            // Both prepaid registry entries are always deleted first. An empty PrepaidUser or
            // PrepaidPassword therefore leaves no entry rather than keeping the previous one.
            DbQueries.deleteRegistryEntries(connection, "PcPos7PrepaidUser", operatorId1);
            DbQueries.deleteRegistryEntries(connection, "PcPos7PrepaidPwd", operatorId1);

            String prepaidUser = out.getString("PrepaidUser");
            if (prepaidUser.length() > 0) {
                DbQueries.insertRegistryEntry(connection, "PcPos7PrepaidUser", operatorId1, prepaidUser);
            }

            String prepaidPassword = out.getString("PrepaidPassword");
            if (prepaidPassword.length() > 0) {
                DbQueries.insertRegistryEntry(connection, "PcPos7PrepaidPwd", operatorId1, prepaidPassword);
            }

            notifyListeners(RecordUtils.toCursor(out), DataType.OPERATOR, false);

            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:operatorWrite]" + describe() + "Błąd przy odczycie ID operatora ", re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    @Override
    public DataRecord updateOperator(final ProductRef2 id) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();

        DataRecord out;

        try {
            beginTransaction(connection);

            int operatorServerId = idResolver.getIntValue(id);
            Integer operatorId = new Integer(operatorServerId);
            // Mirrors p2 in writeOperator: true only outside replication mode.
            boolean f5 = true;
            if (replicationMode) {
                f5 = false;
            }

            out = DbQueries.updateOperator(connection, id, OperatorSql.deactivateOperatorQuery(operatorId), idResolver, f5);
            notifyListeners(RecordUtils.toCursor(out), DataType.OPERATOR, false);
            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException(re.getMessage(), re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    @Override
    public RecordCursor loadOperators() throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        // Selects with the same registry keys writeOperator writes, so each operator row carries
        // its prepaid login.
        return DbQueries.loadOperators(connection, OperatorSql.selectActiveOperators("PcPos7PrepaidUser", "PcPos7PrepaidPwd"), idResolver, true);
    }

    @Override
    public DataRecord writeCashTransfer(final DataRecord inRec) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        // Standalone call: this method owns the transaction and releases the connection when done.
        return saveCashTransfer(connection, inRec, true, true);
    }

    /**
     * cleanUp decides whether the connection is released here. useTransaction decides whether this
     * method begins, commits and rolls back. With both false, the caller keeps the connection and
     * transaction control. The fiscal-print link below still runs after that.
     */
    private DataRecord saveCashTransfer(DbConnection3 connection, final DataRecord inRec, boolean cleanUp, boolean useTransaction) throws DatabaseException, ConfigException {
        DataRecord transferRecord = inRec;
        DataRecord savedRecord;

        try {

            if (useTransaction) {
                beginTransaction(connection);
            }

            DataMap newFields = new DataMap();
            // Tworzenie numeru dokumentu
            if (inRec.getRef("DocId").isNull()) {
                DataRequest m1;

                // The comparison ignores case, so "payin" also selects PAY_IN. Any other DocType,
                // including an empty one, is treated as PAY_OUT.
                if (inRec.getString("DocType").compareToIgnoreCase("PayIn") == 0) {
                    m1 = DataRequest.PAY_IN;
                } else {
                    m1 = DataRequest.PAY_OUT;
                }

                String format7;
                boolean perRegister = false;
                format7 = DbQueries.loadNumberFormat(connection, DocumentQueries.formatQuery(m1, false), DocumentQueries.counterTable(m1, false),
                        DocumentQueries.documentKey(m1), fullTaxFlag, DocumentQueries.formatColumn(m1));

                // A document-wide format that is blank or whitespace falls back to the
                // per-register format for cashRegisterId. perRegister then also decides where the
                // counter comes from.
                if (format7.trim().length() == 0) {
                    perRegister = true;
                    format7 = DbQueries.loadRegisterNumberFormat(connection, DocumentQueries.formatQuery(m1, true), DocumentQueries.counterTable(m1, true),
                            DocumentQueries.registerKey(m1, this.cashRegisterId.intValue()), fullTaxFlag, DocumentQueries.formatColumn(m1), this.cashRegisterId.intValue());
                }

                int paramInt;
                // With fullTaxFlag set, cachedCount is used and no database counter is advanced.
                // Otherwise the counter comes from the same level, register or document, as the
                // format.
                if (fullTaxFlag) {
                    paramInt = this.cachedCount;
                } else if (perRegister) {
                    paramInt = DbQueries.nextRegisterCounter(connection, DocumentQueries.counterQuery(m1, true), DocumentQueries.counterTable(m1, true),
                            DocumentQueries.registerKey(m1, this.cashRegisterId.intValue()), DocumentQueries.counterColumn(m1), this.cashRegisterId.intValue());
                } else {
                    paramInt = DbQueries.nextCounter(connection, DocumentQueries.counterQuery(m1, false), DocumentQueries.counterTable(m1, false),
                            DocumentQueries.documentKey(m1), DocumentQueries.counterColumn(m1));
                }

                DatePeriod tl = DbQueries.currentDate(connection);
                // The database date is the default. With timezone adjustment and a LastUpdate
                // value present, the record's own time dates the number instead.
                if (isAdjustTimezone() && inRec.has("LastUpdate")){
                    tl = DateUtils.fromDate(inRec.getValue("LastUpdate"));
                }

                newFields.put("DocCounter", new Integer(paramInt));
                newFields.put("DocFormattedNumber", new String(formatDocument(tl, paramInt, format7, perRegister, 0)));

                // The merged record carries DocCounter and DocFormattedNumber into the header
                // insert and into the number read back below.
                transferRecord = RecordUtils.merge(inRec, newFields);
            }

            // Wpis do bazy
            DatePeriod currentPeriodt = DbQueries.currentDate(connection);
            // The same date rule is applied again for the header, even when the record already had
            // a DocId.
            if (this.isAdjustTimezone() && inRec.has("LastUpdate")) {
                currentPeriodt = DateUtils.fromDate(inRec.getValue("LastUpdate"));
            }

            // The print state goes into the header only in replication mode. Otherwise 0 is
            // written.
            savedRecord = DbQueries.saveCashTransfer(connection, transferRecord, DocumentQueries.headerQuery(transferRecord),
                    DocumentQueries.headerValues(transferRecord, cashRegisterId.toString(), 0, replicationMode ? getPrintState() : 0, currentPeriodt, idResolver),
                    DocumentQueries.positionQuery(), DocumentQueries.positionValues(transferRecord, 0), DocumentQueries.paymentQuery(),
                    DocumentQueries.paymentValues(transferRecord, idResolver), schemaName, getLastIdQuery(), idResolver);

            setPrintState(1);

            Integer version = 0;

            String docFormattedNumber;
            Integer docID;
            // A DocId that cannot be read back aborts the save. The rollback happens here only
            // when this method owns the transaction.
            try {
                final ProductRef2 tmp7 = savedRecord.getId("DocId");
                int tmp2 = idResolver.getIntValue(tmp7);
                docID = tmp2;
                docFormattedNumber = transferRecord.getString("DocFormattedNumber");
            } catch (RecordException re2) {
                if (useTransaction) {
                    rollbackQuietly(connection);
                }
                throw new DatabaseException("[TPcmDbController:cashTransferWrite]" + describe() + " B\u0142ad tworzenia numeru dokumentu", re2);
            }

            Integer sessionServerId = 0;
            DatePeriod d3 = DateUtils.now();
            boolean f1 = false;
            final ProductRef2 tmp8;
            // The session is optional. A missing SessionId leaves the entry dated now with no
            // session. When a session is present, its zmTime dates the change-log entry.
            try {
                tmp8 = transferRecord.getId("SessionId");
                if (!tmp8.isEmpty()) {
                    d3 = DateUtils.fromDate(transferRecord.getValue("zmTime"));
                    f1 = true;
                    int tmp3 = idResolver.getIntValue(tmp8);
                    sessionServerId = tmp3;
                }
            } catch (RecordException ce) {
                // brak sesji - wpis do monitoringu bez niej
            }

            // Monitoring is best effort. Any Throwable is logged at INFO and the transaction still
            // commits.
            try {
                if (monitoringEnabled) {
                    if (f1) {
                        // The entry text is the fixed prefix, then the document number between
                        // doubled single quotes, then the date as yyyyMMdd between slashes. For
                        // example, number KP/7 yields the prefix followed by ''KP/7''/, the
                        // eight-digit date and a closing slash.
                        DbQueries.logSessionChange(
                                connection,
                                ChangeLogSql.insertChangeWithTabQuery(f1 ? sessionServerId : defaultId,
                                        ChangeLogSql.code401,
                                        Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
                                        String.format("%s''%s''/%s/", "54(PLAN_DF)/", docFormattedNumber, d3.format("yyyyMMdd")),
                                        false,
                                        docID.toString()),
                                d3);

                    } else {
                        // Without a session, an entry is written only when defaultId has been
                        // changed from NO_ID.
                        if (defaultId.compareTo(PcmDbController.NO_ID) != 0) {
                            DbQueries.logChange(
                                    connection, ChangeLogSql.insertChangeWithTabQuery(f1 ? sessionServerId : defaultId,
                                            ChangeLogSql.code401,
                                            Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
                                            String.format("%s''%s''/%s/", "54(PLAN_DF)/", docFormattedNumber, d3.format("yyyyMMdd")),
                                            true,
                                            docID.toString()));
                        }
                    }
                }

            } catch (Throwable th) {
                getLogger().log(Level.INFO, "[TPcmDbController:cashTransferWrite]" + describe() + " B\u0142\u0105d zapisu do monitoringu", th);
            }

            // The cache reset runs inside the transaction, before the optional position row and
            // the commit.
            notifyListeners(RecordUtils.toCursor(savedRecord), DataType.DOCUMENT, false);
            // With printing enabled, a single position row for the transfer is stored in the same
            // transaction.
            if (printEnabled) {
                DbQueries.saveDocumentPositions(connection, savedRecord.getRef("DocId"), schemaName, PositionFlag.ONE_POSITION, null, idResolver);
            }

            if (useTransaction) {
                commitQuietly(connection);
            }
        } catch (DatabaseException de) {
            if (useTransaction) {
                rollbackQuietly(connection);
            }
            throw de;
        } catch (ConfigException ce) {
            if (useTransaction) {
                rollbackQuietly(connection);
            }
            throw ce;
        } catch (RecordException re) {
            if (useTransaction) {
                rollbackQuietly(connection);
            }
            throw new DatabaseException("[TPcmDbController:cashTransferWrite] " + describe() + "Błąd podczas odczytu danych", re);
        } finally {
            // The connection stays open when the caller asked to keep it.
            if (cleanUp) {
                connection.release();
            }
        }

        // This runs after the commit and release, and only when the save succeeded, since every
        // failure above is rethrown. A RecordException while reading the ids skips the link
        // without notice.
        if (autoCommit2) {
            try {
                ProductRef2 docId = savedRecord.getId("DocId");
                ProductRef2 operatorId = savedRecord.getId("OperatorId");
                boolean fiscalFlag = false;
                linkFiscalPrint(docId, operatorId, fiscalFlag, useTransaction);
            } catch (RecordException re) {
                // Nie powiodło się - trudno ;)
            }
        }

        return savedRecord;
    }

    @Override
    public DataRecord loadPaymentForm(final ProductRef2 id) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();

        try {
            /* Tłumaczenie NO_ID */
            int paymentFormServerId = idResolver.getIntValue(id);
            Integer paymentFormId = new Integer(paymentFormServerId);

            return DbQueries.loadPaymentForm(connection,
                    PaymentFormSql.selectPaymentFormQuery(paymentFormId),
                    idResolver, true);
        } catch (RecordException re) {
            throw new DatabaseException(re.getMessage(), re);
        }
    }

    @Override
    public DataRecord writePaymentForm(final DataRecord rec) throws DatabaseException, ConfigException {
        if (debugEnabled) {
            System.out.println("Czekam unitname buf");
        }

        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord out = null;
        try {
            beginTransaction(connection);
            if (replicationMode == false) {
                // The final flag is false for plain inserts and true only after the existence
                // check.
                out = DbQueries.savePaymentForm(connection, rec,
                        PaymentFormSql.getSavePaymentFormQuery(rec, idResolver), PaymentFormSql.buildPaymentFormSaveList(rec),
                        false, idResolver);
            } else {
                ProductRef2 paymentFormId = rec.getId("PaymentFormId");
                if (paymentFormId.isNull()) {
                    out = DbQueries.savePaymentForm(connection, rec,
                            PaymentFormSql.getSavePaymentFormQuery(rec, idResolver), PaymentFormSql.buildPaymentFormSaveList(rec),
                            false, idResolver);
                } else {
                    int paymentFormServerId = idResolver.getIntValue(paymentFormId);
                    Integer paymentForm = new Integer(paymentFormServerId);
                    // Payment forms are checked by code, with the server id passed as text, unlike
                    // the numeric check used for the other types.
                    Boolean exists = DbQueries.codeExists(connection, PaymentFormSql.checkPaymentFormExistsQuery(), paymentForm.toString(), "Forma płatności");
                    out = DbQueries.savePaymentForm(connection, rec,
                            PaymentFormSql.getWritePaymentFormQuery(exists), PaymentFormSql.buildPaymentFormSaveListWithId(rec, exists, idResolver),
                            true, idResolver);
                }
            }

            // Reset cache
            notifyListeners(RecordUtils.toCursor(out), DataType.PAYMENT_FORM, false);
            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:paymentFormWrite]" + describe() + "Błąd przy odczycie ID formy płatności ", re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    @Override
    public DataRecord updatePaymentForm(final ProductRef2 id) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord out;

        try {
            beginTransaction(connection);
            /* Tłumaczenie NO_ID */
            int paymentFormId = idResolver.getIntValue(id);
            Integer paymentIdx = new Integer(paymentFormId);

            out = DbQueries.updatePaymentForm(connection, id, PaymentFormSql.deletePaymentFormQuery(paymentIdx));

            // Reset cache
            notifyListeners(RecordUtils.toCursor(out), DataType.PAYMENT_FORM, false);
            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException(re.getMessage(), re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    public RecordCursor loadPaymentForms() throws DatabaseException {
        if (debugEnabled) {
            System.out.println("Czekam payment buf");
        }

        DbConnection3 connection = connectionProvider.getConnection();
        return DbQueries.loadPaymentForms(connection, PaymentFormSql.selectPaymentFormsQuery(), idResolver);
    }

    /**
     * Numbers the daily report the same way cash transfers are numbered, using DAILY formats and
     * counters. It always runs in its own transaction and always releases the connection.
     */
    @Override
    public void saveFiscalReport(final DataRecord rec) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        try {
            beginTransaction(connection);

            String format7;
            boolean perRegister = false;
            format7 = DbQueries.loadNumberFormat(connection, DocumentQueries.formatQuery(DataRequest.DAILY, false), DocumentQueries.counterTable(DataRequest.DAILY, false),
                    DocumentQueries.documentKey(DataRequest.DAILY), fullTaxFlag, DocumentQueries.formatColumn(DataRequest.DAILY));

            if (format7.trim().length() == 0) {
                perRegister = true;
                format7 = DbQueries.loadRegisterNumberFormat(connection, DocumentQueries.formatQuery(DataRequest.DAILY, true), DocumentQueries.counterTable(DataRequest.DAILY, true),
                        DocumentQueries.registerKey(DataRequest.DAILY, this.cashRegisterId.intValue()), fullTaxFlag, DocumentQueries.formatColumn(DataRequest.DAILY), this.cashRegisterId.intValue());
            }

            int paramInt;
            if (fullTaxFlag) {
                paramInt = this.cachedCount;
            } else if (perRegister) {
                paramInt = DbQueries.nextRegisterCounter(connection, DocumentQueries.counterQuery(DataRequest.DAILY, true), DocumentQueries.counterTable(DataRequest.DAILY, true),
                        DocumentQueries.registerKey(DataRequest.DAILY, this.cashRegisterId.intValue()), DocumentQueries.counterColumn(DataRequest.DAILY), this.cashRegisterId.intValue());
            } else {
                paramInt = DbQueries.nextCounter(connection, DocumentQueries.counterQuery(DataRequest.DAILY, false), DocumentQueries.counterTable(DataRequest.DAILY, false),
                        DocumentQueries.documentKey(DataRequest.DAILY), DocumentQueries.counterColumn(DataRequest.DAILY));
            }

            DatePeriod lastUpdate = DbQueries.currentDate(connection);

            // An unreadable LastUpdate is ignored here and the database date is kept. In cash
            // transfers the same failure aborts the save.
            if (isAdjustTimezone() && rec.has("LastUpdate")) {
                try{
                lastUpdate = DateUtils.fromDate(rec.getValue("LastUpdate"));
                } catch (RecordException re) {
                    // Nie powiodło się - trudno ;)
                }
            }

            String formattedPosts = formatDocument(lastUpdate, paramInt, format7, perRegister, 0);

            // The replication flag is passed as 1 or 0. The text returned by the save becomes the
            // change-log value in place of a document id.
            String binaryXmlBuffer = DbQueries.saveFiscalReport(connection, DocumentQueries.reportQuery(),
                    DocumentQueries.reportValues(rec, cashRegisterId.toString(), formattedPosts, replicationMode ? 1 : 0, this.operator, lastUpdate, idResolver),
                    DocumentQueries.reportDetailQuery(), DocumentQueries.reportDetailValues(rec, cashRegisterId.toString()), this.schemaName, getLastIdQuery());

            Integer sessionServerId = 0;
            DatePeriod d3 = DateUtils.now();
            boolean f1 = false;
            try {
                final ProductRef2 tmp8 = rec.getId("SessionId");
                if (!tmp8.isEmpty()) {
                    d3 = DateUtils.fromDate(rec.getValue("zmTime"));
                    f1 = true;
                    int tmp2 = idResolver.getIntValue(tmp8);
                    sessionServerId = tmp2;
                }
            } catch (RecordException ce) {
                // brak sesji - wpis do monitoringu bez niej
            }

            try {
                if (monitoringEnabled) {
                    if (f1) {
                        DbQueries.logSessionChange(
                                connection,
                                ChangeLogSql.insertChangeWithTabQuery(sessionServerId,
                                        ChangeLogSql.code401,
                                        Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
                                        String.format("%s''%s''/%s/", "53(UTARG_DF)/", formattedPosts, d3.format("yyyyMMdd")),
                                        false,
                                        binaryXmlBuffer),
                                d3);

                    } else {
                        // Same rule as for cash transfers: without a session, an entry is written
                        // only when defaultId has been changed from NO_ID.
                        if (this.defaultId.compareTo(PcmDbController.NO_ID) != 0) {
                            DbQueries.logChange(
                                    connection, ChangeLogSql.insertChangeWithTabQuery(defaultId, ChangeLogSql.code401,
                                            Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
                                            String.format("%s''%s''/%s/", "53(UTARG_DF)/", formattedPosts, d3.format("yyyyMMdd")),
                                            true, binaryXmlBuffer));
                        }
                    }
                }

            } catch (Throwable th) {
                getLogger().log(Level.INFO, "[TPcmDbController:saveFiscalReport]" + describe() + " B\u0142\u0105d zapisu do monitoringu", th);
            }

            commitQuietly(connection);
        } catch (ConfigException e) {
            rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            rollbackQuietly(connection);
            throw e;
        } finally {
            connection.release();
        }
    }
    private boolean flagAc = false;

    /**
     * Opens a session row and records it in the change log. When flagAc is false, every call
     * inserts a fresh session id. When flagAc is true, rows tagged with the previous id (or with
     * "-1" if there was none) are retagged to the new id.
     */
    private void startSession(ProductRef2 productRef) throws DatabaseException, ConfigException {
        DbConnection3 session = connectionProvider.getConnection();
        try {
            // The operator is copied before the transaction, so it stays set even if the insert
            // below fails.
            operator = productRef.copy();
            beginTransaction(session);
            if (!flagAc) {
                defaultId = DbQueries.insertReturningId(session, ChangeLogSql.insertSessionQuery(productRef, configId, 12, appVersion, idResolver), getLastIdQuery());
            } else {
                if (defaultId.compareTo(NO_ID) == 0) {
                    defaultId = DbQueries.insertReturningId(session, ChangeLogSql.insertSessionQuery(productRef, configId, 12, appVersion, idResolver), getLastIdQuery());
                    DbQueries.replaceSessionId(session, "POSSesja", defaultId.toString(), "-1");
                } else {
                    Integer tmp = defaultId;
                    defaultId = DbQueries.insertReturningId(session, ChangeLogSql.insertSessionQuery(productRef, configId, 12, appVersion, idResolver), getLastIdQuery());
                    DbQueries.replaceSessionId(session, "POSSesja", defaultId.toString(), tmp.toString());
                }
            }
            // A failure here is swallowed and the session row is still committed.
            try {
                DbQueries.execute(session, ChangeLogSql.insertChangeQuery(defaultId, ChangeLogSql.code1, DocumentTypeCodes.pcmtabBrak.ordinal(), "", true));
            } catch (DatabaseException e) {
                // a failed change log entry does not stop the session
            }

            commitQuietly(session);
        } catch (ConfigException ex) {
            rollbackQuietly(session);
            ex.printStackTrace();
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(session);
            ex.printStackTrace();
            throw ex;
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            session.release();
        }

    }

    private void closeShift() throws DatabaseException, ConfigException {
        finishShift(1);
    }

    /**
     * Does nothing without an open session. The shift is closed first, then the session end is
     * logged, all in one transaction.
     */
    private void finishShift(int mode) throws DatabaseException, ConfigException {
        if (defaultId.compareTo(NO_ID)==0) return;
        DbConnection3 session = connectionProvider.getConnection();
        try {
            beginTransaction(session);
            // The open shift is closed only when autoCommit2 is set and an operator was stored by
            // startSession.
            if (autoCommit2) {
                try {
                    if (operator != null) applyShiftClose(session, mode, operator, true, null);
                } catch(ProductLookupException ex) {
                    // no open shift to close
                }
            }
            // defaultId is reset only when the end entry is written. If it is not written, the
            // session counts as still open.
            if (DbQueries.execute(session, ChangeLogSql.insertChangeQuery(defaultId, ChangeLogSql.code2, DocumentTypeCodes.pcmtabBrak.ordinal(), "", true))) {
                defaultId = NO_ID;
            }
            commitQuietly(session);
        } catch(ConfigException ex) {
            rollbackQuietly(session);
            throw ex;
        } catch(DatabaseException ex) {
            rollbackQuietly(session);
            throw ex;
        } finally {
            // This runs even when the transaction fails, so the print state is always back to 1
            // afterwards.
            setPrintState(1);
            session.release();
        }
    }

    @Override
    public CashierProfile getShiftStatus(ProductRef2 productRef) throws DatabaseException, ConfigException {
        DbConnection3 sessionHolder = connectionProvider.getConnection();
        boolean needRollback = true;
        try {
            beginTransaction(sessionHolder);
            ProductRef2 shiftCashRef = DbQueries.findShiftRef(sessionHolder, QueryParams.shiftQuery(), QueryParams.shiftParams(idResolver.toId(productRef), 1), false, idResolver);
            ShiftRecord shiftData = DbQueries.readShift(sessionHolder, new Integer(idResolver.toId(shiftCashRef)));
            CashierProfile shiftRecord = ShiftMapper.toShiftStatus(shiftData);
            commitQuietly(sessionHolder);
            needRollback = false;
            return shiftRecord;
        } catch (ConfigException ex) {
            rollbackQuietly(sessionHolder);
            needRollback = false;
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(sessionHolder);
            needRollback = false;
            throw ex;
        } catch (ProductLookupException ex) {
            // no shift status: the day is not open
            rollbackQuietly(sessionHolder);
            needRollback = false;
            return CashierProfile.SHIFT_STATUS_DAY_CLOSED;
        } catch (RecordException ex) {
            rollbackQuietly(sessionHolder);
            needRollback = false;
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (needRollback) {
                rollbackQuietly(sessionHolder);
            }
            sessionHolder.release();
        }
    }

    /**
     * Writes two documents: one built from the header fields read for id, and a second one for
     * cashierRef that carries the derived closing value.
     */
    private DataRecord prepareOpenShift(ProductRef2 cashierRef, DbConnection3 sessionHolder, Integer id, ShiftRecord previousShift, int shiftId) throws DatabaseException {
        ArrayList fieldsA = DbQueries.readHeaderFields(sessionHolder, DocumentQueries.headerColumns(), id);
        ArrayList fieldsB = DbQueries.readItemFields(sessionHolder, DocumentQueries.itemColumns(), id);
        String number = computeShiftText(sessionHolder, DataRequest.PAY_IN, 0);
        int state = 1;
        int openingType;
        // autoFlush is read and then cleared, so only the first call after it is set gets opening
        // type 1. Every later call gets type 2.
        if (autoFlush) {
            openingType = 1;
        } else {
            openingType = 2;
        }
        autoFlush = false;
        boolean needBlueClose = false;
        DatePeriod openTime = DbQueries.currentTime(sessionHolder);
        ArrayList fields = DocumentQueries.payInFields(number, openingType, flagAc? getPrintState() : 0, openTime);
        setPrintState(1);
        Integer.valueOf(0);
        // findFieldValue returns null for an absent id, so the casts and unboxings below need
        // these fields present in both lists.
        Integer lastNo = (Integer)findFieldValue(fields, 47);
        ArrayList main = DbQueries.mergeFields(fieldsA, fields);
        Integer docId = DbQueries.insertDocument(sessionHolder, id, DocumentQueries.documentTables(), main, needBlueClose, DocumentQueries.itemTables(), fieldsB, schemaName, getLastIdQuery());
        DatePeriod currentTime = DateUtils.now();
        DbQueries.execute(sessionHolder, ChangeLogSql.insertChangeWithTabQuery(defaultId, ChangeLogSql.code401, DocumentTypeCodes.pcmtabDok.ordinal(), String.format("%s''%s''/%s/", "54(PLAN_DF)/", number, currentTime.format("yyyyMMdd")), true, docId.toString()));
        Integer.valueOf(0);
        BigDecimal plDF = BigDecimal.ZERO;
        BigDecimal amount = ((Amount)findFieldValue(fieldsA, 25)).toBigDecimal();
        Integer lastNoIn = (Integer)findFieldValue(fieldsA, 47);
        DatePeriod operTime = DateUtils.fromMillis(((Timestamp)findFieldValue(fieldsA, 3)).getTime());
        int changeDays = DbQueries.currentTime(sessionHolder).daysAfter(operTime);
        // whole days are counted in seconds
        BigDecimal df = DbQueries.decodeAmount(amount).add(new BigDecimal(lastNo.intValue() - lastNoIn.intValue() + changeDays * 86400));
        fields = DocumentQueries.closingFields(DbQueries.encodeAmount(df), DbQueries.currentTime(sessionHolder));
        main = DbQueries.mergeFields(fieldsA, fields);
        Integer OcashInPl = DbQueries.insertDocument(sessionHolder, Integer.valueOf(idResolver.toId(cashierRef)), DocumentQueries.documentTables(), main, true, DocumentQueries.itemTables(), fieldsB, schemaName, getLastIdQuery());
        // The open time is rebuilt from the previous shift's date plus its stored time of day.
        DatePeriod timeSet = applyTimeOfDay(previousShift.openDate, Integer.valueOf(previousShift.openTime));
        DataMap answer = new DataMap();
        answer.put("IsOpen", new Boolean(true));
        answer.put("OpenTime", timeSet.toDate());
        answer.put("OperatorId", cashierRef.copy());
        answer.put("OperatorName", previousShift.operatorName);
        answer.put("OperatorNumber", Integer.valueOf(shiftId));
        answer.put("ShiftId", idResolver.createIntIdentifier(OcashInPl.intValue()));

        // The lists are cleared only after both inserts have used them.
        fieldsB.clear();
        fieldsA.clear();
        if (printEnabled) DbQueries.postEvent(sessionHolder, null, schemaName, PositionFlag.SHIFT_REFRESH, answer, idResolver);
        return answer;
    }

    /**
     * Falls back to the bare date, unchanged, if the date and time cannot be combined.
     */
    private DatePeriod applyTimeOfDay(DatePeriod datePeriod, Integer timeOfDay) {
        int hour1 = DbQueries.hourOf(timeOfDay);
        int min1 = DbQueries.minuteOf(timeOfDay);
        int sec1 = DbQueries.secondOf(timeOfDay);
        try {
            return DateUtils.of(datePeriod.getYear(), datePeriod.getMonth(), datePeriod.getDay(),
                    hour1, min1, sec1);
        } catch (ConfigException3 ex) {
            return datePeriod;
        }
    }

    /**
     * The first field with a matching id wins. The result is null for an empty list or when no id
     * matches.
     */
    private Object findFieldValue(ArrayList<ListItem> fields, int fieldId) {
        Object val = null;
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getId() == fieldId) {
                val = fields.get(i).getValue();
                break;
            }
        }
        return val;
    }

    /**
     * The shift is committed before the event is posted. A failure while posting is rolled back
     * and dropped, and the shift stays open.
     */
    private DataRecord openShift(DataRecord shiftRecord) throws DatabaseException, ConfigException {
        DbConnection3 sessionHolder = connectionProvider.getConnection();
        DataMap retVal = null;
        try {
            beginTransaction(sessionHolder);
            retVal = saveOpenShift(sessionHolder, shiftRecord, true);
            commitQuietly(sessionHolder);
        } catch (ConfigException ex) {
            rollbackQuietly(sessionHolder);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(sessionHolder);
            throw ex;
        } catch (RecordException e) {
            rollbackQuietly(sessionHolder);
            throw new DatabaseException("[TPcmDbController:shiftOpen]" + describe() + " B\u0142ad podczas przygotowania dokumentu otwarcia zmiany", e);
        } finally {
            sessionHolder.release();
        }
        if (printEnabled) {
            sessionHolder = connectionProvider.getConnection();
            try {
                beginTransaction(sessionHolder);
                DbQueries.postEvent(sessionHolder, null, schemaName, PositionFlag.OPEN_SHIFT, retVal, idResolver);
                commitQuietly(sessionHolder);
            } catch (DatabaseException ex) {
                rollbackQuietly(sessionHolder);
            } finally {
                sessionHolder.release();
            }
        }
        return retVal;
    }

    /**
     * Inserts the opening document. When autoCommit2 is set, it also inserts a transfer document
     * and returns its id as ShiftId instead of the opening document's.
     */
    DataMap saveOpenShift(DbConnection3 sessionHolder, DataRecord dok, Boolean dopl) throws DatabaseException {
        DataRecord dokument = dok;
        ProductRef2 openCashRef = dok.getRef("DocId");
        DataMap openCash = new DataMap();
        // An empty DocId means the caller gave no number.
        if (openCashRef.isEmpty()) {
            // no number given: take the next one
            String number = computeShiftText(sessionHolder, DataRequest.PAY_IN, 0);
            openCash.put("DocFormattedNumber", number);
            dokument = RecordUtils.merge(dok, openCash);
        }
        DatePeriod operTime = DbQueries.currentTime(sessionHolder);
        // The record's LastUpdate overrides the database time only when timezone adjustment is on.
        if (this.isAdjustTimezone() && dok.has("LastUpdate")) {
            operTime = DateUtils.fromDate(dok.getDate("LastUpdate"));
        }
        DataRecord openDoc = DbQueries.insertDocumentRecord(sessionHolder, dokument, DocumentQueries.documentTablesFor(dokument),
                DocumentQueries.headerFields(dokument, cashRegisterId.toString(), 1, flagAc? getPrintState() : 0, operTime, idResolver),
                DocumentQueries.extraTables(), DocumentQueries.valueTables(dokument, 1), DocumentQueries.itemTables(),
                DocumentQueries.itemFields(dokument, idResolver), schemaName, getLastIdQuery(), idResolver);
        // Same order as elsewhere: the print state is read into the header fields before it is
        // reset to 1.
        setPrintState(1);
        DataMap data = new DataMap();
        ProductRef2 docId;
        String docNumber;
        try {
            data.put("ShiftCashInId", openDoc.getRef("DocId"));
            data.put("ShiftId", openDoc.getRef("DocId"));
            data.put("OperatorId", openDoc.getRef("OperatorId"));
            data.put("OpenTime", operTime.toDate());
            data.put("OperatorName", dok.getString("OperatorFamilyName"));
            data.put("OperatorNumber", dok.getInteger("OperatorNumber"));
            data.put("IsOpen", new Boolean(true));
            docId = openDoc.getRef("DocId");
            docNumber = dokument.getString("DocFormattedNumber");
        } catch (RecordException e) {
            throw new DatabaseException("[TPcmDbController:shiftOpen]" + describe() + " B\u0142ad podczas przygotowania dokumentu otwarcia zmiany", e);
        }
        if (dopl) {
            Integer docIdLr = new Integer(idResolver.toId(docId));
            DatePeriod currentTime = DateUtils.now();
            // Nothing is logged without an open session.
            if (defaultId.compareTo(NO_ID) != 0) {
                DbQueries.execute(sessionHolder, ChangeLogSql.insertChangeWithTabQuery(defaultId, ChangeLogSql.code401, DocumentTypeCodes.pcmtabDok.ordinal(), String.format("%s''%s''/%s/", "54(PLAN_DF)/", docNumber, currentTime.format("yyyyMMdd")), true, docIdLr.toString()));
            }
        }
        if (autoCommit2) {
            Amount transferValue = AmountFactory.of(dok.getDecimal("TransferValue"));
            // askStart is the same object as operTime, so clearing its time below also changes
            // operTime.
            DatePeriod askStart = operTime;
            // time of day in seconds, taken before the time is cleared
            int timeOfTransfer = askStart.getHour() * 3600 + askStart.getMinute() * 60 + askStart.getSecond();
            try {
                askStart.setTime(0, 0, 0);
            } catch (ConfigException3 ex) {
                getLogger().log(Level.INFO, "[TPcmDocument:saveDokWedrujacy]" + describe() + " B\u0142\u0105d ustawienia czasu", ex);
            }
            ProductRef2 operatorRef = dok.getRef("OperatorId");
            Integer operatorId = new Integer(idResolver.toId(operatorRef));
            DatePeriod timePlan = DbQueries.currentTime(sessionHolder);
            Integer docLeave = DbQueries.insertTransferDocument(sessionHolder, operatorId, DocumentQueries.documentTables(),
                    DocumentQueries.transferFields(transferValue, askStart, Integer.valueOf(timeOfTransfer), cashRegisterId.toString(), 0, 0, operatorRef, timePlan, idResolver),
                    schemaName, getLastIdQuery());
            DataMap data2 = new DataMap();
            data2.put("ShiftCashInId", openDoc.getRef("DocId"));
            data2.put("ShiftId", idResolver.createIntIdentifier(docLeave.intValue()));
            data2.put("OperatorId", openDoc.getRef("OperatorId"));
            data2.put("OpenTime", timePlan.toDate());
            data2.put("OperatorName", dok.getString("OperatorFamilyName"));
            data2.put("OperatorNumber", dok.getInteger("OperatorNumber"));
            data2.put("IsOpen", new Boolean(true));
            return data2;
        }
        return data;
    }

    @Override
    public ProductRef2 closeShiftDoc(DataRecord shiftRecord, boolean isRemote) throws DatabaseException {
        DbConnection3 sessionHolder = connectionProvider.getConnection();
        ProductRef2 closeCash = null;
        try {
            beginTransaction(sessionHolder);
            boolean fiscalVersion = false;
            String number = DbQueries.readNumberFormat(sessionHolder, DocumentQueries.numberingTable(DataRequest.SHIFT_CLOSE, false), DocumentQueries.numberingColumn(DataRequest.SHIFT_CLOSE, false), DocumentQueries.numberingKey(DataRequest.SHIFT_CLOSE), fullTaxFlag, DocumentQueries.defaultNumbering(DataRequest.SHIFT_CLOSE));
            if (number.trim().length() == 0) {
                // no common numbering: use the one of this cash register
                fiscalVersion = true;
                number = DbQueries.readPosNumberFormat(sessionHolder, DocumentQueries.numberingTable(DataRequest.SHIFT_CLOSE, true), DocumentQueries.numberingColumn(DataRequest.SHIFT_CLOSE, true), DocumentQueries.posNumberingKey(DataRequest.SHIFT_CLOSE, cashRegisterId.intValue()), fullTaxFlag, DocumentQueries.defaultNumbering(DataRequest.SHIFT_CLOSE), cashRegisterId.intValue());
            }
            int haveRest;
            if (fullTaxFlag) {
                haveRest = cachedCount;
            } else if (fiscalVersion) {
                haveRest = DbQueries.readPosCounter(sessionHolder, DocumentQueries.counterTable(DataRequest.SHIFT_CLOSE, true), DocumentQueries.numberingColumn(DataRequest.SHIFT_CLOSE, true), DocumentQueries.posNumberingKey(DataRequest.SHIFT_CLOSE, cashRegisterId.intValue()), DocumentQueries.counterKey(DataRequest.SHIFT_CLOSE), cashRegisterId.intValue());
            } else {
                haveRest = DbQueries.readCounter(sessionHolder, DocumentQueries.counterTable(DataRequest.SHIFT_CLOSE, false), DocumentQueries.numberingColumn(DataRequest.SHIFT_CLOSE, false), DocumentQueries.numberingKey(DataRequest.SHIFT_CLOSE), DocumentQueries.counterKey(DataRequest.SHIFT_CLOSE));
            }
            DatePeriod sysDate = DbQueries.currentTime(sessionHolder);
            closeCash = ShiftMapper.saveShiftClose(shiftRecord, new String(formatDocument(sysDate, haveRest, number, fiscalVersion, 0)), getLastIdQuery(), sessionHolder, idResolver, isRemote, cashRegisterId.intValue());
            commitQuietly(sessionHolder);
        } catch (ConfigException ex) {
            rollbackQuietly(sessionHolder);
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DatabaseException ex) {
            rollbackQuietly(sessionHolder);
            throw ex;
        } finally {
            sessionHolder.release();
        }
        return closeCash;

    }

    @Override
    public DataRecord loadDocument(ProductRef2 refSymbol, DatePeriod initialDate, Callback callback) throws DatabaseException {
        return ShiftMapper.readDocument(refSymbol, connectionProvider.getConnection(), idResolver, callback, getLogger());
    }

    /**
     * Closes the operator's open shift. It throws ProductLookupException when the operator has no
     * shift.
     */
    private void applyShiftClose(DbConnection3 sessionHolder, int isClosePos, ProductRef2 userId, Boolean forcedClose, DatePeriod dateClose) throws DatabaseException, ProductLookupException {
        Integer cashierId = 0;
        String cashierName = "";
        Integer shiftId;
        try {
            Integer cashier = new Integer(idResolver.toId(userId));
            ProductRef2 shiftRef = DbQueries.findShiftRef(sessionHolder, QueryParams.shiftQuery(), QueryParams.shiftParams(cashier, 1), false, idResolver);
            shiftId = new Integer(idResolver.toId(shiftRef));
            // If the user record cannot be read, the event carries cashier number 0 and an empty
            // name.
            try {
                DataRecord userRec = readPrepaidUser(userId);
                cashierId = userRec.getInteger("CashierNumber");
                cashierName = userRec.getString("Identifier");
            } catch (DatabaseException ex) {
                // the operator's data are optional here
            }
        } catch (RecordException ex) {
            throw new DatabaseException(describe() + ex.getMessage(), ex);
        }
        ShiftRecord shiftData = DbQueries.readShift(sessionHolder, shiftId);
        // With isClosePos other than 0, only a shift in status 70 is closed. Anything else returns
        // without change.
        if (isClosePos == 0 || shiftData.status == 70) {
        } else {
            return;
        }
        // schemaName must hold a number here, because new Integer throws NumberFormatException
        // otherwise. A shift of another register is left open.
        if (shiftData.cashRegisterNo != new Integer(schemaName).intValue()) {
            System.out.println("Inna kasa statusu zmiany przy zamykaniu zmiany");
            return;
        }
        String number = this.computeShiftText(sessionHolder, DataRequest.PAY_OUT, 0);
        DatePeriod t = DbQueries.currentTime(sessionHolder);
        // The given close date replaces the database time only when timezone adjustment is on.
        if (this.isAdjustTimezone() && dateClose != null) {
            t = DateUtils.fromDate(dateClose);
        }
        DbQueries.closeShift(sessionHolder, shiftId, isClosePos, number, flagAc? getPrintState() : 0, t);
        if (printEnabled) {
            DataMap data = new DataMap();
            data.put("OperatorName", cashierName);
            data.put("OperatorNumber", cashierId);
            DbQueries.postEvent(sessionHolder, null, schemaName, PositionFlag.CLOSE_SHIFT, data, idResolver);
        }
        setPrintState(1);
        // The change log entry is written only for forced closes while a session is open.
        if (forcedClose && defaultId.compareTo(NO_ID) != 0) {
            DatePeriod currentTime = DateUtils.now();
            DbQueries.execute(sessionHolder, ChangeLogSql.insertChangeWithTabQuery(defaultId, ChangeLogSql.code401, DocumentTypeCodes.pcmtabDok.ordinal(), String.format("%s''%s''/%s/", "54(PLAN_DF)/", number, currentTime.format("yyyyMMdd")), true, shiftId.toString()));
        }
    }

    /**
     * Builds the next document number. The common numbering comes first; if its format is blank,
     * the per-register numbering is used and the document is marked as the fiscal variant.
     */
    private String computeShiftText(DbConnection3 sessionHolder, DataRequest request, int mode) throws DatabaseException {
        boolean fiscalVersion = false;
        String number = DbQueries.readNumberFormat(sessionHolder, DocumentQueries.numberingTable(request, false), DocumentQueries.numberingColumn(request, false), DocumentQueries.numberingKey(request), fullTaxFlag, DocumentQueries.defaultNumbering(request));
        if (number.trim().length() == 0) {
            fiscalVersion = true;
            number = DbQueries.readPosNumberFormat(sessionHolder, DocumentQueries.numberingTable(request, true), DocumentQueries.numberingColumn(request, true), DocumentQueries.posNumberingKey(request, cashRegisterId.intValue()), fullTaxFlag, DocumentQueries.defaultNumbering(request), cashRegisterId.intValue());
        }
        int haveRest;
        // With fullTaxFlag, the in-memory count is used and no counter is read.
        if (fullTaxFlag) {
            haveRest = cachedCount;
        } else if (fiscalVersion) {
            haveRest = DbQueries.readPosCounter(sessionHolder, DocumentQueries.counterTable(request, true), DocumentQueries.numberingColumn(request, true), DocumentQueries.posNumberingKey(request, cashRegisterId.intValue()), DocumentQueries.counterKey(request), cashRegisterId.intValue());
        } else {
            haveRest = DbQueries.readCounter(sessionHolder, DocumentQueries.counterTable(request, false), DocumentQueries.numberingColumn(request, false), DocumentQueries.numberingKey(request), DocumentQueries.counterKey(request));
        }
        DatePeriod sysDate = DbQueries.currentTime(sessionHolder);
        return new String(formatDocument(sysDate, haveRest, number, fiscalVersion, mode));
    }

    @Override
    public ProductRef2[] findProducts(String sought, boolean correctingPrice) throws DatabaseException, DataAccessException {
        DbConnection3 session = connectionProvider.getConnection();
        ProductRef2[] refSymbols = {};
        String costh, costp;
        costh = "";
        if (cacheEnabled2) {
            costp = ProductSqlBuilder.buildProductIdByCodeOrExtraQuery();
            refSymbols = DbQueries.findRefs(session, DataType.PRODUCT, costp, ProductSqlBuilder.stringParameterList(sought), idResolver);
        } else {
            costp = ProductSqlBuilder.buildProductIdByCodeQuery(cashRegisterId, schemaName, activeOnly);
            try {
                refSymbols = DbQueries.searchRefs(session, DataType.PRODUCT, costp, ProductSqlBuilder.stringParameterList(sought), idResolver);
            } catch (DatabaseException ex) {
                // retry with the other form of the query
                costp = ProductSqlBuilder.buildProductIdByExtraCodeQuery(cashRegisterId, schemaName, activeOnly);
                refSymbols = DbQueries.searchRefs(session, DataType.PRODUCT, costp, ProductSqlBuilder.stringParameterList(sought), idResolver);
            } finally {
                session.release();
            }
        }
        Integer count = 0;
        try {
            // The id of the first ref is taken as the product count checked against batchSize.
            count = refSymbols.length == 0 ? 0 : new Integer(idResolver.getIntValue(refSymbols[0])); // no match: an empty answer
        } catch (RecordException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

        if (isReady() && isReady()) {
            // More than batchSize (2000) products is refused.
            if (count.compareTo(batchSize) > 0) {
                throw new DataAccessException("Program w wersji demo nie obs\u0142uguje wi\u0119cej towar\u00f3w ni\u017c " + batchSize);
            }
        }
        return refSymbols;
    }

    @Override
    public ProductRef2[] searchProducts(String searchCriteria, String extraText, boolean isGetMore, boolean isWideSearch) {
        return new ProductRef2[0];
    }

    @Override
    public ProductRef2[] listProducts(Integer category) {
        return new ProductRef2[0];
    }

    @Override
    public DataRecord[] getProductDetails(ProductRef2[] refs) throws DatabaseException {
        DbConnection3 session = connectionProvider.getConnection();
        Integer productId;
        try {
            productId = new Integer(idResolver.toId(refs[0]));
        } catch (RecordException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        DataRecord[] records = DbQueries.readRecords(session, ProductSqlBuilder.buildProductDetailSelect(productId), idResolver);
        // Prices read separately replace the price fields of the first record, keeping the field
        // order. Price1Brutto is dropped, and both allowance flags become false.
        if (cacheEnabled) {
            DataRecord others = ProductSqlBuilder.loadProductPrice(connectionProvider.getConnection(), refs[0], idResolver);
            if (others != null) {
                // replace the prices of the first record with the ones read separately
                try {
                    BigDecimal CenaDet = others.getDecimal("CenaDet");
                    BigDecimal CenaDod = others.getDecimal("CenaDod");
                    BigDecimal CenaHurt = others.getDecimal("CenaHurt");
                    BigDecimal CenaNoc = others.getDecimal("CenaNoc");
                    int flagsOfPrice = others.getInteger("CenaOtwarta") == null ? 3 : others.getInteger("CenaOtwarta").intValue();
                    DataMap answer = new DataMap();
                    Iterator ib = records[0].fieldIterator();
                    while (ib.hasNext()) {
                        DocumentField wsk = (DocumentField)ib.next();
                        if (wsk.getName().compareToIgnoreCase("Price1Netto") == 0) {
                            answer.put("Price1Netto", CenaDet);
                        } else if (wsk.getName().compareToIgnoreCase("Price1Brutto") == 0) {
                            // not copied
                        } else if (wsk.getName().compareToIgnoreCase("Price2Netto") == 0) {
                            answer.put("Price2Netto", CenaHurt);
                        } else if (wsk.getName().compareToIgnoreCase("Price3Netto") == 0) {
                            answer.put("Price3Netto", CenaNoc);
                        } else if (wsk.getName().compareToIgnoreCase("Price4Netto") == 0) {
                            answer.put("Price4Netto", CenaDod);
                            // Price4Netto and LoyaltyPointsPrice take the same value.
                            answer.put("LoyaltyPointsPrice", CenaDod);
                        } else if (wsk.getName().compareToIgnoreCase("IsPriceChangeAllowed") == 0) {
                            answer.put("IsPriceChangeAllowed", Boolean.valueOf(false));
                            answer.put("IsDiscountForCardAllowed", Boolean.valueOf(false));
                        } else if (wsk.getName().compareToIgnoreCase("IsDiscountForCardAllowed") == 0) {
                            // already set together with IsPriceChangeAllowed
                        } else {
                            answer.add(wsk);
                        }
                    }
                    records[0] = answer;
                } catch (RecordException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return records;
    }
    private boolean flagAd = false;
    
    @Override
    public DataRecord readCustomer(ProductRef2 keyRef, boolean forUi) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        Integer searchedKey;
        try {
            // A reference that cannot be turned into an id surfaces as a DatabaseException, not a
            // RecordException.
            searchedKey = new Integer(idResolver.toId(keyRef));
        } catch (RecordException ex){
            throw new DatabaseException(ex.getMessage(), ex);
        }

        DataRecord result = DbQueries.readRecord(connection, CustomerQueries.selectById(searchedKey), idResolver);

        return result;
    }

    @Override
    public DataRecord saveCustomer(DataRecord customerRecord) throws DatabaseException, ConfigException {
        return writeCustomer(customerRecord, false);
    }

    public DataRecord writeCustomerDirect(DataRecord customerRecord, boolean flag) throws DatabaseException, ConfigException {
        return writeCustomer(customerRecord, flag);
    }

    private DataRecord writeCustomer(DataRecord customerDR, boolean directWrite) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord result = null;

        try {
            beginTransaction(connection);
            // With flagAc off, every customer is written the same way. With it on, the flag check
            // decides the statement, and only for an existing CustomerId.
            if(flagAc != true) {

                result = DbQueries.writeRecord(connection, customerDR, CustomerQueries.writeStatement(customerDR),
                                                 CustomerQueries.writeParams(customerDR, idResolver),
                                                 "CustomerId", DataType.CUSTOMER, getLastIdQuery(), idResolver);
            } else {
                ProductRef2 contractorId = customerDR.getRef("CustomerId");
                if( contractorId.isNull()){
                    result = DbQueries.writeRecord(connection, customerDR, CustomerQueries.writeStatement(customerDR),
                                                 CustomerQueries.writeParams(customerDR, idResolver),
                                                 "CustomerId", DataType.CUSTOMER, getLastIdQuery(), idResolver);

                } else {
                    Boolean customerDefFlagA = false;
                    Integer contractorIndex;
                    // A direct write skips the database flag check and always writes as if the
                    // flag were false.
                    if(directWrite)
                        customerDefFlagA = false;
                    else{
                        contractorIndex = new Integer(idResolver.toId(contractorId));
                        customerDefFlagA = DbQueries.checkFlag(connection, CustomerQueries.flagQuery(), contractorIndex, "Kontrahent");
                    }

                    result = DbQueries.writeRecord(connection, customerDR, CustomerQueries.writeStatement(customerDefFlagA),
                                                              CustomerQueries.writeParams(customerDR, customerDefFlagA, idResolver),
                                                              "CustomerId", DataType.CUSTOMER, getLastIdQuery(), idResolver);
                }
            }

            // Listeners are told before the commit. Customer writes pass true here, while the
            // other notifications in this class pass false.
            notifyListeners(RecordUtils.toCursor(result), DataType.CUSTOMER, true);

            commitQuietly(connection);
        } catch (ConfigException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (RecordException ex) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:customerWrite]" + describe() + "Błąd przy odczycie ID kontrahenta ", ex);
        } finally {
            // The connection is released on every path, including after a rethrow.
            connection.release();
        }

        return result;
    }
    
    @Override
    public DataRecord deleteCustomerById(ProductRef2 referenceFromCartItem) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord result = null;

        try {
            beginTransaction(connection);
            Integer customerId = new Integer(idResolver.toId(referenceFromCartItem));
            
            result =  DbQueries.executeForRef(connection, referenceFromCartItem, CustomerQueries.refStatement(),
                                  CustomerQueries.refParams(customerId)); 
            notifyListeners(RecordUtils.toCursor(result), DataType.CUSTOMER, false);
            commitQuietly(connection);
        } catch (ConfigException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (RecordException ex) {
            rollbackQuietly(connection);
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            connection.release();
        }
        
        return result;
        
    }

    public RecordCursor listCustomers(boolean forUi) throws DatabaseException  {
        DbConnection3 connection = connectionProvider.getConnection();
        return DbQueries.listRecords(connection, CustomerQueries.selectAll(), idResolver);
    }

    @Override
    public DataRecord readCurrency(ProductRef2 keyRef) throws DatabaseException {

        DbConnection3 connection = connectionProvider.getConnection();
        
        Integer searchedKey;
    
        try {
            searchedKey = new Integer(idResolver.toId(keyRef));
        } catch (RecordException ex){
            throw new DatabaseException(ex.getMessage(), ex);
        }        

        // This fails with the given message when no currency row matches the id.
        return DbQueries.readRecordOrFail(connection, PcmCurrencyQueries.selectCurrencyById(searchedKey), new IdConverterAdapter(idResolver), "Brak waluty w bazie", true);
    }

    @Override
    public DataRecord writeCurrency(DataRecord currencyDR) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord result = null;

        try {
            beginTransaction(connection);
            if (flagAc != true) {
                result = DbQueries.writeRecord(connection, currencyDR, PcmCurrencyQueries.buildCurrencySaveQuery(currencyDR),
                                     PcmCurrencyQueries.buildCurrencySaveList(currencyDR, idResolver), "CurrencyId", DataType.CURRENCY, getLastIdQuery(), idResolver);
            } else {
                ProductRef2 currencyId = currencyDR.getRef("CurrencyId");
                // A new currency (null CurrencyId) skips the flag check. Unlike customers, there
                // is no direct-write bypass.
                if (currencyId.isNull()) {
                    result = DbQueries.writeRecord(connection, currencyDR, PcmCurrencyQueries.buildCurrencySaveQuery(currencyDR),
                                         PcmCurrencyQueries.buildCurrencySaveList(currencyDR, idResolver), "CurrencyId", DataType.CURRENCY, getLastIdQuery(), idResolver);
                } else {
                    Integer contractorIndex = new Integer(idResolver.toId(currencyId));
                    Boolean customerDefFlagA = DbQueries.checkFlag(connection, PcmCurrencyQueries.selectCurrencyIdQuery(), contractorIndex, "Waluta");

                    result = DbQueries.writeRecord(connection, currencyDR, PcmCurrencyQueries.buildCurrencySaveQueryWithId(customerDefFlagA),
                                                              PcmCurrencyQueries.buildCurrencySaveListWithId(currencyDR, customerDefFlagA.booleanValue(), idResolver),
                                                              "CurrencyId", DataType.CURRENCY, getLastIdQuery(), idResolver);

                }
            }

            notifyListeners(RecordUtils.toCursor(result), DataType.CURRENCY, false);
            
            commitQuietly(connection);
        } catch (ConfigException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch ( RecordException ex) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:currencyWrite]" + describe() + "Błąd przy odczycie ID waluty ", ex);
        } finally {
            connection.release();
        }

        return result;
    }

    @Override
    public DataRecord removeCurrency(ProductRef2 referenceFromCartItem) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord result = null;

        try {
            beginTransaction(connection);
            Integer currencyId = new Integer(idResolver.toId(referenceFromCartItem));
            result = DbQueries.executeForRef(connection, referenceFromCartItem, PcmCurrencyQueries.deactivateCurrencyQuery(currencyId));
            notifyListeners(RecordUtils.toCursor(result), DataType.CURRENCY, false);
            
            commitQuietly(connection);
        } catch (ConfigException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (RecordException ex) {
            rollbackQuietly(connection);
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            connection.release();
        }

        return result;
    }

    public RecordCursor listCurrencies() throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        
        return DbQueries.listAdapted(connection, PcmCurrencyQueries.selectAllCurrencies(), new IdConverterAdapter(idResolver));
        
    }

    public DataRecord writeReceipt(DataRecord docDR) throws DatabaseException, ConfigException {
        return writeDocument(docDR, DataRequest.RECEIPT);
    }

    @Override
    public DataRecord writeBilledDocument(DataRecord docDR) throws DatabaseException, ConfigException {

        // This connection is used only for the bill. writeDocument opens, commits and releases its
        // own.
        DbConnection3 connection = connectionProvider.getConnection();

        try {
            DataRecord result;

            // A bill with items is first stored as an inactive (held) receipt, and the bill is
            // linked to its DocId. Without items only the bill is written, together with
            // CurrencyInfo.
            if (docDR.getList("DocItems").size() != 0) {
                result = writeDocument(docDR,  DataRequest.INACTIVE_RECEIPT);
                DatePeriod date = DateUtils.parse(docDR.getDate("DateTime"));
                if (docDR.has("BillInfo"))
                    BillWriter.writeBill(null, docDR.getList("BillInfo"), Integer.valueOf(idResolver.toId(result.getRef("DocId"))),
                            connection, getLastIdQuery(), cashRegisterId.toString(), operator,
                            fullTaxFlag, date, idResolver, Integer.parseInt(schemaName));
            } else {
                DatePeriod date = DateUtils.parse(docDR.getDate("DateTime"));
                if (docDR.has("BillInfo"))
                    BillWriter.writeBill(docDR.getList("CurrencyInfo"), docDR.getList("BillInfo"), null,
                                connection, getLastIdQuery(), cashRegisterId.toString(), operator, fullTaxFlag, date, idResolver, Integer.parseInt(schemaName));

                // No document exists in this branch, so the returned record carries DocId 0,
                // counter 0 and an empty number.
                DataMap tmpMap = new DataMap();
                tmpMap.put("DocId", idResolver.createIntIdentifier(0));
                tmpMap.put("DocCounter", Integer.valueOf(0));
                tmpMap.put("DocNumber", "");

                result = RecordUtils.merge(docDR, tmpMap);
            }

            return result;
            
        } catch (RecordException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            connection.release();
        }
    }
    
    private DataRecord writeDocument(DataRecord docDR,
                                     DataRequest doCode ) throws DatabaseException, ConfigException {
        
        // The override at 481 goes into this local copy, so it never sticks to later calls. The
        // deleted-items write at 628 still passes the field this.forced, not this copy.
        boolean forced = this.forced;
        DbConnection3 connection = connectionProvider.getConnection();
        
        DataRecord result = docDR;
        
        Boolean isNewDoc = true;
        Boolean externalId = false;
        
        IdentifierFactories.create();
        
        Boolean wasRead;
        DataRecord savedDoc;
        try {
            beginTransaction(connection);
            
            ProductRef2 docIDRef = docDR.getRef("DocId");
            DataRequest documentTypeCode = doCode;
            // This is the default when doCode matches none of the branches below, e.g.
            // NO_ACTIVE_RECEIPT or INVOICE_FOR_CUSTUMER. They are then written as type 21 and not
            // as an invoice.
            int docTypeCode = 21;
            Boolean isFaktura = false;
            Boolean onHold = false;
            
            int docDirection = 1;
            
            if (documentTypeCode == DataRequest.RECEIPT || documentTypeCode == DataRequest.INACTIVE_RECEIPT) {
                docTypeCode = 21;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.DELETED_RECEIPT) {
                docTypeCode = 59;
                isFaktura = true;
            } else if (documentTypeCode == DataRequest.EXTERNAL_RELEASE) {
                docTypeCode = 5;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.RECEIPT_EXTERNAL_RELEASE) {
                docTypeCode = 28;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.RECEIPT_EXTERNAL_RELEASE) {
                docTypeCode = 28;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.DOMESTIC_RELEASE) {
                docTypeCode = 10;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.RECEIPT_REFUND_INVOICE) {
                docTypeCode = 37;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
                docTypeCode = 77;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.WYDANIE_PREZENTU) {
                docTypeCode = 55;
                isFaktura = false;
            }

            // Status 1 is the default. INACTIVE_RECEIPT is stored with status 0 and held.
            // NO_ACTIVE_RECEIPT skips numbering entirely and gets status 0 and direction 0.
            int docStatusCode = 1;
            if (documentTypeCode != DataRequest.NO_ACTIVE_RECEIPT) {
                if (documentTypeCode == DataRequest.INACTIVE_RECEIPT) {
                    docStatusCode = 0;
                    onHold = true;
                }

                // Only a document without a DocId gets a new number and counter. A record that
                // already has one keeps its number and is treated as an update (isNewDoc false).
                if (docIDRef.isNull()) {
                    boolean generateTemporaryNumber = false;

                    String nextDocumentNumber = DbQueries.readNumberPattern(connection, DocumentQueries.numberSource(documentTypeCode, generateTemporaryNumber),
                                                                        DocumentQueries.sourceTable(documentTypeCode, generateTemporaryNumber),
                                                                        DocumentQueries.docFilter(doCode),
                                                                        fullTaxFlag,
                                                                        DocumentQueries.numberOrder(doCode));

                    // brak numeru: numeracja tymczasowa dla stanowiska
                    if (nextDocumentNumber.trim().length() == 0) {
                        generateTemporaryNumber = true;

                        nextDocumentNumber = DbQueries.readTemporaryNumberPattern(connection, DocumentQueries.numberSource(documentTypeCode, generateTemporaryNumber),
                                                                     DocumentQueries.sourceTable(documentTypeCode, generateTemporaryNumber),
                                                                     DocumentQueries.docFilter(doCode, cashRegisterId.intValue()),
                                                                     fullTaxFlag,
                                                                     DocumentQueries.numberOrder(doCode),
                                                                     cashRegisterId.intValue());
                    }

                    int docCounter;
                    // With fullTaxFlag set, the counter is taken from cachedCount and no query
                    // runs. Otherwise it is read from the same source as the number, temporary or
                    // regular, and the temporary source is filtered by cashRegisterId.
                    if (fullTaxFlag)
                        docCounter = cachedCount;
                    else {
                        if (generateTemporaryNumber)
                            docCounter = DbQueries.readTemporaryCounter(connection, DocumentQueries.counterSource(documentTypeCode, generateTemporaryNumber),
                                                                 DocumentQueries.sourceTable(documentTypeCode, generateTemporaryNumber),
                                                                 DocumentQueries.docFilter(doCode, cashRegisterId.intValue()),
                                                                 DocumentQueries.counterOrder(doCode),
                                                                 cashRegisterId.intValue());
                        else
                            docCounter = DbQueries.readCounter(connection, DocumentQueries.counterSource(documentTypeCode, generateTemporaryNumber),
                                                                 DocumentQueries.sourceTable(documentTypeCode, generateTemporaryNumber),
                                                                 DocumentQueries.docFilter(doCode),
                                                                 DocumentQueries.counterOrder(doCode));
                    }

                    DatePeriod completed = DbQueries.currentTime(connection);
                    // LastUpdate replaces the database time only when timezone adjustment is on.
                    // Without it the database clock always decides the number's date.
                    if (isAdjustTimezone() && docDR.has("LastUpdate"))
                        completed = DateUtils.parse(docDR.getDate("LastUpdate"));
                    
                    DataMap docDetailsMap = new DataMap();
                    docDetailsMap.put("DocCounter", docCounter);
                    docDetailsMap.put("DocNumber", formatDocument(completed, docCounter, nextDocumentNumber, generateTemporaryNumber, 0));
                    isNewDoc = true;

                    String sysDocumentNoStr = "";
                    // SystemNumber must parse as an int. If it is missing or not numeric, the
                    // failure is only logged at FINE, no DocId is set, and the document is written
                    // under a new id.
                    try {
                        sysDocumentNoStr = docDR.getString("SystemNumber");
                        int sysDocumentNo = new Integer(sysDocumentNoStr).intValue();

                        ProductRef2 theIndex = idResolver.createIntIdentifier(sysDocumentNo);
                        
                        Integer documentIndex = new Integer(idResolver.toId(theIndex));
                        // With flagAd or flagAc on, the system number is reused as DocId only when
                        // the flag check for it passes. flagAc marks the id as external even when
                        // that check fails.
                        if ((flagAd || flagAc)) {
                            if (DbQueries.checkFlag(connection, DocumentQueries.flagQuery(), documentIndex, "Dokument"))
                                docDetailsMap.put("DocId", theIndex.asString());

                            if (flagAc) {
                                externalId = true;
                            }
                        } else
                            docDetailsMap.put("DocId", theIndex.asString());

                    } catch (RecordException | NumberFormatException ex ) {
                        getLogger().log(Level.FINE, describe() + "Błąd konwersji numeru systemowego na int: " + sysDocumentNoStr );

                    }

                    result = RecordUtils.merge(docDR, docDetailsMap);
                } else {
                    isNewDoc = false;
                }
            } else {
                docStatusCode = 0;
                docDirection = 0;
            }


            try {
                // A record without wasRead counts as not read. This keeps receipts out of printing
                // and fiscal linking below.
                wasRead = docDR.getBoolean("wasRead");
            } catch (RecordException ex ){
                wasRead = false;
            }

            // timeStamp always holds the database time. timestampC may be replaced by LastUpdate,
            // so the two can differ in the header.
            DatePeriod timeStamp = DbQueries.currentTime(connection);
            DatePeriod timestampC = DbQueries.currentTime(connection);
            if (isAdjustTimezone() && docDR.has("LastUpdate"))
                timestampC = DateUtils.parse(docDR.getDate("LastUpdate"));

            // These document codes are always written in forced mode, whatever the forced field
            // holds.
            if (doCode == DataRequest.INVOICE_FOR_CUSTUMER || doCode == DataRequest.RECEIPT_REFUND_INVOICE
                    || doCode == DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
                forced = true;
            }

            DataRecord docHeaderBean = DbQueries.writeDocument(connection, isFaktura, onHold, wasRead, result,
                                                   DocumentQueries.headerStatement(result), DocumentQueries.headerParams(result, cashRegisterId.toString(), (flagAc ? docDirection : 0), docTypeCode, isFaktura, docStatusCode, timestampC, timeStamp, idResolver),
                                                   DocumentQueries.itemInsertStatement(), DocumentQueries.itemUpdateStatement(),
                                                   DocumentQueries.itemParams(result,cashRegisterId.toString(), false, idResolver, isFaktura, docTypeCode), DocumentQueries.itemDetailStatement(),
                                                   DocumentQueries.itemDetailParams(result, cashRegisterId.toString(), false, idResolver), DocumentQueries.summaryStatement(result),
                                                   DocumentQueries.summaryParams(result, cashRegisterId.toString(), idResolver),
                                                   DocumentQueries.attributeStatement(), DocumentQueries.attributeParams(result), DocumentQueries.linkStatement(),
                                                   DocumentQueries.linkParams(result, idResolver),DocumentQueries.attributeStatement(),
                                                   DocumentQueries.attributeParams(result,idResolver 
                                                        ,connection), DocumentQueries.attributeStatement(),
                                                   DocumentQueries.attributeParams(docDR, externalId), DocumentQueries.attributeStatement(),
                                                   DocumentQueries.attributeParams(docDR,idResolver),
                                                   schemaName, cashRegisterId.toString(), forced, getLastIdQuery(), idResolver, connectionProvider.getContext());

            // Przydzielanie punktów lojalnościowych
            if(docTypeCode == 55 || docTypeCode == 77){
                // Loyalty points are booked only for types 55 and 77 and only when the document
                // has a customer. Any failure here is printed and swallowed, so the document write
                // goes on without the points.
                try {

                    ProductRef2 customerID = result.getRef("CustomerId");
                    if (!customerID.isNull()) {
                        Amount amount = AmountFactory.of(result.getDecimal("TotalLoyaltyPoints"));

                        // Wydanie prezentu
                        if (docTypeCode == 55) {
                            // A gift issue takes points away. For example, TotalLoyaltyPoints 120
                            // is booked as -120, while type 77 books +120.
                            amount = amount.negate();
                        }

                        DataMap structMap = new DataMap();

                        DataList pointsList = new DataList(ValueType.STRUCT);
                        DataMap pMap = new DataMap();
                        pMap.put("PointsNumber", amount.toBigDecimal());
                        pointsList.add(pMap);
                        structMap.put("PointsDetails", pointsList);
                        PointsRules.applyRulePoints(connection, customerID, docHeaderBean.getRef("DocId"), -1, structMap, idResolver, false);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            DataMap aDataMap = new DataMap();
            ProductRef2 aBeanRef = docHeaderBean.getRef("DocId");
            Integer aDocID = idResolver.toId(aBeanRef);
            
            // zapisuj dodatkowe informacje o samochodzie klienta
            
            if (docDR.has("CarType") && docDR.getString("CarType").length() > 0) {
                int id = 10;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("CarType"), false);
            }

            if (docDR.has("CarLicensePlate") && docDR.getString("CarLicensePlate").length() > 0) {
                int id = 11;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("CarLicensePlate"), false);
            }

            if (docDR.has("CarDriverName") && docDR.getString("CarDriverName").length() > 0) {
                int id = 12;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("CarDriverName"), false);
            }

            if (docDR.has("Mileage") && docDR.getString("Mileage").length() > 0) {
                int id = 9;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("Mileage"), false);
            }

            if (docDR.has("PetrolComment") && docDR.getString("PetrolComment").length() > 0) {
                int id = 8;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("PetrolComment"), false);
            }

            // Unlike the fields above, Description is written even when empty, and only for
            // DOMESTIC_RELEASE.
            if (doCode == DataRequest.DOMESTIC_RELEASE && docDR.has("Description")) {
                int id = 17;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("Description"), false);
            }
            
            if(docDR.has("PostalCode") && docDR.getString("PostalCode").length() > 0){
                int id = 7;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("PostalCode"), false);
            }
            

            if (docDR.has("KodKDR") && docDR.getString("KodKDR").length() > 0) {
                int id = 130;
                String kdrVal = docDR.getString("KodKDR");

                Amount kdrTrue = AmountFactory.DEFAULT;
                if (docDR.has("RabatKDR")) {
                    kdrTrue = AmountFactory.of(docDR.getDecimal("RabatKDR"));

                }
                // The value is the code and the discount joined by a colon, the discount formatted
                // with pattern 0.00. For example, code A1 with RabatKDR 12.5 gives A1:12.50.
                // Without RabatKDR, AmountFactory.DEFAULT is used.
                String rabatStr = kdrVal + ":" + kdrTrue.format("0.00");

                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, rabatStr, false);
            }

            // SystemNumber in the returned record is set to the id of the saved header, as a
            // string.
            aDataMap.put("SystemNumber", aDocID.toString());
            savedDoc = RecordUtils.merge(docHeaderBean, aDataMap);
            if (doCode == DataRequest.RECEIPT || doCode == DataRequest.INACTIVE_RECEIPT) {
                
                int userCode = 0;
                DatePeriod date = DateUtils.now();

                Integer flagId = 0;

                try {
                    ProductRef2 operatorRef = savedDoc.getRef("SessionId");
                    if (!operatorRef.isNull()) {
                        date = DateUtils.parse(savedDoc.getDate("zmTime"));
                        userCode = 1;

                        flagId = idResolver.toId(operatorRef);
                    }
                } catch (RecordException ex ) {
                }
                

                String docNo = savedDoc.getString("DocNumber");
                ProductRef2 docNumberRef = savedDoc.getRef("DocId");
                Integer docInd = idResolver.toId(docNumberRef);
                try {
                    if(monitoringEnabled) {
                        if(userCode != 0) {
                            // A record with a SessionId is logged under that session's id and its
                            // zmTime date. A record without one is logged under defaultId, and
                            // only when defaultId was set (not NO_ID). Code 401 marks a new
                            // document and 404 an existing one.
                            DbQueries.writeChangeLog(connection, ChangeLogSql.insertChangeWithTabQuery((userCode != 0) ? flagId : defaultId, isNewDoc ? ChangeLogSql.code401 : ChangeLogSql.code404, DocumentTypeCodes.pcmtabDok.ordinal(), String.format("%s''%s''/%s/", "21(PAR_DF)/", docNo, date.format("yyyyMMdd")), false, docInd.toString()), date);
                        } else if(defaultId.compareTo(NO_ID) != 0) {
                            DbQueries.writeChangeLogEntry(connection, ChangeLogSql.insertChangeWithTabQuery((userCode != 0) ? flagId : defaultId, isNewDoc ? ChangeLogSql.code401 : ChangeLogSql.code404, DocumentTypeCodes.pcmtabDok.ordinal(), String.format("%s''%s''/%s/", "21(PAR_DF)/", docNo, date.format("yyyyMMdd")), true, docInd.toString()));
                        }
                    }
                } catch(Throwable ex) {
                    getLogger().log(Level.INFO, "[TPcmDbController:writeDocument]" + describe() + " Błąd zapisu do monitoringu", ex);
                } 
            }

            // This overwrites isNewDoc with the result of checkDocument. The autoRefund check
            // after the commit therefore sees this value, not the one set during numbering.
            if (result.getList("DeletedDocItems").size() > 0) {
                ProductRef2 beanRef3 = savedDoc.getRef("DocId");
                Integer baseId3 = Integer.valueOf(idResolver.toId(beanRef3));
                isNewDoc = !DbQueries.checkDocument(connection, baseId3);
                DatePeriod timestampB = DbQueries.currentTime(connection);
                DatePeriod timestampA = DbQueries.currentTime(connection);
                if (isAdjustTimezone() && docDR.has("LastUpdate"))
                    timestampA = DateUtils.parse(docDR.getDate("LastUpdate"));

                DbQueries.writeDeletedItems(connection, isNewDoc, savedDoc, DocumentQueries.headerStatement(isNewDoc),
                              DocumentQueries.headerParams(savedDoc, cashRegisterId.toString(), (flagAc ? docDirection : 0), isNewDoc, timestampA,
                                                          timestampB, idResolver), DocumentQueries.itemInsertStatement(),
                              DocumentQueries.itemParams(savedDoc, cashRegisterId.toString(), true, idResolver, true, docTypeCode), DocumentQueries.itemDetailStatement(),
                              DocumentQueries.itemDetailParams(savedDoc, cashRegisterId.toString(), true, idResolver),
                              schemaName, cashRegisterId.toString(), this.forced, getLastIdQuery(), idResolver, connectionProvider.getContext());
            }

            // Everything below the commit uses a fresh connection and a transaction of its own.
            // Refund, print queue and fiscal link failures cannot roll back the document written
            // above.
            commitQuietly(connection);
        } catch (ConfigException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (RecordException ex) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:documentWrite]" + describe() + " Bład podczas odczytu danych", ex);
        } finally {
            connection.release();
        }

        // A follow-up document is created only for new documents carrying CustomerCode, in a
        // separate transaction. putPending runs only after its commit succeeded.
        if (autoRefund && isNewDoc) {
            if (docDR.has("CustomerCode")) {

                connection = connectionProvider.getConnection();
                
                try {
                    int docNo3 = idResolver.toId(savedDoc.getRef("DocId"));

                    beginTransaction(connection);
                    int positionNo = createDocument(connection, docDR, doCode, docNo3);
                    commitQuietly(connection);

                    putPending(docNo3, positionNo);
                } catch(RecordException ex) {
                    ex.printStackTrace();
                    rollbackQuietly(connection);
                } catch (DbException ex) {
                    ex.printStackTrace();
                } finally {
                    connection.release();
                }
            }
        }

        // jezeli wydruk dozwolony i skasowany albo wystawiony
        if (printEnabled & (doCode == DataRequest.DELETED_RECEIPT | doCode == DataRequest.RECEIPT & wasRead)) {
            connection = connectionProvider.getConnection();

            try {
                beginTransaction(connection);
                
                DbQueries.queuePrint(connection, savedDoc.getRef("DocId"), schemaName, PositionFlag.ONE_POSITION, null, idResolver);
                
                commitQuietly(connection);
            } catch (DatabaseException ex) {
                rollbackQuietly(connection);
            } catch (RecordException ex) {
                rollbackQuietly(connection);
            } finally {
                connection.release();
            }
        }

        // jezeli autozatwierdzenie dozwolone i skasowany albo wystawiony
        if (autoCommit2 & (doCode == DataRequest.DELETED_RECEIPT | doCode == DataRequest.RECEIPT & wasRead)) {
            try {
                ProductRef2 wProduct = savedDoc.getRef("DocId");
                ProductRef2 user = savedDoc.getRef("OperatorId");

                linkFiscalPrint(wProduct, user, false, true);
                
            } catch (RecordException ex ) {
            }
        }

        // The header record from the write is returned, not the merged input. It includes the new
        // DocId and SystemNumber.
        return savedDoc;
    }

  private boolean enabledK = true;

  /**
   * The map is created on first use and keyed by the decimal string of the id.
   */
  private void putPending(int id, int timestamp)
  {
    if (this.cache == null) {
      this.cache = new HashMap();
    }
    this.cache.put(Integer.toString(id), new Integer(timestamp));
  }

  /**
   * Returns -1 when nothing is pending and removes the entry, so a second call for the same id
   * also returns -1; a stored timestamp of -1 reads the same as absent.
   */
  private int removePending(int id) {
    if (this.cache == null) {
      return -1;
    }
    Integer obj = this.cache.get(Integer.toString(id));
    if (obj == null) return -1;

    int timestamp2 = obj.intValue();
    this.cache.remove(Integer.toString(id));
    return timestamp2;
  }

  private int createDocument(DbConnection3 session, DataRecord document, DataRequest dr, int id)
    throws DbException
  {
    // Only receipts and refunds carry currencies and document totals; customer code is optional
    // here and defaults to empty.
    if ((dr == DataRequest.RECEIPT) || (dr == DataRequest.INACTIVE_RECEIPT) || (dr == DataRequest.RECEIPT_REFUND))
    {
      String customerCode = "";
      if (document.hasValue("CustomerCode")) {
        customerCode = document.getString("CustomerCode");
      }
      SalesDocument sv = new SalesDocument(getLastIdQuery());

      addCurrencies(document, sv);
      LineCalculator lineCalc = new LineCalculator(document);

      addItems(document.getList("DocItems"), sv, lineCalc, dr);

      if ((dr == DataRequest.RECEIPT) || (dr == DataRequest.INACTIVE_RECEIPT)) {
        sv.setDocumentType(10);
      }
      if (dr == DataRequest.RECEIPT_REFUND) {
        sv.setDocumentType(11);
      }
      sv.setPrinterId(this.idResolver.getIntValue(getPrinter()));
      sv.setCustomerCode(customerCode);
      sv.setDateTime(DateUtils.fromDate(document.getDate("DateTime")));
      sv.setOperatorInfo(operatorInfo(document, session));
      sv.setReceiptNumber(formatReceiptId(id));
      sv.setTotalDiscount(document.getDecimal("totalDiscount"));
      sv.setTotalToPay(document.getDecimal("totalToPay"));
      sv.setDepositSold(document.getDecimal("DepositSold"));
      sv.setDepositReturned(document.getDecimal("DepositReturned"));
      sv.save(session, false);
      return sv.getDocumentId();
    }
    else {
      // Here CustomerCode is read without a presence check, and TotalToPay holds the loyalty-point
      // total while net, VAT and discount are zero.
      if ((dr == DataRequest.WYDANIE_PREZENTU) || (dr == DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN)) {
        String customerCode = document.getString("CustomerCode");
        SalesDocument sv = new SalesDocument(getLastIdQuery());

        LineCalculator lineCalc = new LineCalculator(document);

        addItems(document.getList("DocItems"), sv, lineCalc, dr);
        if (dr == DataRequest.WYDANIE_PREZENTU) {
          sv.setDocumentType(12);
        }
        if (dr == DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
          sv.setDocumentType(13);
        }
        sv.setPrinterId(this.idResolver.getIntValue(getPrinter()));
        sv.setCustomerCode(customerCode);
        sv.setDateTime(DateUtils.fromDate(document.getDate("DateTime")));
        sv.setOperatorInfo(operatorInfo(document, session));
        sv.setReceiptNumber(formatReceiptId(id));
        sv.setTotalNet(AmountFactory.ZERO);
        sv.setTotalToPay(document.getDecimal("TotalLoyaltyPoints"));
        sv.setTotalVat(AmountFactory.ZERO);
        sv.setTotalDiscount(AmountFactory.ZERO);
        sv.save(session, false);
        return sv.getDocumentId();
      }
      else
      {
        // Any other request type writes nothing and returns -1.
        return -1;
      }
    }
  }

  private void addCurrencies(DataRecord document, SalesDocument sv)
  {
    RecordList currencyInfo = document.getList("CurrencyInfo");
    for (int i = 0; i < currencyInfo.size(); i++) {
      DataRecord currencyRec = (DataRecord)currencyInfo.get(i);
      int currencyId = this.idResolver.getIntValue(currencyRec.getRecord("Currency").getRef("CurrencyId"));
      boolean isDefaultCurrency = currencyRec.getRecord("Currency").getBoolean("IsDefaultCurrency");
      Amount currencyRate = AmountFactory.of(currencyRec.getDecimal("CurrencyRate"));
      // Amounts are stored net of change; Total 100 with Change 20 records 80.
      Amount total = AmountFactory.of(currencyRec.getDecimal("Total")).subtract(AmountFactory.of(currencyRec.getDecimal("Change")));

      Amount totalInCurrency = AmountFactory.of(currencyRec.getDecimal("TotalInCurrency")).subtract(AmountFactory.of(currencyRec.getDecimal("ChangeInCurrency")));

      Amount change = AmountFactory.of(currencyRec.getDecimal("Change"));

      sv.addCurrency(currencyId, currencyRate, totalInCurrency, total);

      // A foreign currency is booked as one payment of its net total, while the default currency
      // is booked as its change plus each payment form.
      if (!isDefaultCurrency) {
        sv.addForeignCurrencyPayment(total);
      } else {
        // change given in the default currency is booked as a negative cash payment
        if (!change.isZero()) {
          sv.addCashPayment(AmountFactory.ZERO.subtract(change));
        }
        RecordList paymentFormList = currencyRec.getList("PaymentForms");
        for (int j = 0; j < paymentFormList.size(); j++) {
          DataRecord paymentRec = (DataRecord)paymentFormList.get(j);
          int type = paymentRec.getRecord("PaymentForm").getInteger("type").intValue();
          Amount value = AmountFactory.of(paymentRec.getDecimal("Value"));
          // Types 1 and 2 both book a card payment; any type outside 0 to 6 is skipped.
          if (type == 0)
            sv.addCashPayment(value);
          else if (type == 1)
            sv.addCardPayment(value);
          else if (type == 2)
            sv.addCardPayment(value);
          else if (type == 3)
            sv.addCreditPayment(value);
          else if (type == 4)
            sv.addVoucherPayment(value);
          else if (type == 5)
            sv.addTransferPayment(value);
          else if (type == 6)
            sv.addCouponPayment(value);
        }
      }
    }
  }

  /**
   * Discount and gross come from the calculator only after selectLine(i), because it computes per
   * selected line.
   */
  private void addItems(RecordList items, SalesDocument sv, LineCalculator lineCalc, DataRequest dr)
  {
    for (int i = 0; i < items.size(); i++) {
      DataRecord item = (DataRecord)items.get(i);
      lineCalc.selectLine(i);
      int productId = this.idResolver.getIntValue(item.getRef("ProductId"));
      int productType = item.getInteger("ProductType").intValue();
      Amount quantity = AmountFactory.of(item.getDecimal("Quantity"));
      // The VAT rate is scaled to an integer and truncated; a tax-free item overrides it with -1
      // whatever VatRateValue holds.
      int vatRate = AmountFactory.of(item.getDecimal("VatRateValue")).multiply(AmountFactory.VAT_SCALE).intValue();

      if (item.getInteger("VatRateTaxFree").intValue() == 1)
      {
        vatRate = -1;
      }
      boolean isReturn = item.getInteger("IsReturn").intValue() == 1;
      Amount price = lineCalc.lineDiscount(quantity, AmountFactory.of(item.getDecimal("BasePrice")));
      Amount value = lineCalc.lineGross(quantity);
      int eType;
      // Gift issue and used-packaging intake lines are always type 3, with zero discount and the
      // item's loyalty points as value.
      if ((dr == DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN) || (dr == DataRequest.WYDANIE_PREZENTU))
      {
        eType = 3;
        price = AmountFactory.ZERO;
        value = AmountFactory.of(item.getDecimal("LoyaltyPointsValue"));
      } else {
        // A zero calculated discount or gross falls back to the item's own TotalDiscount or
        // TotalBrutto.
        if (price.isZero()) {
          price = AmountFactory.of(item.getDecimal("TotalDiscount"));
        }
        if (value.isZero()) {
          value = AmountFactory.of(item.getDecimal("TotalBrutto"));
        }
        // Product type 2 gives line type 3; type 1 gives 2 when returned and 1 otherwise; any
        // other type gives 0.
        if (productType == 2)
          eType = 3;
        else if ((productType == 1) && (isReturn))
          eType = 2;
        else if ((productType == 1) && (!isReturn)) {
          eType = 1;
        }
        else
          eType = 0;
      }
      DocumentLine pl = new DocumentLine();
      pl.setLineType(eType);
      pl.setProductId(productId);
      pl.setVatRate(vatRate);
      pl.setQuantity(quantity);
      pl.setDiscount(price);
      pl.setValue(value);

      sv.addLine(pl);
    }
  }

  private String formatReceiptId(int id) {
    // count is static and shared by all instances; with count 0 and id 57 this yields "Z:0000
    // P:000000000057".
    return "Z:" + padLeft(new StringBuilder().append("").append(count).toString(), "0", 4) + " P:" + padLeft(new StringBuilder().append("").append(id).toString(), "0", 12);
  }

  /**
   * Pads only up to size and never truncates, so a 13-digit id stays 13 digits.
   */
  private String padLeft(String s, String pad, int size)
  {
    int l = 0; if (s != null) l = s.length();
    for (int i = 0; i < size - l; i++) {
      s = pad + s;
    }
    return s;
  }

  /**
   * Returns an empty string when the operator is not found or its lookup fails; errors are
   * printed, not thrown.
   */
  private String operatorInfo(DataRecord document, DbConnection3 session) {
    String operatorField = "";
    try {
      int operatorId = this.idResolver.getIntValue(document.getRef("OperatorId"));
      DataRecord operator = OperatorQueries.findOperator(operatorId, session, false);
      if (operator != null)
        operatorField = "N:" + padLeft(new StringBuilder().append("").append(operator.getInteger("NrKasjera")).toString(), "0", 3) + " I:" + padLeft(new StringBuilder().append("").append(operatorId).toString(), "0", 9);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (DbException dbe) {
      dbe.printStackTrace();
    }
    return operatorField;
  }

  @Override
  public DataRecord writeDeletedReceipt(DataRecord document, boolean sendDocument)
    throws DatabaseException, ConfigException
  {
    return writeDocument(document, DataRequest.DELETED_RECEIPT);
  }

  @Override
  public DataRecord writeExternalRelease(DataRecord document, DataRecord externalObject)
    throws DatabaseException, ConfigException
  {
    // with its pay-in (externalObject, a cash transfer record), the pay-in is stored after the release
    // and returned as ResultPayIn, as the POS controller does
    if (externalObject != null) {
      DataMap release = RecordUtils.toMap(writeDocument(document, DataRequest.EXTERNAL_RELEASE));
      release.put("ResultPayIn", writeCashTransfer(externalObject));
      return release;
    }
    return writeDocument(document, DataRequest.EXTERNAL_RELEASE);
  }

  @Override
  public DataRecord writeReceiptExternalRelease(DataRecord document)
    throws DatabaseException, ConfigException
  {
    return writeDocument(document, DataRequest.RECEIPT_EXTERNAL_RELEASE);
  }

  @Override
  public DataRecord writeDomesticRelease(DataRecord document)
    throws DatabaseException, ConfigException
  {
    return writeDocument(document, DataRequest.DOMESTIC_RELEASE);
  }

  @Override
  public DataRecord writeDebitNote(DataRecord document) throws DatabaseException, ConfigException
  {
    return writeDocument(document, DataRequest.NOTA_OBCIAZENIOWA);
  }

  @Override
  public DataRecord writeUsedPackagingIntake(DataRecord document) throws DatabaseException, ConfigException
  {
    return writeDocument(document, DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN);
  }

  @Override
  public DataRecord writeGiftIssue(DataRecord document) throws DatabaseException, ConfigException
  {
    return writeDocument(document, DataRequest.WYDANIE_PREZENTU);
  }

  @Override
  public void writeReceiptSources(ReceiptSource sh, ReceiptSource sv, ArrayList<ReceiptLotBatch> positions)
    throws DatabaseException, ConfigException
  {
    // Only the first source is stored, with no date, so the database session date is used.
    if (sh != null)
      writeDocumentText(sh.getReceiptRef(), null, sh.getDescription());
  }

  public void writeDocument(ProductRef2 id, DatePeriod businessDate)
    throws DatabaseException, ConfigException
  {
    writeDocumentText(id, businessDate, "");
  }

  private void writeDocumentText(ProductRef2 id, DatePeriod date, String beginInfo) throws DatabaseException, ConfigException
  {
    DbConnection3 session = this.connectionProvider.getConnection();
    try {
      beginTransaction(session);
      Integer productId = this.idResolver.getIntValue(id);
      DatePeriod seanceDate = DbQueries.readSessionDate(session);
      // The given date replaces the session date only when timezone adjustment is on and a date
      // was passed.
      if ((isAdjustTimezone()) && (date != null))
        seanceDate = DateUtils.fromDate(date);
      DbQueries.insertDocumentEntry(session, productId, beginInfo, this.cashRegisterId.toString(), seanceDate, this.forced, this.flagAc ? 1 : 0, getLastIdQuery());

      commitQuietly(session);
    }
    catch (ConfigException ce) {
      rollbackQuietly(session);
      throw ce;
    } catch (DatabaseException e) {
      rollbackQuietly(session);
      throw e;
    } catch (RecordException e1) {
      rollbackQuietly(session);
      throw new DatabaseException(e1.getMessage(), e1);
    } finally {
      // The session is closed on every path, after any rollback.
      session.close();
    }
  }

  @Override
  public DataRecord storeProduct(DataRecord product)
    throws DatabaseException, ConfigException, DataAccessException, ReadException
  {
    return writeProduct(product, false);
  }

  public DataRecord storeProduct(DataRecord product, boolean skipChain)
    throws DatabaseException, ConfigException, DataAccessException, ReadException
  {
    return writeProduct(product, skipChain);
  }

  @Override
  public void productsPrintLabelWrite(HashSet<ProductRef2> sortedProducts)
    throws DatabaseException {
    // Always throws on this database, as do the two label reads below.
    throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productsPrintLabelWrite");
  }

  @Override
  public HashSet<ProductRef2> productsNotPrintLabelRead()
    throws DatabaseException
  {
    throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productsNotPrintLabelRead");
  }

  @Override
  public HashSet<ProductRef2> productsGroupPrintLabelRead()
    throws DatabaseException
  {
    throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productsGroupPrintLabelRead");
  }

  /**
   * Returns 0 when progressCount is 0; 250 of 1000 gives 25, truncated toward zero.
   */
  private int percent(int i, int progressCount)
  {
    int percent = 0;
    if (progressCount != 0) {
      // The 100.0 factor makes the division floating point, so 1 of 3 gives 33 rather than 0.
      double v = 100.0 * i / progressCount;
      percent = (int)v;
    }
    return percent;
  }

  /**
   * Records carrying a PackageId are held back and written after all others, each in its own
   * transaction; everything else is committed in batches sized by the batchSize parameter, which
   * shadows the field of the same name.
   */
  public int synchronizeProducts(RecordCursor cursor, Callback connection, DatePeriod lastChangeDateTmp, DbController controller, Boolean isTestTransfer, int batchSize, int progressCount)
    throws DatabaseException, ConfigException, ReadException
  {
    DbConnection3 session = this.connectionProvider.getConnection();
    DatePeriod lastChangeDate = lastChangeDateTmp;
    int counter = 0;
    ArrayList toRemove = new ArrayList();
    ArrayList toRemove2 = new ArrayList();
    try {
      int itemsLoaded = 0;
      if (connection != null) {
        connection.setProgress(ProgressUnit.PERCENT, 0);
      }
      applyScope(FilterMode.TOWAR, session);
      while (cursor.hasNext()) {
        DataRecord product = cursor.nextRecord();
        // A transaction is opened lazily on the first record after each commit, so an empty cursor
        // never opens one.
        if (itemsLoaded == 0) {
          beginTransaction(session);
        }
        // itemsLoaded also counts deferred and failed records, but the batch commit below is
        // reached only after a successful write, so a batch can hold more than batchSize records.
        itemsLoaded++;
        ProductRef2 packageId = product.getRef("PackageId");
        if ((packageId != null) && (!packageId.isEmpty())) {
          // products bound to a package are written after the main pass
          ProductRef2 tmp = product.getRef("ProductId");
          DbQueries.writeSetting(session, "POSSynchronizacjaTowarBlad", new Integer(this.idResolver.getIntValue(tmp)).toString(), "");
          toRemove2.add(product);
        }
        else {
          try {
            writeProductRecord(product, true, session, false, isTestTransfer.booleanValue());
            // The sync watermark advances only on records written without error, so a failed
            // record does not move it.
            lastChangeDate = DateUtils.fromDate(product.getDate("Zmiana"));
          }
          catch (ReadException rex) {
            ProductRef2 tmp = product.getRef("ProductId");
            DbQueries.writeSetting(session, "POSSynchronizacjaTowarBlad", new Integer(this.idResolver.getIntValue(tmp)).toString(), "");
            toRemove2.add(product);
            continue;
          } catch (DataAccessException daex) {
            continue;
          }
          counter++;
          if ((connection != null) && (counter % 100 == 0)) {
            connection.setProgress(ProgressUnit.PERCENT, percent(counter, progressCount));
          }
          // The "Towar" and "Towar_ms" watermark rows are written inside the same transaction as
          // the products they cover, so the stored resume point always matches committed data.
          if (itemsLoaded >= batchSize) {
            DbQueries.writeSetting(session, "POSSynchronizacja", "Towar", lastChangeDate.format("yyyyMMddHHmmss"));
            DbQueries.writeSetting(session, "POSSynchronizacja", "Towar_ms", lastChangeDate.format("SSS"));
            commitQuietly(session);
            itemsLoaded = 0;
          }
        }
      }
      // This flushes the last partial batch; with batchSize 2000 and 4500 plain records it commits
      // the final 500.
      if (itemsLoaded > 0) {
        DbQueries.writeSetting(session, "POSSynchronizacja", "Towar", lastChangeDate.format("yyyyMMddHHmmss"));
        DbQueries.writeSetting(session, "POSSynchronizacja", "Towar_ms", lastChangeDate.format("SSS"));
        commitQuietly(session);
      }
      toRemove.clear();

      System.out.println("Ile opakowań:" + toRemove2.size());
      // Each pass takes from the head and re-queues a failure at the tail once, so the loop runs
      // until every deferred product has been written, retried once or skipped by a
      // DataAccessException.
      HashSet<DataRecord> retried = new HashSet<DataRecord>();
      while (toRemove2.size() > 0) {
        DataRecord product = (DataRecord)toRemove2.remove(0);
        try {
          // tr is true here, so each deferred product commits or rolls back on its own, unlike the
          // batched first pass.
          writeProductRecord(product, true, session, true, false);
        }
        catch (ReadException rx)
        {
          // retry later, after trying to write the package product first
          if (!retried.add(product)) {
            continue;
          }
          toRemove2.add(product);
          ProductRef2 packageId = product.getRef("PackageId");
          if ((packageId != null) && (!packageId.isEmpty()))
          {
            try
            {
              DataRecord item = controller.findProduct(packageId, false);
              writeProductRecord(item, true, session, true, false);
            } catch (DataAccessException dataAccessException) {
            }
          }
          continue;
        } catch (DataAccessException daex2) {
          continue;
        }
        // counter counts successful writes from both passes and is the method's return value.
        counter++;
        if ((connection != null) && (counter % 100 == 0)) {
          connection.setProgress(ProgressUnit.PERCENT, percent(counter, progressCount));
        }

      }

      releaseScope(FilterMode.TOWAR, session);
    }
    catch (RecordException rovex) {
      rollbackQuietly(session);
      throw new DatabaseException(new StringBuilder().append("[TPcmDbController:productSynchronizedWrite]").append(describe()).append("Błąd przy odczycie danych towaru ").toString(), rovex);
    }
    catch (ConfigException w) {
      rollbackQuietly(session);
      throw w;
    }
    catch (DatabaseException w) {
      rollbackQuietly(session);
      throw w;
    }
    finally {
      session.close();
      // The cursor is closed even when synchronization fails, because this method takes ownership
      // of it.
      if (cursor != null)
        cursor.close();
    }
    return counter;
  }

  /**
   * Opens and always closes its own session, and runs the write in its own transaction.
   */
  private DataRecord writeProduct(DataRecord product, boolean skipChain)
    throws DatabaseException, ConfigException, DataAccessException, ReadException
  {
    DbConnection3 session = this.connectionProvider.getConnection();
    DataRecord item = null;
    try {
      item = writeProductRecord(product, skipChain, session, true, false);
      return item;
    } finally {
      session.close();
    }
  }

  /**
   * When tr is true this call owns the transaction and commits or rolls back itself; when false,
   * the caller's open transaction is used and left open.
   */
  private DataRecord writeProductRecord(DataRecord product, boolean skipChain, DbConnection3 session, boolean tr, boolean updateTime) throws DatabaseException, ConfigException, DataAccessException, ReadException
  {
    DataRecord item = null;
    try {
      if (tr)
        beginTransaction(session);
      if (!this.flagAc) {
        item = DbQueries.saveProduct(session, product, ProductSqlBuilder.buildSaveProductSql(product), ProductSqlBuilder.buildSaveProductParams(product, this.idResolver), ProductSqlBuilder.buildDeleteCategoryValuesSql(product, this.idResolver), ProductSqlBuilder.buildInsertTowWartoscSql(), ProductSqlBuilder.buildCategoryParams(product, this.idResolver), ProductSqlBuilder.buildDeleteOldBarcodesSql(product, skipChain, this.idResolver), ProductSqlBuilder.buildUpdateKodDodSql(), ProductSqlBuilder.buildUpdateBarcodeParams(product, skipChain, this.idResolver), ProductSqlBuilder.buildInsertKodDodSql(), ProductSqlBuilder.buildInsertBarcodeParams(product, skipChain), ProductSqlBuilder.buildDuplicateCodeCheckSql(), ProductSqlBuilder.buildDuplicateExtraCodeCheckSql(), ProductSqlBuilder.getBarCodeList(product), ProductSqlBuilder.getProductNameList(product), false, getLastIdQuery(), this.idResolver, skipChain, this.enabledK);
      }
      else
      {
        ProductRef2 id = product.getId("ProductId");
        // With flagAc set, an empty ProductId always takes the insert path; a non-empty one is
        // written by id.
        if (id.isEmpty())
          item = DbQueries.saveProduct(session, product, ProductSqlBuilder.buildSaveProductSql(product), ProductSqlBuilder.buildSaveProductParams(product, this.idResolver), ProductSqlBuilder.buildDeleteCategoryValuesSql(product, this.idResolver), ProductSqlBuilder.buildInsertTowWartoscSql(), ProductSqlBuilder.buildCategoryParams(product, this.idResolver), ProductSqlBuilder.buildDeleteOldBarcodesSql(product, skipChain, this.idResolver), ProductSqlBuilder.buildUpdateKodDodSql(), ProductSqlBuilder.buildUpdateBarcodeParams(product, skipChain, this.idResolver), ProductSqlBuilder.buildInsertKodDodSql(), ProductSqlBuilder.buildInsertBarcodeParams(product, skipChain), ProductSqlBuilder.buildDuplicateCodeCheckSql(), ProductSqlBuilder.buildDuplicateExtraCodeCheckSql(), ProductSqlBuilder.getBarCodeList(product), ProductSqlBuilder.getProductNameList(product), false, getLastIdQuery(), this.idResolver, skipChain, this.enabledK);
        else {
          Integer productId = this.idResolver.getIntValue(id);

          Boolean recordExists = Boolean.valueOf(false);
          // With updateTime set the existence check is skipped and recordExists stays false, so
          // the product is written as a new row and saveProduct receives true as its new-record
          // flag.
          if (!updateTime)
            recordExists = DbQueries.recordExists(session, ProductSqlBuilder.buildProductExistsSql(), productId, "Towar");
          else
            recordExists = Boolean.valueOf(false);
          item = DbQueries.saveProduct(session, product, ProductSqlBuilder.buildSaveProductStatement(recordExists), ProductSqlBuilder.buildSaveProductParamsWithId(product, recordExists, this.idResolver), ProductSqlBuilder.buildDeleteCategoryValuesSql(product, this.idResolver), ProductSqlBuilder.buildInsertTowWartoscSql(), ProductSqlBuilder.buildCategoryParams(product, this.idResolver), ProductSqlBuilder.buildDeleteOldBarcodesSql(product, skipChain, this.idResolver), ProductSqlBuilder.buildUpdateKodDodSql(), ProductSqlBuilder.buildUpdateBarcodeParams(product, skipChain, this.idResolver), ProductSqlBuilder.buildInsertKodDodSql(), ProductSqlBuilder.buildInsertBarcodeParams(product, skipChain), ProductSqlBuilder.buildDuplicateCodeCheckSql(), ProductSqlBuilder.buildDuplicateExtraCodeCheckSql(), ProductSqlBuilder.getBarCodeList(product), ProductSqlBuilder.getProductNameList(product), !recordExists.booleanValue(), getLastIdQuery(), this.idResolver, skipChain, this.enabledK);
        }
      }

      // the demo version accepts only a limited number of products
      if (isReady()) {
        ProductRef2 id = item.getRef("ProductId");
        Integer productId = Integer.valueOf(this.idResolver.getIntValue(id));
        // The limit is checked after saving, so an id above batchSize (2000) throws and, when tr
        // is set, rolls back the product just written.
        if (productId.compareTo(this.batchSize) > 0) {
          throw new DataAccessException(new StringBuilder().append("Program w wersji demo nie obsługuje więcej towarów niż ").append(this.batchSize).toString());
        }
      }
      // Listeners are told before the commit, and only when skipChain is false.
      if (!skipChain) {
        notifyListeners(RecordUtils.toCursor(item), DataType.PRODUCT, false);
      }
      if (tr)
        commitQuietly(session);
    }
    catch (ConfigException w) {
      if (tr)
        rollbackQuietly(session);
      throw w;
    }
    catch (DatabaseException w) {
      if (tr)
        rollbackQuietly(session);
      throw w;
    }
    catch (RecordException rovex)
    {
      if (tr)
        rollbackQuietly(session);
      throw new DatabaseException(new StringBuilder().append("[TPcmDbController:productWrite]").append(describe()).append("Błąd przy odczycie ID towaru ").toString(), rovex);
    } catch (ReadException ex) {
      if (tr)
        rollbackQuietly(session);
      throw ex;
    }
    catch (DataAccessException ex) {
      if (tr)
        rollbackQuietly(session);
      throw ex;
    }
    return item;
  }

  @Override
  public DataRecord writeProductById(ProductRef2 id)
    throws DatabaseException, ConfigException
  {
    DbConnection3 session = this.connectionProvider.getConnection();
    DataRecord product;
    try
    {
      beginTransaction(session);
      Integer productId = this.idResolver.getIntValue(id);
      product = DbQueries.writeProductById(session, id, ProductSqlBuilder.buildUpdateActiveSql(), ProductSqlBuilder.buildActiveUpdateParams(productId));
      notifyListeners(RecordUtils.toCursor(product), DataType.PRODUCT, false);

      commitQuietly(session);
    }
    catch (ConfigException w) {
      rollbackQuietly(session);
      throw w;
    }
    catch (DatabaseException w) {
      rollbackQuietly(session);
      throw w;
    } catch (RecordException e) {
      rollbackQuietly(session);
      throw new DatabaseException(e.getMessage(), e);
    } finally {
      session.close();
    }
    return product;
  }

  @Override
  public DataRecord findProductCached(ProductRef2 id) throws DatabaseException, DataAccessException
  {
    // The buffer is built on the first call and refreshed on every later one, each time through a
    // new session; while caching is off resultCache stays null and the lookup gets no buffer.
    if (cacheEnabled) {
      if (this.resultCache == null)
        this.resultCache = SchedulePriceBuffer.loadSchedule(this.connectionProvider.getConnection(), this.idResolver, true);
      else {
        SchedulePriceBuffer.refreshFrom(this.connectionProvider.getConnection(), this.resultCache, this.idResolver, true);
      }
    }
    return findProductWith(id, this.resultCache, true);
  }

  @Override
  public DataRecord findProduct(ProductRef2 id, boolean cache)
    throws DatabaseException, DataAccessException
  {
    return findProductWith(id, null, cache);
  }

  private DataRecord findProductWith(ProductRef2 id, SchedulePriceBuffer pbn, boolean useCache)
    throws DatabaseException, DataAccessException
  {
    Integer productId = Integer.valueOf(0);
    try {
      productId = this.idResolver.getIntValue(id);
    }
    catch (RecordException e)
    {
      throw new DatabaseException(e.getMessage(), e);
    }
    // The demo limit is checked before any session is opened, so ids above 2000 never reach the
    // database.
    if ((isReady()) && (productId.compareTo(this.batchSize) > 0)) {
      throw new DataAccessException(new StringBuilder().append("Program w wersji demo nie obsługuje więcej towarów niż ").append(this.batchSize).toString());
    }
    DbConnection3 session = this.connectionProvider.getConnection();

    String specialCode = "";
    String sql = "";

    // Either flag selects the product query that ignores the cash register; otherwise the query is
    // bound to cashRegisterId.
    if ((this.cacheEnabled2) || (this.flagAc))
      sql = ProductSqlBuilder.buildProductSelectById(useCache);
    else {
      sql = ProductSqlBuilder.buildProductSelectByIdInWarehouse(this.cashRegisterId.toString(), useCache);
    }

    return DbQueries.readProduct(session, productId, sql, this.idResolver, pbn);
  }

  @Override
  public DataRecord findProductGroup(ProductRef2 id)
    throws DatabaseException
  {
    DbConnection3 session = this.connectionProvider.getConnection();
    Integer groupId = Integer.valueOf(0);
    try {
      groupId = this.idResolver.getIntValue(id);
    }
    catch (RecordException e) {
      throw new DatabaseException(e.getMessage(), e);
    }
    return DbQueries.readRecord(session, ProductGroupDao.selectNameByIdSql(groupId), new ProductGroupRowMapper(this.idResolver), "Brak asortymentu w bazie", true);
  }

  @Override
  public RecordCursor readProductGroups() throws DatabaseException
  {
    return DbQueries.readCursor(this.connectionProvider.getConnection(), ProductGroupDao.buildAssignedSql("", true), new ProductGroupRowMapper(this.idResolver));
  }
    int batchIndex = 1;
    // when set, an existing id is checked in the database before writing
    private boolean verifyExistingIds = false;
    private boolean secondaryMode = false;
    private int pendingCount = 0;
    private HashMap<String, Integer> cache = null;

    @Override
    public DataRecord productGroupWrite(DataRecord rec) throws DatabaseException, ConfigException {
        // The connection is taken before the try. If getConnection throws, there is nothing to
        // roll back or close.
        DbConnection3 connection = this.connectionProvider.getConnection();

        DataRecord written;
        try {
            // The transaction begins inside the try, so a failure while starting it also goes
            // through rollback and close.
            this.beginTransaction(connection);
            if (!this.verifyExistingIds) {
                written = DbQueries.writeRecord(connection, rec,
                        ProductGroupDao.saveNameQuery(rec),
                        ProductGroupDao.buildNameParams(rec, this.idResolver),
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
                            ProductGroupDao.saveNameQuery(rec),
                            ProductGroupDao.buildNameParams(rec, this.idResolver),
                            "ProductGroupId",
                            DataType.PRODUCT_GROUP,
                            this.getLastIdQuery(),
                            this.idResolver);
                } else {
                    // The existence result selects both the statement and its values, so the two
                    // are always built from the same answer.
                    Integer nimId = this.idResolver.toId(groupRef);
                    Boolean flag = DbQueries.recordExists(connection, ProductGroupDao.selectIdSql(), nimId, "Asortyment");
                    written = DbQueries.writeRecord(connection, rec,
                            ProductGroupDao.saveWithIdQuery(flag),
                            ProductGroupDao.buildSaveWithIdParams(rec, flag, this.idResolver),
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
        DbConnection3 connection = this.connectionProvider.getConnection();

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
                    ProductGroupDao.deleteSql(id),
                    ProductGroupDao.selectProductsSql(id),
                    ProductGroupDao.assignedErrorMessage());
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
        DbConnection3 connection = this.connectionProvider.getConnection();
        // The connection goes to the cursor together with the query and is not closed in this
        // method.
        return DbQueries.queryCursor(connection, ProductGroupDao.buildAssignedSql(this.schemaName, activeOnly), new ProductGroupRowMapper(this.idResolver));
    }

    @Override
    public DataRecord categoryRead(ProductRef2 catRef) throws DatabaseException {
        // Reads run without a transaction or rollback handling.
        DbConnection3 connection = this.connectionProvider.getConnection();

        try {
            Integer catId = this.idResolver.toId(catRef);
            return DbQueries.querySingle(connection, PcmCategoryQueries.selectParameterById(catId), new CategoryRowMapper(this.idResolver), "Brak kategorii w bazie");
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public DataRecord categoryWrite(DataRecord rec) throws DatabaseException, ConfigException {
        DbConnection3 connection = this.connectionProvider.getConnection();

        DataRecord written;
        try {
            this.beginTransaction(connection);
            // The link, detail and order queries are the same in all three branches. Only the main
            // statement and its values depend on verification and existence.
            if (!this.verifyExistingIds) {
                written = DbQueries.writeCategory(connection, rec,
                        PcmCategoryQueries.buildParameterSaveQuery(rec),
                        PcmCategoryQueries.buildParameterSaveList(rec, this.idResolver),
                        PcmCategoryQueries.buildDeleteValueQuery(rec, this.idResolver),
                        PcmCategoryQueries.insertParameterValueQuery(rec),
                        PcmCategoryQueries.buildValueSaveList(rec),
                        this.getLastIdQuery(),
                        this.idResolver);
            } else {
                ProductRef2 categoryRef = rec.getRef("CategoryId");
                if (categoryRef.isEmpty()) {
                    written = DbQueries.writeCategory(connection, rec,
                            PcmCategoryQueries.buildParameterSaveQuery(rec),
                            PcmCategoryQueries.buildParameterSaveList(rec, this.idResolver),
                            PcmCategoryQueries.buildDeleteValueQuery(rec, this.idResolver),
                            PcmCategoryQueries.insertParameterValueQuery(rec),
                            PcmCategoryQueries.buildValueSaveList(rec),
                            this.getLastIdQuery(),
                            this.idResolver);
                } else {
                    Integer nimId = this.idResolver.toId(categoryRef);
                    Boolean flag = DbQueries.recordExists(connection, PcmCategoryQueries.selectParameterIdQuery(), nimId, "Kategoria");
                    written = DbQueries.writeCategory(connection, rec,
                            PcmCategoryQueries.buildParameterSaveQueryWithId(flag),
                            PcmCategoryQueries.buildParameterSaveListWithId(rec, flag, this.idResolver),
                            PcmCategoryQueries.buildDeleteValueQuery(rec, this.idResolver),
                            PcmCategoryQueries.insertParameterValueQuery(rec),
                            PcmCategoryQueries.buildValueSaveList(rec),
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
        DbConnection3 connection = this.connectionProvider.getConnection();

        DataRecord deleted;
        try {
            this.beginTransaction(connection);
            Integer catId = this.idResolver.toId(catRef);
            // The category row and its links are removed in the same transaction.
            deleted = DbQueries.deleteRecord(connection, catRef, PcmCategoryQueries.deleteParameterQuery(catId), PcmCategoryQueries.deleteParameterValuesQuery(catId));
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
        DbConnection3 connection = this.connectionProvider.getConnection();
        return DbQueries.queryCursor(connection, PcmCategoryQueries.selectAllParameters(), new CategoryRowMapper(this.idResolver));
    }

    @Override
    public DataRecord barcodeFormatWrite(DataRecord rec) throws DatabaseException, ConfigException {
        DbConnection3 connection = this.connectionProvider.getConnection();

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
        DbConnection3 connection = this.connectionProvider.getConnection();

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
        DbConnection3 connection = this.connectionProvider.getConnection();
        return DbQueries.queryCursor(connection, BarcodeFormatQueries.selectAllQuery(), new BarcodeFormatRowMapper(this.idResolver));
    }

    @Override
    public DataRecord customerCardFormatWrite(DataRecord rec) throws DatabaseException {
        DbConnection3 connection = this.connectionProvider.getConnection();
        // No transaction is opened here, and the connection is not closed in this method. The
        // write itself is delegated.
        DataRecord written = CustomerCardFormatDb.write(connection, rec, this.idResolver);

        try {
            // Listeners get a copy of the record rather than the returned instance. A
            // RecordException while copying or notifying is ignored, so the write result is still
            // returned.
            this.notifyListeners(RecordUtils.toCursor(RecordUtils.snapshot(written)), DataType.CUSTOMER_CARD_FORMAT, false);
        } catch (RecordException e) {
        }

        return written;
    }

    @Override
    public DataRecord customerCardFormatDelete(ProductRef2 ref) throws DatabaseException {
        DbConnection3 connection = this.connectionProvider.getConnection();
        DataRecord deleted = CustomerCardFormatDb.deleteById(connection, ref, this.idResolver);

        try {
            // Same handling as for the write: listeners get a copy, and a notification failure
            // does not affect the returned record.
            this.notifyListeners(RecordUtils.toCursor(RecordUtils.snapshot(deleted)), DataType.CUSTOMER_CARD_FORMAT, false);
        } catch (RecordException e) {
        }

        return deleted;
    }

    public RecordCursor fetchAllCustomerCardFormats() throws DatabaseException {
        DbConnection3 connection = this.connectionProvider.getConnection();
        return CustomerCardFormatDb.readListForBuffer(connection, this.idResolver);
    }

    @Override
    public DataRecord discountLevelRead(ProductRef2 levelId) throws DatabaseException {
        DbConnection3 connection = this.connectionProvider.getConnection();
        return DiscountLevelDb.readById(connection, levelId, this.idResolver);
    }

    @Override
    public DataRecord discountLevelWrite(DataRecord rec) throws DatabaseException {
        DbConnection3 connection = this.connectionProvider.getConnection();
        DataRecord written = DiscountLevelDb.write(connection, rec, this.idResolver);
        // Discount levels are written without a transaction here, and listeners are notified after
        // the delegated write.
        this.notifyListeners(RecordUtils.toCursor(written), DataType.DISCOUNT_LEVEL, false);
        return written;
    }

    @Override
    public DataRecord discountLevelDelete(ProductRef2 ref) throws DatabaseException {
        DbConnection3 connection = this.connectionProvider.getConnection();
        DataRecord deleted = DiscountLevelDb.deleteById(connection, ref, this.idResolver);
        this.notifyListeners(RecordUtils.toCursor(deleted), DataType.DISCOUNT_LEVEL, false);
        return deleted;
    }

    public RecordCursor fetchAllDiscountLevels() throws DatabaseException {
        DbConnection3 connection = this.connectionProvider.getConnection();
        return DiscountLevelDb.readListForBuffer(connection, this.idResolver);
    }

    /**
     * Reads the value stored under key 81 for the given document and turns it back into a ref. An
     * empty value gives the empty ref. A non-numeric value, including one with surrounding spaces,
     * is logged and also gives the empty ref. For example, "123" gives toRef(123).
     */
    ProductRef2 resolveRemoteDocId(ProductRef2 docRef) throws DatabaseException {
        DbConnection3 connection = this.connectionProvider.getConnection();
        
        try {
            String str = CarDataWriter.readValue(connection, this.idResolver.toId(docRef), 81, true);
            ProductRef2 documentRef = this.idResolver.createNullIdentifier();

            if (str.length() > 0) {
                try {
                    Integer id = Integer.parseInt(str);
                    documentRef = this.idResolver.createIntIdentifier(id.intValue());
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
        DbConnection3 connection = this.connectionProvider.getConnection();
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
                DataRecord record = DbConnectionFactory.querySingle(connection, query, DbConnectionFactory.newParams(), DbConnectionFactory.defaultMapper(), false);
                if (record != null) {
                    int docType = record.getInt("TypDok");
                    DatePeriod zmiana = DateUtils.fromDate(record.getValue("Zmiana"));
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

        DbConnection3 connection = this.connectionProvider.getConnection();
        
        // The active flag is written as the string "0".
        String isActive = "0";

        try {
            this.beginTransaction(connection);
            // The document type is stored as an enum ordinal, so reordering the constants of
            // DocumentTypeCodes changes the value written here.
            DbQueries.execute(connection, 
            		ChangeLogSql.insertChangeWithTabQuery(this.defaultId, 
            				ChangeLogSql.code404, 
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
            linkFiscalPrint(null, this.operator, Boolean.valueOf(true), true);
        }

    }

    /**
     * Each flag write runs its single query in its own transaction and returns the flag result
     * produced by that query.
     */
    public boolean writeFlagOne(RecordList costAccountRefs, Boolean changeDateString) throws DatabaseException, ConfigException {
    	final boolean transactionResult = false;
    	
        DbConnection3 connection = this.connectionProvider.getConnection();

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
        DbConnection3 connection = this.connectionProvider.getConnection();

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
    	
        DbConnection3 connection = this.connectionProvider.getConnection();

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
        DbConnection3 connection = this.connectionProvider.getConnection();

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
        DbConnection3 connection = this.connectionProvider.getConnection();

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
        DbConnection3 connection = this.connectionProvider.getConnection();

        Boolean result;
        try {
            this.beginTransaction(connection);
            // Products use the same checked form as customers, with their own check query.
            result = DbQueries.executeFlagsChecked(connection, ProductSqlBuilder.buildDeactivateProductsSql(kategorie, boolOnly, this.idResolver), ProductSqlBuilder.buildTimestampParams());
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
        DbConnection3 connection = this.connectionProvider.getConnection();

        Boolean writeResult;
        try
        {
            this.beginTransaction(connection);
            // The category, link and detail flag queries share one transaction, so they commit or
            // roll back together.
            writeResult = DbQueries.executeFlagSet(connection, PcmCategoryQueries.buildDeleteParameterInQuery(records, flag, this.idResolver), PcmCategoryQueries.buildDeleteParameterValuesInQuery(records, flag, this.idResolver), PcmCategoryQueries.buildDeleteTowarValuesInQuery(records, flag, this.idResolver));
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
        DbConnection3 connection = this.connectionProvider.getConnection();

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
        DbConnection3 connection = this.connectionProvider.getConnection();
        return CustomerCardFormatDb.deleteGroupByIds(connection, ref, dataDate, this.idResolver);
    }

    public boolean checkFlagTwo(RecordList c, Boolean dataDate) throws DatabaseException {
        DbConnection3 connection = this.connectionProvider.getConnection();
        return DiscountLevelDb.deleteGroupByIds(connection, c, dataDate, this.idResolver);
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
                this.resultCache = SchedulePriceBuffer.loadSchedule(this.connectionProvider.getConnection(), this.idResolver, exists);
            } else {
                SchedulePriceBuffer.refreshFrom(this.connectionProvider.getConnection(), this.resultCache, this.idResolver, exists);
            }
        }

        if (this.debugEnabled) {
            System.out.println("Czekam PS towary nieaktywne");
        }

        // The product query is limited by the cash register id and the schema. Whether only active
        // products are included follows activeOnly.
        return DbQueries.queryProducts(this.connectionProvider.getConnection(),
                ProductSqlBuilder.buildInactiveProductsSelect(this.cashRegisterId.toString(), this.schemaName, this.activeOnly),
                this.idResolver, this.resultCache);
    }

    public RecordCursor fetchPrepaidUsers() throws DatabaseException {
        // The two names are passed to the query as the user and password keys to look up.
        return DbQueries.queryUsers(this.connectionProvider.getConnection(), DatePeriodDao.prepaidUsersQuery("PcPos7PrepaidUser", "PcPos7PrepaidPwd"), this.idResolver, true);
    }

    public RecordCursor fetchAllCustomers() throws DatabaseException {
        return DbQueries.queryCustomers(this.connectionProvider.getConnection(), CustomerQueries.selectAllQuery(), this.idResolver);
    }

    public RecordCursor fetchAllCurrencies() throws DatabaseException {
        DbConnection3 connection = this.connectionProvider.getConnection();
        return DbQueries.queryCursor(connection, PcmCurrencyQueries.selectAllCurrencies(), new CurrencyRowMapper(this.idResolver));
    }

    public boolean writeCurrencyFlags(RecordList bhRef, Boolean hideValue) throws DatabaseException, ConfigException {
    	final boolean transactionResult = false;
    	
        DbConnection3 connection = this.connectionProvider.getConnection();

        Boolean writeResponse;
        try {
            this.beginTransaction(connection);
            writeResponse = DbQueries.executeFlags(connection, PcmCurrencyQueries.buildDeactivateCurrencyInQuery(bhRef, hideValue, this.idResolver));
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
        DbConnection3 connection = this.connectionProvider.getConnection();
        
        try
        {
        	final Integer receiptId = this.idResolver.toId(receiptRef);
        	// The receipt query is built for the connection's SQL dialect. The mapper gets this
        	// controller and the same connection, so it can resolve related data.
        	DataRecord rec = DbQueries.querySingle(connection, DocumentQueries.receiptQuery(connection.getDbType(), receiptId), new ReceiptRowMapper(this, connection), "Brak paragonu w bazie");
            // The single row is wrapped as a ReceiptDocument before it is returned.
            return new ReceiptDocument(rec);
        }
        catch (RecordException e)
        {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public DataRecord fetchDocumentSummary() throws DatabaseException, ProductLookupException {
        DbConnection3 connection = this.connectionProvider.getConnection();
        return DbQueries.readRecord(connection, DocumentQueries.summaryQuery(), this.idResolver);
    }
	private Integer pageSize = 10;
	private DataHolder reportListener = null;

	public DataRecord findTransactionDocument(ProductRef2 identifier) throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();
		try {
			Integer documentId = idResolver.toId(identifier);
			DataRecord header = DbQueries.readRecord(connection, DocumentQueries.transactionDocumentQuery(connection.getDbType(), documentId),
					new TransactionDocumentMapper(this),
					"Brak dokumentu transakcji w bazie");
			DataMap document = RecordUtils.toMap(header);
			// its lines and the invoice made for it (the id that printInvoice writes first into the receipt's text 22)
			DataList items = new DataList(ValueType.STRUCT);
			RecordCursor rows = DocumentItemDao.loadItems(identifier, connection, idResolver, false);
			while (rows.next()) {
				items.add(rows.getRecord());
			}
			rows.close();
			document.put("DocItems", items);
			String invoice = CarDataWriter.readValue(connection, documentId, 22, false);
			if (!invoice.isEmpty()) {
				document.put("InvoiceId", idResolver.createIntIdentifier(Integer.parseInt(invoice.split(";")[0])));
			}
			return document;
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readAllDocuments() throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();
		RecordCursor cursor = DbQueries.readRecords(connection, CashRegisterDao.selectAllSql(), new CashRegisterMapper(idResolver));
		return cursor;
	}

	@Override
	public RecordCursor readAllDefault() throws DatabaseException {
		return readAllDocuments();
	}

	@Override
	public String readConfigValue(String section, String param, String defaultValue) throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();
		return DbQueries.readConfig(connection, section, param, defaultValue);
	}	

	@Override
	public String readConfigString(String section, String param, String defaultValue) throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();
		return DbQueries.readConfig(connection, section, param, defaultValue);
	}

	/**
	 * Write pattern used throughout: begin the transaction, write, commit; roll back on any
	 * declared failure and rethrow; always release the connection.
	 */
	@Override
	public void writeSetting(String section, String param, String defaultValue, String value)
			throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionProvider.getConnection();
		try{
			beginTransaction(connection);
			DbQueries.writeConfig(connection, section, param, defaultValue, value);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} finally {
			connection.release();
		}
	}

	public DataRecord findDailyReportDocument(ProductRef2 identifier) throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();		
		try {
			Integer documentId = idResolver.toId(identifier);
			return DbQueries.readRecord(connection, DocumentQueries.dailyReportQuery(connection.getDbType(), documentId),
					new DailyReportMapper(this),
					"Brak dokumentu raportu dobowego w bazie");				
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	public RecordCursor readCurrentDailyReport() throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();		
		RecordCursor cursor = DbQueries.readRecords(connection, CashRegisterDao.selectActiveSql(), new CashRegisterMapper(idResolver));
		return cursor;
	}

	public Boolean writePrinterId(DataRecord pcmPrinterRec)
			throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionProvider.getConnection();		
		try {
			beginTransaction(connection);
			ProductRef2 snapshot = pcmPrinterRec.getRef("PrinterId");
			Integer printerId = idResolver.toId(snapshot);
			// The result chooses between the insert and the update statement and their values.
			Boolean isPrinterAvailable = DbQueries.recordExists(connection, CashRegisterDao.selectIdByIdSql(), printerId, "Kasa");
			DbQueries.writeRecord(connection, pcmPrinterRec,
					CashRegisterDao.saveSql(isPrinterAvailable),
					CashRegisterDao.buildSaveParams(pcmPrinterRec, isPrinterAvailable, idResolver),
					"PrinterId", null, getLastIdQuery(), idResolver);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch (RecordException e) {
			rollbackQuietly(connection);
			throw new DatabaseException("[TPcmDbController:printerWrite]" + 
					describe() + "B\u0142\u0105d przy odczycie ID kasy ", e); 
		} finally {
			connection.release();
		}
		return true;
	}

	public Integer writeSessionId(DataRecord sessionRec) throws DatabaseException,
			ConfigException {
		DbConnection3 connection = connectionProvider.getConnection();		
		// Returns 0 when the SessionId reference is empty or the session already exists; nothing
		// is inserted in those cases.
		Integer sessionId = 0;
		try {			
			beginTransaction(connection);
			ProductRef2 snapshot = sessionRec.getRef("SessionId");			
			if(!snapshot.isEmpty()) {
				Integer resolvedId = idResolver.toId(snapshot);
				if(!DbQueries.recordExists(connection, ChangeLogSql.sessionExistsQuery(), resolvedId, "Zmiana")) {
					sessionId = DbQueries.insertAndGetId(connection,
							ChangeLogSql.insertSessionFromDataQuery(sessionRec, idResolver),
							getLastIdQuery());
					// defaultId starts at NO_ID (-1), so the first positive id inserted sets it.
					// After that, only a larger id replaces it, together with the operator stored
					// with it.
					if(sessionId > defaultId) {
						defaultId = sessionId;
						operator = sessionRec.getRef("OperatorId");
					}
				}
			}

			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(RecordException e) {
			rollbackQuietly(connection);
			throw new DatabaseException("[TPcmDbController:sessionWrite]" + 
					describe() + " B\u0142\u0105d podczas odczytu Id sesji", e);
		} finally {
			connection.release();
		}
		return sessionId;
	}

	public Boolean checkConfigFlag(String section, String key, String value)
			throws DatabaseException, ConfigException {
		Boolean result = false;
		DbConnection3 connection = connectionProvider.getConnection();		
		try {
			beginTransaction(connection);

			result = DbQueries.checkConfigValue(connection, section, key, value);

			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} finally {
			connection.release();
		}
		return result;	
	}

	public String readStringValue(String key, String defValue) throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();				
		return DbQueries.readString(connection, key, defValue);
	}

	public void writeStringValue(String section, String key, String text) throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionProvider.getConnection();
		try{
			beginTransaction(connection);
			DbQueries.writeString(connection, section, key, text);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} finally {
			connection.release();
		}
		
	}

	public RecordList readValueObject(String section) throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();		
		return DbQueries.readValues(connection, section);
	}


	public void writeSession(DataRecord sessionRec) throws DatabaseException,
			ConfigException {
		DbConnection3 connection = connectionProvider.getConnection();		
		try {			
			beginTransaction(connection);

			// The session row is written only when no row with the same key exists; an existing
			// one is left as is.
			boolean exists = DbQueries.exists(connection, ChangeLogSql.findChangeIdQuery(), ChangeLogSql.checkListParams(sessionRec, idResolver));
			if(!exists) {
				DbQueries.writeRecord(connection, sessionRec,
						ChangeLogSql.insertChangeFromDataQuery(sessionRec, idResolver),
						ChangeLogSql.changeTimeParams(sessionRec),
						"SessionId", null,
						getLastIdQuery(), idResolver);
			}

			commitQuietly(connection);  
		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw e;
		} finally {
			connection.release();
		}
	}

	public RecordCursor readSessionsByDate(DatePeriod date)
			throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();		
		return DbQueries.readRecordsByDate(connection,
				ChangeLogSql.changesSinceQuery(connection.getDbType(), "POSSesja"),
				date,
				new SessionMapper(idResolver));
	}

	@Override
	public void enableScope(FilterMode mode) throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();
		try {
			applyScope(mode, connection);
		} finally {
			connection.release();
		}
	}

	private void applyScope(FilterMode mode, DbConnection3 connection) throws DatabaseException {
		
		// Only MS SQL Server keeps a switched-on scope that has to be turned off before another
		// one is turned on. The mode in force is remembered in filterMode.
		if(dbVendor == DbType.MS_SQL_SERVER) {			
			if(filterMode != null) { 				
				if(filterMode != null) {
					DbQueries.setScope(connection, filterMode, "OFF", pageSize);
				}
				try {				
					// If switching the new scope on fails, every scope is switched off and the
					// switch is tried once more. A second failure propagates.
					DbQueries.setScope(connection, mode, "ON", pageSize);
				} catch (DatabaseException e) {
					// Retry after switching off every scope
					DbQueries.setScope(connection, FilterMode.ALL, "OFF", pageSize);
					DbQueries.setScope(connection, mode, "ON", pageSize);
				}
			} else {
				DbQueries.setScope(connection, mode, "ON", pageSize);
			}
			filterMode = mode;
		}
		// cacheLoaded is set for every vendor, even when no SQL was sent.
		cacheLoaded = true;
	}

	@Override
	public void disableScope(FilterMode mode) throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();
		try {
			releaseScope(mode, connection);
		} finally {
			connection.release();
		}
	}

	private void releaseScope(FilterMode mode, DbConnection3 connection) throws DatabaseException {
		// PostgreSQL resets the scope for the requested mode.
		if (dbVendor == DbType.POSTGRESQL) {			
			DbQueries.resetScope(connection, mode, pageSize);
		}
		
		if(dbVendor == DbType.MS_SQL_SERVER) {
			// On MS SQL Server the scope recorded in filterMode is switched off rather than the
			// requested one. filterMode keeps its value afterwards.
			if(filterMode != null) {
				DbQueries.setScope(connection, filterMode == null ? mode : filterMode, "OFF", pageSize);
			} else {
				DbQueries.setScope(connection, mode, "OFF", pageSize);
			}
		}
		cacheLoaded = false;
	}

	public DataRecord findReceipt(ProductRef2 identifier) throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();					
		
		try {
			Integer id = idResolver.toId(identifier);
			DataRecord paymentRec = DbQueries.readRecord(connection, DocumentQueries.receiptQuery(id),
					new ReceiptMapper(this, connection),
					"Brak paragonu w bazie");
			
			// The mapped record is wrapped before it is returned; a lookup failure is rethrown as
			// DatabaseException with the same message.
			return new ReceiptRecord(paymentRec);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	public RecordCursor queryRecords(String query)
			throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();
		try {
			return DbHelper.query(connection, query, false);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}		
	}

	public Boolean writeConfigGroup(String configValueGroupKey, RecordCursor configValuesRecords)
			throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionProvider.getConnection();
		try {

			HashMap<String, ConfigValue> oldRecords = new HashMap<String, ConfigValue>();
			HashMap<String, ConfigValue> newRecords = new HashMap<String, ConfigValue>();
			ConfigValue configRecord;

			beginTransaction(connection);

			// The stored entries of the group are read before the new ones and closed before
			// writing starts.
			RecordCursor result = queryRecords(configValueGroupKey);

			while (result.next()) {
				DataRecord configRec = result.getRecord();
				String section = configRec.getString("Section");
				String param = configRec.getString("Param");
				String value = configRec.getString("Value");
				// Keys are lower-cased "section&*param", so stored and incoming entries match
				// regardless of letter case.
				oldRecords.put(section.toLowerCase() + "&*" + param.toLowerCase(), new ConfigValue(this,section, param, value));
			} 
			result.close();

			while (configValuesRecords.next()) {
				DataRecord configRec = configValuesRecords.getRecord();
				String section = configRec.getString("Section");
				String param = configRec.getString("Param");
				String value = configRec.getString("Value");

				// A subsection value is stored under its parent section, and only the first one
				// seen per parent and parameter is kept. A plain section entry overwrites any
				// earlier entry with the same key.
				if(DbHelper.isSubSection(section)) {
					String parentSect = DbHelper.getParentSection(section);
					if (!newRecords.containsKey(parentSect.toLowerCase() + "&*" + param.toLowerCase()))
						newRecords.put(parentSect.toLowerCase() + "&*" + param.toLowerCase(), new ConfigValue(this,parentSect, param, value));
				} else {
					newRecords.put(section.toLowerCase() + "&*" + param.toLowerCase(), new ConfigValue(this,section, param, value));
				}
			}
			configValuesRecords.close();

			// Nowe i zmodyfikowane rekordy
			for (Iterator<ConfigValue> iter = newRecords.values().iterator(); iter.hasNext(); ) {
				configRecord = iter.next(); 

				// Three-way diff: a key missing from the stored set is written as new, and a
				// stored key whose value differs is rewritten. Each matched key is removed from
				// oldRecords, so only the stored keys absent from the input remain afterwards.
				ConfigValue oldRecord = oldRecords.get(configRecord.section.toLowerCase() + "&*" + configRecord.param.toLowerCase());
				if (oldRecord == null)
					DbQueries.writeConfig(connection, configValueGroupKey, configRecord.section, configRecord.param, configRecord.value);	// nowy parametr
				else {
					// Values are compared ignoring case, so a change of letter case alone is never
					// written.
					if (!oldRecord.value.equalsIgnoreCase(configRecord.value)) {
						// zmieniona wartość parametru
						DbQueries.writeConfig(connection, configValueGroupKey, configRecord.section, configRecord.param, configRecord.value);
					}
					oldRecords.remove(configRecord.section.toLowerCase() + "&*" + configRecord.param.toLowerCase());
				}
			}

			// Usunięte rekordy - czyli te, które pozostały w oldRecords
			for (Iterator<ConfigValue> iter =oldRecords.values().iterator(); iter.hasNext(); ) {
				configRecord = iter.next();
				// Stored entries no longer present in the input are switched off with the flag set
				// to false; their rows are not deleted.
				DbQueries.setConfigFlag(connection, configValueGroupKey, configRecord.section, configRecord.param, false);
			}

			// Zakończ transakcję
			commitQuietly(connection);

		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw e;
		} catch (RecordException e) {
			rollbackQuietly(connection);
			throw new DatabaseException("[TPcmDbController:configValueGroupWrite[" + describe() +
					" B\u0142\u0105d podczas zapisu danych konfiguracyjnych do bazy", e); 

		} catch(Throwable t){
			rollbackQuietly(connection);
			throw new DatabaseException(t.getMessage(), t);
		}  finally {
			connection.release();
		}
		return true;		
	}

	@Override
	public String getConfigId() {
		// Returns a new String, never the field itself.
		return new String(configId);
	}

	public Boolean isCloseShiftRequested() throws DatabaseException {		
		DbConnection3 connection = connectionProvider.getConnection();
		try {
			// The parameter is read as "shiftDate;shiftNo;status[;error]". A request is pending
			// only when the third field parses as REQ. Fewer fields or a database error give
			// false.
			String text = DbQueries.readParameter(connection, "ZAMKNIJ_ZMIANE_FISKALNA", true, schemaName);
			String[] parsed = text.split(";");
			if(parsed.length >= 3) {
				RequestStatus state = parseStatus(parsed[2]);			
				return state == RequestStatus.REQ ? true : false;
			}
		} catch(DatabaseException e) {
			return false;
		}
		return false;
	}

	public void writeCloseShiftStatus(RequestStatus state, String errMsg)
			throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionProvider.getConnection();
		try{			
			beginTransaction(connection);			
			String text = DbQueries.readParameter(connection, "ZAMKNIJ_ZMIANE_FISKALNA", false, schemaName);
			// The first two fields are kept so the request stays identifiable. With fewer than two
			// fields both are written empty.
			String[] parsed = text.split(";");
			String shiftDate = new String("");
			String shiftNo = new String("");
			if(parsed.length >= 2) {
				shiftDate = parsed[0];
				shiftNo = parsed[1];
			}
			// The error text is appended only for ERR with a non-empty message. For example,
			// "D;7;REQ" with state OK becomes "D;7;OK". With ERR and "x" it becomes "D;7;ERR;x".
			String stats = state == RequestStatus.ERR && errMsg.length() > 0 ?
					String.format("%s;%s;%s;%s", shiftDate, shiftNo, statusToString(state), errMsg) :	
						String.format("%s;%s;%s", shiftDate, shiftNo, statusToString(state));
			DbQueries.writeParameter(connection, "ZAMKNIJ_ZMIANE_FISKALNA", stats, schemaName);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);			
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw e;
		} finally {
			connection.release();
		}		
	}


	/**
	 * NONE and any other unlisted value give an empty string.
	 */
	private String statusToString(RequestStatus status) {

		switch (status) {
		case ACK:
			return new String("ACK");		
		case ERR:
			return new String("ERR");
		case OK:
			return new String("OK");
		case REQ:
			return new String("REQ");
		}
		return new String("");
	}


	/**
	 * Matching ignores case; anything unrecognised, including an empty field, gives NONE.
	 */
	private RequestStatus parseStatus(String status) {

		if(status.compareToIgnoreCase("ACK")  == 0)
			return RequestStatus.ACK;
		else if(status.compareToIgnoreCase("ERR")  == 0)
			return RequestStatus.ERR;
		else if(status.compareToIgnoreCase("OK")  == 0)
			return RequestStatus.OK;
		else if(status.compareToIgnoreCase("REQ")  == 0)
			return RequestStatus.REQ;
		return RequestStatus.NONE;
	}

	@Override
	public synchronized void setSyncListener(CacheHolder listener) {
		connectionInfo = listener;
	}

	synchronized CacheHolder getSyncListener() {
		return connectionInfo;
	}

	
	// The document counter as the failover facade reads it: it fails once the controller is closed.
	int readCount() throws DatabaseException {
		if (isClosing()) {
			throw new DatabaseException("[TPcmDbController:readCount]" + describe() + " Kontroler zamkni\u0119ty");
		}
		return getCount();
	}

	@Override
	public int getCount()
	{
		return new Integer(count);		
	}

	@Override
	public ProductRef2 getPrinter() {
		
		// schemaName must hold an integer. It is parsed and resolved once, and the result is
		// cached for later calls.
		if (cachedPrinter == null)
		{
			cachedPrinter = idResolver.createIntIdentifier(Integer.parseInt(schemaName));
		}
			
		return cachedPrinter;
	}

	public void writeReceiptPrintInfo(ProductRef2 printerRef, DataRecord document)
			throws DatabaseException,
			ConfigException {
		// Nothing is written until writeSessionId has recorded a session id, because the
		// confirmation and change-log entry need that id and operator.
		if(defaultId.compareTo(NO_ID) == 0)
			return;
		DbConnection3 connection = connectionProvider.getConnection();
		ProductRef2 paymentId;
		String paymentLogMessage = "";
		try {
			beginTransaction(connection);
			// The confirmation row carries the database server's time, while the change-log text
			// below uses the local date.
			DatePeriod now = DbQueries.getServerDate(connection);
			paymentId = DbQueries.insertRecord(connection, DocumentQueries.confirmationInsertSql(true),
					DocumentQueries.receiptConfirmationValues(printerRef, document, cashRegisterId.toString(), getPrintState(), operator, now, idResolver),
					getLastIdQuery(), idResolver);
			
			// Dodaj pozycję do dziennika zmian
			now = DateUtils.now();
			Integer id = idResolver.toId(paymentId);
			// With an empty message the entry text is "21(PAR_DF)/''''/yyyyMMdd/", with the date
			// filled in.
			DbQueries.writeChangeLog(connection,
					ChangeLogSql.insertChangeWithTabQuery(defaultId, ChangeLogSql.code404,
					Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
					String.format("%s''%s''/%s/", "21(PAR_DF)/",
					paymentLogMessage, now.format("yyyyMMdd")), true, id.toString()));

			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			// Database errors are rethrown wrapped, with the method tag and describe() prepended.
			// Configuration errors pass through unchanged.
			throw new DatabaseException("[TPcmDbController:onlyFiscalPrinterInfoWrite]" + 
					describe() + " B\u0142\u0105d podczas zapisu potwierdzenia wydruku paragonu", e);
		} catch(RecordException e) {
			rollbackQuietly(connection);
			throw new DatabaseException("[TPcmDbController:onlyFiscalPrinterInfoWrite]" + 
					describe() + " B\u0142\u0105d podczas zapisu potwierdzenia wydruku paragonu", e);
		} finally {
			connection.release();
		}
	}

	public DataRecord findConfirmation(ProductRef2 identifier)
			throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();
		
		try {
			Integer confId = idResolver.toId(identifier);
			
			return DbQueries.readSingleRecord(connection, DocumentQueries.confirmationQuery(confId),
					new ConfirmationMapper(idResolver), "Brak potwierdzenia w bazie", true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		
		
	}

	public void writeFiscalInfo(ProductRef2 id)
			throws DatabaseException, ConfigException {
		// Like writeReceiptPrintInfo, this is skipped until a session id has been recorded.
		if(defaultId.compareTo(NO_ID) == 0)
			return;
		DbConnection3 connection = connectionProvider.getConnection();
		try {
			beginTransaction(connection);
			DatePeriod now = DbQueries.getServerDate(connection);
			DbQueries.insertRecord(connection, DocumentQueries.confirmationInsertSql(true),
					DocumentQueries.fiscalConfirmationValues(id, cashRegisterId.toString(), getPrintState(), operator, now, idResolver),
					getLastIdQuery(), idResolver);			
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw new DatabaseException("[TPcmDbController:onlyFiscalPrinterInfoWrite]" +
					describe() + " B\u0142\u0105d podczas zapisu potwierdzenia wydruku paragonu", e);
		} finally { 
			connection.release();
		}
	}
	
	@Override
	public void writeDisabledFlag(String section, String key,
			String defValue) throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionProvider.getConnection();
		try{
			beginTransaction(connection);
			DbQueries.setConfigFlag(connection, section, key, defValue, false);
			commitQuietly(connection);			
		} catch(ConfigException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} finally {
			connection.release();
		}
		
	}

	@Override
	public void writeEnabledFlag(String section, String key,
			String defValue) throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionProvider.getConnection();
		try{
			beginTransaction(connection);
			DbQueries.setConfigFlag(connection, section, key, defValue, true);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} finally {
			connection.release();
		}
		
	}

	@Override
	public void addListener(ConnectionListener listener) {
		// Duplicates are ignored. Source and write mode are then reset on every registered
		// listener, not only on the new one.
		registerListener(listener);		
		ConnectionListener[] listeners = getListeners();
		for(int i = 0; i < listeners.length; i++) {
			listeners[i].setMode(ConnectionType.DbRemoteAndLocal);
			listeners[i].setWriteTarget(WriteTarget.DbWriteOnRemote);
		}
		
	}

	@Override
	public void removeListener(ConnectionListener listener) {
		unregisterListener(listener);
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate without holding the lock while
	 * other threads add or remove listeners.
	 */
	synchronized ConnectionListener[] getListeners() {
		ConnectionListener[] connectionListeners = new ConnectionListener[listeners.size()];
		for(int i = 0; i < listeners.size(); i++) {
			connectionListeners[i] = listeners.get(i);
		}
		return connectionListeners;
	}

	synchronized void registerListener(ConnectionListener listener) {
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
	}

	synchronized void unregisterListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	String getLastIdQuery() {
		if(dbVendor == DbType.POSTGRESQL)
			return new String("Select lastval() as LastId");
		return new String("Select @@IDENTITY as LastId");
	}

	public Boolean isPeriodReportRequested() throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();
		try {
			// The period report parameter holds at least five fields, and the status is the fifth,
			// at index 4. A missing field or a database error gives false.
			String text = DbQueries.readParameter(connection, "WYKONAJ_RAPORT_OKRESOWY", true, schemaName);
			String[] parsed = text.split(";");
			if(parsed.length >= 5) {
				RequestStatus state = parseStatus(parsed[4]);			
				return state == RequestStatus.REQ ? true : false;
			}
		} catch(DatabaseException e) {
			return false;
		}
		return false;
	}

	public void writePeriodReportStatus(RequestStatus state, String errMsg) throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionProvider.getConnection();
		try{
			beginTransaction(connection);
			String text = DbQueries.readParameter(connection, "WYKONAJ_RAPORT_OKRESOWY", false, schemaName);
			String[] parsed = text.split(";");
			String dateStart = new String("");
			String dateEnd = new String("");
			String period = new String("");
			String accints = new String("");
			// The first four fields are copied only when all five are present; otherwise they are
			// written empty.
			if(parsed.length >= 5) {
				dateStart = parsed[0];
				dateEnd = parsed[1];
				period = parsed[2];
				accints = parsed[3];
			}
			String stats = state == RequestStatus.ERR && errMsg.length() > 0 ?
					String.format("%s;%s;%s;%s;%s;%s", dateStart, dateEnd, period, accints, statusToString(state), errMsg) :	
						String.format("%s;%s;%s;%s;%s", dateStart, dateEnd, period, accints, statusToString(state));
			DbQueries.writeParameter(connection, "WYKONAJ_RAPORT_OKRESOWY", stats, schemaName);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);			
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw e;
		} finally {
			connection.release();
		}					
	}

	@Override
	public synchronized void setReportListener(DataHolder listener) {
		reportListener = listener;
	}

	synchronized DataHolder getReportListener() {
		return reportListener;
	}

	
	public DataRecord getPeriodReportData()	throws DatabaseException {
		DbConnection3 connection = connectionProvider.getConnection();
		DataMap data = new DataMap();
		
		try {
			String text = DbQueries.readParameter(connection, "WYKONAJ_RAPORT_OKRESOWY", true, schemaName);
			String[] parsed = text.split(";");
			// Fields 1 and 2 are parsed as yyyyMMdd dates, and field 3 equal to "p" (any case)
			// means a full report. Fewer than four fields throws ArrayIndexOutOfBoundsException,
			// which is not caught here.
			DatePeriod minDate = DateUtils.parse("yyyyMMdd", parsed[1]);
			DatePeriod maxDate = DateUtils.parse("yyyyMMdd", parsed[2]);
			Boolean isFull = false;
			if(parsed[3].compareToIgnoreCase("p") == 0) {
				isFull = true;
			}
			data.put("FromDate", minDate.toDate());
			data.put("ToDate", maxDate.toDate());
			data.put("IsFull", isFull);					
		} catch(DatabaseException e) {
			throw e;
		} catch (ConfigException3 ce) {
			throw new DatabaseException("[TPcmDbController:getRemotePeriodReportData]" + 
					describe() + "B\u0142\u0119dny format daty", ce);
		}

		return data;
	}
	private ConnectionHolder listener = null;


	private boolean flagAa = false;

	public void cashierLogIn(ProductRef2 cashierId, int shiftNo, DatePeriod shiftOpenDate) throws DatabaseException, ConfigException {
		if (autoCommit2) {

			DbConnection3 db = connectionProvider.getConnection();
			try {
				beginTransaction(db);
				try {
					applyShiftClose(db, shiftNo, cashierId, false, shiftOpenDate);
				} catch (ProductLookupException e) {
				}
				commitQuietly(db);
			} catch (ConfigException e) {
				rollbackQuietly(db);
				throw e;
			} catch (DatabaseException e) {
				rollbackQuietly(db);
				throw e;
			} finally {
				db.close();
			}
		}

	}

	public void cashierLogInWithAmount(ProductRef2 operatorId, int shiftNumber,
			Amount shiftStartAmount, DbConnection3 userDb,
			ProductRef2 shiftId, DatePeriod timestamp)
			throws DatabaseException, ConfigException {
		boolean needOpenCash = false;

		if (autoCommit2) {

			DbConnection3 db = connectionProvider.getConnection();
			try {
				beginTransaction(db);

				Integer shiftDocId = idResolver.getIntValue(operatorId);
				idResolver.createNullIdentifier();
				Integer sessionKey = 0;
				ShiftRecord session = new ShiftRecord();
				ProductRef2 sessionId;

				try {
					sessionId = DbQueries.findShiftId(db, QueryParams.shiftQuery(),
							QueryParams.shiftParams(shiftDocId, 1), false, idResolver);
					sessionKey = idResolver.getIntValue(sessionId);
					session = DbQueries.readShift(db, sessionKey);
				} catch (ProductLookupException ex) {
					sessionId = idResolver.createNullIdentifier();
				}

				if (sessionId.isEmpty()) {
					Integer tabId = idResolver.getIntValue(shiftId);
					DataRecord curRec1 = DbQueries.readRecord(userDb,
							DocumentQueries.transferDocQuery(db.getDbType(), tabId),
							new TransactionLookup(this),
							"Brak dokumentu transakcji w bazie");
					Amount amount = AmountFactory.of(curRec1
							.getDecimal("TransferValue"));

					DatePeriod start = DateUtils.fromDate(curRec1.getDate("Date"));

					Integer shtCashierCode = curRec1.getInteger("Param3");
					openShiftForOperator(operatorId, amount, start,
							shtCashierCode, DateUtils.fromMillis(start
									.toDate().getTime() + 1000L * shtCashierCode.longValue()), false);
				} else {

					boolean cashIsOpen = (session.docType == 54) & (session.status == 2) & (session.mode != 3);
					if (cashIsOpen) {

						boolean checkAAIntegity = false;

						ArrayList cashMainData = DbQueries.loadRows(db, DocumentQueries.cashItemsQuery(), sessionKey);
						ArrayList cashMainData2 = DbQueries.loadLinkedRows(db, DocumentQueries.cashLinksQuery(), sessionKey);

						autoFlush = false;

						String planInfo = computeShiftText(db, DataRequest.PAY_IN, 0);

						DatePeriod debitTimestamp = DbQueries.serverTime(db);
						if (isAdjustTimezone() && timestamp != null) {
							debitTimestamp = DateUtils.fromDate(timestamp);
						}

						ArrayList debitData = DocumentQueries.payInItems(planInfo, shiftNumber, flagAc ? getPrintState() : 0, debitTimestamp);
						setPrintState(1);
						Integer documentKey = DbQueries.writeDocument(db, sessionKey,
								DocumentQueries.documentTable(), DbQueries.concat(cashMainData, debitData), checkAAIntegity,
								DocumentQueries.detailTable(), cashMainData2, schemaName, getLastIdQuery());

						if (needOpenCash) {

							DatePeriod now = DateUtils.now();

							if (defaultId.compareTo(NO_ID) != 0) {
								DbQueries.executeChange(
										db,
										ChangeLogSql.insertChangeWithTabQuery(
												defaultId,
												ChangeLogSql.code401,
												Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
												String.format(
														"%s''%s''/%s/",
														"54(PLAN_DF)/",
														planInfo,
														now.format("yyyyMMdd")),
												true, documentKey
														.toString()));
							}
						}

						DatePeriod timestamp2 = DbQueries.serverTime(db);
						if (isAdjustTimezone() && timestamp != null) {
							timestamp2 = DateUtils.fromDate(timestamp);
						}

						ArrayList fullData2 = DocumentQueries.transferItems(
								shiftStartAmount.toBigDecimal(), timestamp2);

						DbQueries.writeDocument(db,
								shiftDocId, DocumentQueries.documentTable(),
								DbQueries.concat(cashMainData, fullData2),
								true, DocumentQueries.detailTable(),
								cashMainData2, schemaName, getLastIdQuery());
						cashMainData2.clear();
						cashMainData.clear();

						if (printEnabled) {
							try {
								DataMap details = new DataMap();

								DataRecord vd1 = readPrepaidUser(operatorId);

								details.put("ShiftId", sessionId);
								details.put("OperatorId", operatorId);
								details.put("OpenTime", timestamp2.toDate());
								details.put("OperatorName", vd1
										.getString("Identifier"));
								details.put("OperatorNumber", vd1
										.getInteger("CashierNumber"));
								details.put("IsOpen", new Boolean(true));
								DbQueries.sendSyncEvent(db, null,
										schemaName, PositionFlag.SHIFT_REFRESH,
										details, idResolver);
							} catch (DatabaseException e) {
							}

						}

					}
				}
				commitQuietly(db);

			} catch (ConfigException e) {
				rollbackQuietly(db);
				throw e;
			} catch (DatabaseException e) {
				rollbackQuietly(db);
				throw e;
			} catch (RecordException exception) {
				rollbackQuietly(db);
				throw new DatabaseException(exception.getMessage(), exception);
			} finally {
				db.close();
				userDb.close();
			}
		}

	}

	public Boolean getEnabled() {
		return new Boolean(autoCommit2);
	}

	public void openShiftForOperator(ProductRef2 operatorId, Amount shiftStartAmount, DatePeriod timestamp, Integer sessionId, DatePeriod serverTimestamp, boolean refreshTxLog) throws DatabaseException, ConfigException {

		if (autoCommit2) {
			DbConnection3 db = connectionProvider.getConnection();
			try {

				DataRecord vd1 = readPrepaidUser(operatorId);
				if (refreshTxLog) {
					beginTransaction(db);
				}

				DatePeriod start = applyTimeOfDay(timestamp, sessionId);

				DataMap details = new DataMap();

				details.put("DocId", idResolver.createNullIdentifier());
				details.put("OperatorId", operatorId);
				details.put("DocCounter", new Integer(0));
				details.put("OperatorNumber", vd1
						.getInteger("CashierNumber"));
				details.put("OperatorFamilyName", vd1
						.getString("Identifier"));

				details.put("Date", start.toDate());
				details.put("DocFormattedNumber", new String(""));
				details.put("Description", new String("OTWARCIE ZMIANY"));
				details.put("TransferDirection", new String("in"));
				details.put("TransferValue", shiftStartAmount.toBigDecimal());

				details.put("CurrencyId", idResolver.createNullIdentifier());
				details.put("CurrencyRate", BigDecimal.ONE);
				details.put("CurrencyCode", new String("PLN"));
				details.put("IsDefaultCurrency", new Boolean(true));
				details.put("CurrencyValue", shiftStartAmount.toBigDecimal());

				details.put("LastUpdate", serverTimestamp.toDate());
				details = saveOpenShift(
						db, details, false);

				if (printEnabled) {

					try {
						DbQueries.sendSyncEvent(db, null, schemaName, PositionFlag.OPEN_SHIFT, details, idResolver);
					} catch (DatabaseException e) {
					}
				}

				if (refreshTxLog) {
					commitQuietly(db);
				}

			} catch (ConfigException e) {
				if (refreshTxLog) {
					rollbackQuietly(db);
				}
				throw e;
			} catch (DatabaseException e) {
				if (refreshTxLog) {
					rollbackQuietly(db);
				}
				throw e;
			} catch (RecordException exception) {
				if (refreshTxLog) {
					rollbackQuietly(db);
				}
				throw new DatabaseException(
						"[TPcmDbController:otworzZmiane]"
								+ describe()
								+ "Błąd podczas przygotowywania danych do synchronizacji otwarcia zmiany",
						exception);
			} finally {
				db.close();
			}
		}

	}

	@Override
	public synchronized void setListener(ConnectionHolder value) {
		this.listener = value;
	}

	public boolean isRequested(ConfigParam type) throws DatabaseException {

		DbConnection3 db = connectionProvider.getConnection();
		try {
			String value = DbQueries.readAppValue(db, buildKey(type), true, schemaName);
			String[] info = value.split(";");
			if (info.length >= 2) {
				RequestStatus code = parseStatus(info[1]);
				if (code == RequestStatus.REQ) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (DatabaseException e) {
			return false;
		}
	}

	public void writeConfigParamStatus(ConfigParam type, RequestStatus status, String value) throws DatabaseException, ConfigException {

		DbConnection3 db = connectionProvider.getConnection();
		try {
			beginTransaction(db);
			DatePeriod date1 = DbQueries.serverTime(db);
			String txInfo = String.format("%s;%s", date1.format("yyyyMMddhhmmss"),
					statusToString(status));
			DbQueries.writeAppValue(db, buildKey(type), txInfo, schemaName);
			commitQuietly(db);
		} catch (ConfigException e) {
			rollbackQuietly(db);
			throw e;
		} catch (DatabaseException e) {
			rollbackQuietly(db);
			throw e;
		} finally {
			db.close();
		}
	}

	@Override
	public void setConfigParamRequest(String configId, ConfigParam type) throws DatabaseException, ConfigException {
		DbConnection3 db = connectionProvider.getConnection();
		try {
			beginTransaction(db);

			DatePeriod now = DbQueries.serverTime(db);
			String status = String.format("%s;%s", now.format("yyyyMMddhhmmss"),
					statusToString(RequestStatus.REQ));

			DbQueries.writeAppRequest(db, configId,
					buildKey(type), status, cashRegisterId.toString());
			commitQuietly(db);
		} catch (ConfigException e) {
			rollbackQuietly(db);
			throw e;
		} catch (DatabaseException e) {
			rollbackQuietly(db);
			throw e;
		} catch (ProductLookupException e) {
			rollbackQuietly(db);
		} finally {
			db.close();
		}

	}

	private String buildKey(ConfigParam type) {
		String value = new String("PcPos7_" + type.toString());
		return value;
	}

	synchronized ConnectionHolder getListener() {
		return this.listener;
	}

	CacheMode getSyncMode() {
		return scope;
	}

	@Override
	public void controlOperator(ControlledOperation event, ProductRef2 operatorId, String sessionKey) throws DatabaseException, ConfigException {
		DbConnection3 db = connectionProvider.getConnection();
		if (defaultId.compareTo(NO_ID) == 0) {
			return;
		}
		try {
			beginTransaction(db);

			Integer verifiedTransactionId = idResolver.getIntValue(operatorId);
			DbQueries.executeChange(
					db,
					ChangeLogSql.insertChangeWithTabQuery(
							defaultId,
							ChangeLogSql.actionCodeOf(event),
							Integer.valueOf(DocumentTypeCodes.pcmtabUzytkownik.ordinal()),
							"", true,
							verifiedTransactionId.toString()));

			commitQuietly(db);
		} catch (ConfigException e) {
			rollbackQuietly(db);
			throw e;
		} catch (DatabaseException e) {
			rollbackQuietly(db);
			throw e;
		} catch (ProductLookupException e) {
			rollbackQuietly(db);
			throw new DatabaseException(e.getMessage(), e);
		} catch (RecordException e) {
			rollbackQuietly(db);
			throw new DatabaseException(e.getMessage(), e);
		} finally {
			db.close();
		}
	}

	@Override
	public DataRecord cardTransferWrite(DataRecord data)
			throws DatabaseException, ConfigException {
		DbConnection3 db = connectionProvider.getConnection();
		DataRecord data2 = null;
		try {
			DataRecord data1 = data;

			beginTransaction(db);

			// uzupelnianie brakujacych danych
			final DataMap details = new DataMap();
			if (data.getRef("DocId").isEmpty()) {
				final DataRequest code;
				if (data
						.getString("TransferDirection")
						.compareToIgnoreCase("IN") == 0) {
					code = DataRequest.PAY_IN;
				} else {
					code = DataRequest.PAY_OUT;
				}

				boolean failSafe = false;

				String txInfo = DbQueries.readNumberFormat(db,
						DocumentQueries.formatKey(code, false),
						DocumentQueries.formatSection(code, false),
						DocumentQueries.defaultFormat(code), fullTaxFlag,
						DocumentQueries.formatParam(code));

				if (txInfo.trim().length() == 0) {
					failSafe = true;
					txInfo = DbQueries.readStationNumberFormat(db, DocumentQueries.formatKey(code,
							true), DocumentQueries.formatSection(code, true),
							DocumentQueries.stationFormat(code, cashRegisterId.intValue()), fullTaxFlag,
							DocumentQueries.formatParam(code), cashRegisterId.intValue());
				}
				int documentNumber;
				if (fullTaxFlag) {
					documentNumber = cachedCount;
				} else {
					if (failSafe) {
						documentNumber = DbQueries.nextStationNumber(db,
								DocumentQueries.counterKey(code, true),
								DocumentQueries.formatSection(code, true),
								DocumentQueries.stationFormat(code, cashRegisterId.intValue()),
								DocumentQueries.counterParam(code),
								cashRegisterId.intValue());
					} else {
						documentNumber = DbQueries.nextNumber(db,
								DocumentQueries.counterKey(code, false),
								DocumentQueries.formatSection(code, false),
								DocumentQueries.defaultFormat(code),
								DocumentQueries.counterParam(code));
					}
				}

				DatePeriod dc = DbQueries.serverTime(db);
				if (isAdjustTimezone() && (data.hasValue("LastUpdate"))) {
					dc = DateUtils.fromDate(data.getDate("LastUpdate"));
				}
				details.put("DocCounter", new Integer(documentNumber));
				String v = formatDocument(
						dc,
						documentNumber, txInfo, failSafe, 0);
				details.put("DocFormattedNumber", new String(v));
				data1 = RecordUtils.merge(data, details);
			}

			DatePeriod dc = DbQueries.serverTime(db);
			if (isAdjustTimezone() && (data.hasValue("LastUpdate"))) {
				dc = DateUtils.fromDate(data.getDate("LastUpdate"));
			}

			data2 = DbQueries.writeRecord(db,
					data1, DocumentQueries.tableOf(data1),
					DocumentQueries.headerValues(data1, cashRegisterId.toString(), 0, flagAc ? getPrintState() : 0, dc, idResolver),
					DocumentQueries.headerTable(), DocumentQueries.itemValues(data1,
							0, idResolver), DocumentQueries.detailTable(),
					DocumentQueries.extraValues(data1, idResolver), schemaName,
					getLastIdQuery(), idResolver);

			setPrintState(1);

			Integer v;
			String fmtDocNumber2;

			try {
				ProductRef2 k1 = data2.getRef("DocId");
				v = idResolver.getIntValue(k1);

				fmtDocNumber2 = data1
						.getString("DocFormattedNumber");

			} catch (RecordException exception) {
				rollbackQuietly(db);
				throw new DatabaseException(
						"[TPcmDbController:cardTransferWrite]"
								+ describe()
								+ " Bład tworzenia numeru dokumentu",
						exception);
			}

			DatePeriod timestamp = DateUtils.now(); // domyslna wartosc na wypadek bledu przy
												// odczycie daty otwarcia sesji
			boolean flagD1 = false;
			Integer sessionId = 0;
			try {
				ProductRef2 shtId = data1.getRef("SessionId");
				if (!shtId.isEmpty()) {
					timestamp = DateUtils.fromDate(data1.getDate("zmTime"));
					flagD1 = true;
					sessionId = idResolver.getIntValue(shtId);
				}
			} catch (RecordException e) {
			}
			if (flagD1) {
				DbQueries.executeChangeAt(
						db,
						ChangeLogSql.insertChangeWithTabQuery(
								flagD1 ? sessionId : defaultId,
								ChangeLogSql.code401,
								Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
								String.format(
										"%s''%s''/%s/",
										"54(PLAN_DF)/",
										fmtDocNumber2,
										timestamp.format("yyyyMMdd")),
								false, v.toString()),
						timestamp);

			} else {

				if (defaultId.compareTo(NO_ID) != 0) {
					DbQueries.executeChange(db,
							ChangeLogSql.insertChangeWithTabQuery(
									flagD1 ? sessionId : defaultId,
									ChangeLogSql.code401,
									Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
									String.format(
											"%s''%s''/%s/",
											"54(PLAN_DF)/",
											fmtDocNumber2, timestamp
													.format("yyyyMMdd")), true,
									v.toString()));
				}
			}

			notifyListeners(RecordUtils
					.toCursor(data2), DataType.DOCUMENT, false);

			commitQuietly(db);

		} catch (ConfigException e) {
			rollbackQuietly(db);

			throw e;
		} catch (DatabaseException e) {

			rollbackQuietly(db);
			throw e;
		} catch (RecordException exception) {
			rollbackQuietly(db);

			throw new DatabaseException(
					"[TPcmDbController:cardTransferWrite]" + describe()
							+ " Bład podczas odczytu danych", exception);
		} finally {
			db.close();
		}
		return data2;
	}

	private boolean isAdjustTimezone() {
		return adjustTimezone;
	}

	public Boolean isReady() {

		if (flagAc) {
			return false;
		}
		return connectionProvider.isOnline();
	}

	public String getSessionKey() {
		return schemaName == null ? null : new String(schemaName);
	}

	@Override
	public void setSessionKey(String value) {
		if (schemaName == null) {
			schemaName = value;
		}
	}

	public String getStationNumber() {
		return cashRegisterId == null ? null : cashRegisterId.toString();
	}

	@Override
	public void setStationNumber(String value) {
		if (cashRegisterId == null) {
			cashRegisterId = new Integer(value);
		}
	}

	@Override
	public void cashierLogOut(ProductRef2 cashierId) throws DatabaseException, ConfigException {

		DbConnection3 db = connectionProvider.getConnection();
		int shiftNo = 1; // wylogowywanie awaryjne - nie ma wartosci
		try {
			beginTransaction(db);
			applyShiftClose(db, shiftNo, cashierId, true, null);
			commitQuietly(db);
		} catch (DatabaseException e) {
			rollbackQuietly(db);
			throw e;
		} catch (ConfigException e) {
			rollbackQuietly(db);
			throw e;
		} catch (ProductLookupException ex) {
			rollbackQuietly(db);

			throw new DatabaseException(
					"[TPcmDbController:cashierLogOut]"
							+ describe()
							+ " Błąd podczas awaryjnego wylogowywania kasjera. Brak dokumentu statusu kasjera",
					ex);
		} finally {
			db.close();
		}

	}

	@Override
	public boolean isCashierLoggedIn(ProductRef2 cashierId) throws DatabaseException {
		boolean isLoggedIn = false;

		DbConnection3 db = connectionProvider.getConnection();
		try {

			Integer userId = idResolver.getIntValue(cashierId);

			ProductRef2 cashierShift = DbQueries.findShiftId(db,
					QueryParams.shiftQuery(),
					QueryParams.shiftParams(userId, 1),
					false, idResolver);
			Integer id = idResolver.getIntValue(cashierShift);
			ShiftRecord session = DbQueries.readShift(db, id);

			if (session.status == DocumentQueries.LOGGED_IN) {
				isLoggedIn = true;
			}

		} catch (DatabaseException e) {
			throw e;
		} catch (ProductLookupException e) {
		} catch (RecordException exception) {
			throw new DatabaseException(exception.getMessage(), exception);
		} finally {
			db.close();
		}

		return isLoggedIn;
	}

	public RecordCursor getDeviceList() throws DatabaseException {
		DbConnection3 dbconn = connectionProvider.getConnection();

		return DbQueries.selectCursor(dbconn, WarehouseQueries.listQuery(), new DeviceListMapper(idResolver));

	}

	public void printerWrite(DataRecord device) throws DatabaseException, ConfigException {
		DbConnection3 db = connectionProvider.getConnection();

		try {
			beginTransaction(db);

			ProductRef2 warehouseId = device
					.getRef("StockId");

			Integer warehouseCode = idResolver.getIntValue(warehouseId);
			Boolean vc = DbQueries.exists(
					db, WarehouseQueries.existsQuery(), warehouseCode,
					"Magazyn");

			DbQueries.saveRecord(db, device, WarehouseQueries.writeQuery(vc),
					WarehouseQueries.writeValues(device, vc, idResolver),
					"StockId", null, getLastIdQuery(), idResolver);

			commitQuietly(db);
		} catch (DatabaseException e) {
			rollbackQuietly(db);
			throw e;
		} catch (ConfigException e) {
			rollbackQuietly(db);
			throw e;
		} catch (RecordException exception) {
			rollbackQuietly(db);

			throw new DatabaseException(
					"[TPcmDbController:printerWrite]" + describe()
							+ "Błąd przy odczycie ID kasy ", exception);
		} finally {
			db.close();
		}
	}

	public DataRecord getSession(ProductRef2 cashierId)
			throws DatabaseException {
		DbConnection3 db = connectionProvider.getConnection();
		try {
			Integer cashierCode = idResolver.getIntValue(cashierId);
			DataRecord data1 = DbQueries.readSingleRecord(db,
					ChangeLogSql.sessionByIdQuery(cashierCode),
					new SessionMapper(idResolver), "Brak sesji o podanym Id", true);
			db.close();
			return data1;

		} catch (RecordException e) {
			throw new DatabaseException(
					e.getMessage(), e);
		}
	}

	public RecordList getCurrentUser() throws DatabaseException {
		DbConnection3 db = connectionProvider.getConnection();
		RecordList res = DbQueries.readList(db,
				ChangeLogSql.unsetSessionKeyQuery(), idResolver);
		db.close();
		return res;
	}

	@Override
	public boolean isConnected(String sessionId) throws DatabaseException {
		return DbQueries.isSessionActive(connectionProvider.getConnection(), sessionId);
	}

	@Override
	public void onBackup(Callback connection) {

	}

	@Override
	public boolean isBackupRunning() {
		return false;
	}

	@Override
	public boolean canBackup(Callback connection) {
		return false;
	}

	public int countCustomers() throws DatabaseException {
		int res = 0;

		DbConnection3 db = connectionProvider.getConnection();
		try {
			res = DbQueries.queryInt(db,
					"Select count(KontrId) From Kontrahent");
		} finally {
			db.close();
		}

		return res;
	}

	public int countFilteredCustomers() throws DatabaseException {
		int res = 0;

		DbConnection3 db = connectionProvider.getConnection();
		try {
			res = DbQueries
					.queryInt(db,
							ProductSqlBuilder.buildProductCountQuery(
									schemaName, activeOnly, isReady(),
									batchSize.intValue()));
		} finally {
			db.close();
		}

		return res;

	}

	public Amount getCardPoints(String kodKarty) throws DatabaseException {

		DbConnection3 db = connectionProvider.getConnection();
		// quotes are doubled so that the card code cannot break out of the SQL literal
		String k = kodKarty != null ? kodKarty.replace("'", "''") : null;
		try {
			k = new BigInteger(kodKarty).toString();
		} catch (RuntimeException e) {
		}

		DataRecord curRec1 = DbQueries.readSingleRecord(db,
				"select Rezerwa1 from " + " Kontrahent Where Aktywny=1 and KodKarty='"
						+ k + "'",
				new CardPointsLookup(this),
				"Błąd przy pobieraniu punktów dla kontrahenta o numerze karty: "
						+ kodKarty, true);

		try {
			return AmountFactory.of(curRec1
					.getDecimal("Points"));
		} catch (RecordException e) {
			e.printStackTrace();
			return AmountFactory.ZERO;
		}
	}

	public Boolean hasProducts() throws DatabaseException {
		if (connectionProvider.getDbType() == DbType.POSTGRESQL) {
			int count = DbQueries.queryInt(connectionProvider.getConnection(),
					"Select count(TowId) From Towar");
			if (count > 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public Boolean hasCustomers() throws DatabaseException {
		if (connectionProvider.getDbType() == DbType.POSTGRESQL) {
			int count = DbQueries.queryInt(connectionProvider.getConnection(),
					"Select count(KontrId) From Kontrahent");
			if (count > 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}


    /**
     * Writes the invoice document, then in one transaction retypes and marks it, links it to its
     * receipts, and stores payment terms, payment form and attribute values. Returns InvoiceId and
     * InvoiceNumber.
     */
    @Override
    public DataRecord printInvoice(DataRecord invoice) throws DatabaseException
    {
        DataMap map = new DataMap();
        DbConnection3 conn= connectionProvider.getConnection();
        DataRecord doc = null;
        try {
            // The document is written before the transaction starts. A ConfigException here is
            // only printed; doc stays null and the method returns an empty map without further
            // updates.
            doc = this.writeDocument(invoice, DataRequest.INVOICE_FOR_CUSTUMER);
        } catch (ConfigException e) {
            e.printStackTrace();
        }
        if (doc != null) {
            try {
                this.beginTransaction(conn);

                ProductRef2 docId = doc.getRef("DocId");

                Integer invoiceId = idResolver.toInt(docId);

                ArrayList paramslastId = DbConnectionFactory.newParams();
                DatePeriod doi = DateUtils.fromDate(invoice.getDate("DateOfIssue"));
                // Only year, month and day of DateOfIssue are kept, so the yyyyMMdd part of the
                // back-reference carries no time.
                DatePeriod pooi = DateUtils.of(doi.getYear(), doi.getMonth(), doi.getDay());
                {
                    // Parameter 1 is the new TypDok value and parameter 2 the DokId, in
                    // placeholder order.
                    paramslastId.add(DbConnectionFactory.param(1, 36));
                    paramslastId.add(DbConnectionFactory.param(2, invoiceId));
                }
                DbConnectionFactory.execute(
                        conn,
                        "UPDATE dok SET TypDok= ? WHERE DokId = ? ",
                        paramslastId
                        , "", false);

                ArrayList paramssetPurpose = DbConnectionFactory.newParams();
                {
                    paramssetPurpose.add(DbConnectionFactory.param(1, invoiceId));
                }

                DbConnectionFactory.execute(
                        conn,
                        ShiftParams.markInvoiceSql(),
                        paramssetPurpose
                        , "", false);

                // There are two linking paths: a BaseReceipt list or a single ReceiptId. When both
                // are present, only BaseReceipt is used.
                if (invoice.has("BaseReceipt")) {
                    RecordList receiptList = invoice.getList("BaseReceipt");
                    String relatedDocuments = "";
                    boolean isFirst = true;
                    // This loop joins the DocNumber of every base receipt with commas, adding a
                    // comma before every element except the first. Receipts numbered A1 and A2
                    // give "A1,A2"; an empty list gives "".
                    for (int i = 0; i < receiptList.size(); i++) {
                        DataRecord baseReceipt = (DataRecord) (receiptList.get(i));
                        ProductRef2 receiptId = baseReceipt.getRef("ReceiptId");

                        Integer receiptIdKey = idResolver.toInt(receiptId);
                        DataRecord document = ReceiptDocuments.readReceipt(receiptId, idResolver, conn, false);
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            relatedDocuments = relatedDocuments + ",";
                        }

                        relatedDocuments = relatedDocuments + document.getString("DocNumber");
                        // The back-reference has the form "invoiceId;yyyyMMdd;invoice number".
                        // Semicolons in the number become commas so the value still splits into
                        // exactly three fields. For example, invoice 57 numbered "FV;12" gives
                        // "57;<yyyyMMdd>;FV,12".
                        String createdCarData2 = "" + invoiceId + ";" + pooi.format("yyyyMMdd") + ";" + doc.getString("DocNumber").replace(";", ",");
                        // Every base receipt gets the same string under attribute 22, so each one
                        // points back to this invoice.
                        CarDataWriter.writeAttribute(conn, receiptIdKey.intValue(), 22, createdCarData2, false);
                    }

                    // Here parameter 3 is the joined number string, typed STRING. The
                    // single-receipt path below passes the receipt id as INTEGER, so each SQL text
                    // must expect its own type in that position.
                    ArrayList<SqlParam> paramsReceiptId = new ArrayList<SqlParam>();
                    {
                        SqlParam param;
                        param = new SqlParam(ParamType.INTEGER, invoiceId, 1);
                        paramsReceiptId.add(param);
                        param = new SqlParam(ParamType.INTEGER, Integer.valueOf(29), 2);
                        paramsReceiptId.add(param);
                        param = new SqlParam(ParamType.STRING, relatedDocuments, 3);
                        paramsReceiptId.add(param);

                    }

                    DbQueries.executeLinked(conn, invoice, ShiftParams.linkReceiptNumbersSql(),
                            paramsReceiptId,
                            "ReceiptId",
                            null,
                            getLastIdQuery(),
                            idResolver
                    );
                } else {
                  
                  // The single-receipt path writes the same back-reference as the loop above, but
                  // only to the one receipt.
                  if (invoice.has("ReceiptId")) {
                    ProductRef2 pr = invoice.getRef("ReceiptId");
                    Integer relatedId = idResolver.toInt(pr);
                    ArrayList<SqlParam> paramsReceiptId = new ArrayList<SqlParam>();
                    {
                        SqlParam param;
                        param = new SqlParam(ParamType.INTEGER, invoiceId, 1);
                        paramsReceiptId.add(param);
                        param = new SqlParam(ParamType.INTEGER, Integer.valueOf(29), 2);
                        paramsReceiptId.add(param);
                        param = new SqlParam(ParamType.INTEGER, relatedId, 3);
                        paramsReceiptId.add(param);

                    }

                    DbQueries.executeLinked(conn, invoice, ShiftParams.linkReceiptSql(),
                            paramsReceiptId,
                            "ReceiptId",
                            null,
                            getLastIdQuery(),
                            idResolver
                    );
                    String createdCarData2 = "" + invoiceId + ";" + pooi.format("yyyyMMdd") + ";" + doc.getString("DocNumber").replace(";", ",");
                    CarDataWriter.writeAttribute(conn, relatedId.intValue(), 22, createdCarData2, false);
                    }
                }
                // TerminPlat receives the day count from daysAfter between PaymentToDate and
                // DateOfIssue, not a date. The same statement resets Kwota6 and Zaplacono to 0. A
                // present but null PaymentToDate writes nothing.
                if (invoice.has("PaymentToDate")) {
                    if (invoice.getDate("PaymentToDate") != null) {
                        String query = "UPDATE  Dok SET  TerminPlat = ? , Kwota6= 0 , Zaplacono = 0 WHERE  dokId= ?";

                        ArrayList params = DbConnectionFactory.newParams();
                        {
                          DatePeriod issueDate = DateUtils.fromDate(invoice.getDate("DateOfIssue"));
                          params.add(DbConnectionFactory.param(1, DateUtils.fromDate(invoice.getDate("PaymentToDate")).daysAfter(issueDate)));
                          params.add(DbConnectionFactory.param(2, invoiceId));
                        }
  
                        DbConnectionFactory.execute(
                                conn,
                                query,
                                params
                                , "", false);
                    }
                }
                if (invoice.has("PaymentFormType")) {
                    if (invoice.getInteger("PaymentFormType") != null) {
                        String query = "UPDATE  Dok SET formaPlat = ?  WHERE  dokId= ?";

                        ArrayList params = DbConnectionFactory.newParams();
                        {
                            // payment form type mapped to the database's payment form code
                            switch (invoice.getInteger("PaymentFormType"))
                            {
                                // Input codes 1 and 2 both store 3, and codes 4 and 6 both store
                                // 4. Any code outside 0..6 stores 0, the same as code 0.
                                case 0:
                                {
                                    params.add(DbConnectionFactory.param(1, 0));
                                    break;
                                }
                                case 1:
                                {
                                    params.add(DbConnectionFactory.param(1, 3));
                                    break;
                                }
                                case 2:
                                {
                                    params.add(DbConnectionFactory.param(1, 3));
                                    break;
                                }
                                case 3:
                                {
                                    params.add(DbConnectionFactory.param(1, 2));
                                    break;
                                }

                                case 4:
                                {
                                    params.add(DbConnectionFactory.param(1, 4));
                                    break;
                                }

                                case 5:
                                {
                                    params.add(DbConnectionFactory.param(1, 1));
                                    break;
                                }
                                case 6:
                                {
                                    params.add(DbConnectionFactory.param(1, 4));
                                    break;
                                }

                                default:
                                {
                                    params.add(DbConnectionFactory.param(1, 0));
                                    break;
                                }
                            }
                          
                            // Exactly one case above fills position 1, so the invoice id always
                            // lands in position 2.
                            params.add(DbConnectionFactory.param(2, invoiceId));
                        }

                        DbConnectionFactory.execute(
                                conn,
                                query,
                                params
                                , "", false);
                    }
                }
                // Each AdditionalInfo field is written only when it is present and non-empty; an
                // empty string writes nothing.
                if (invoice.has("AdditionalInfo")) {
                    DataRecord aiData = invoice.getRecord("AdditionalInfo");
                    if (aiData.has("CarType")) {
                        if (aiData.getString("CarType").length() > 0) {
                            CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 10, aiData.getString("CarType"), false);
                        }
                    }
                    if (aiData.has("RegistrationNumber")) {
                        if (aiData.getString("RegistrationNumber").length() > 0) {
                            CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 11, aiData.getString("RegistrationNumber"), false);
                        }
                    }
                    if (aiData.has("Name")) {
                        if (aiData.getString("Name").length() > 0) {
                            CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 12, aiData.getString("Name"), false);
                        }
                    }
                    if (aiData.has("MeterInfo")) {
                        if (aiData.getString("MeterInfo").length() > 0) {
                            CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 9, aiData.getString("MeterInfo"), false);
                        }
                    }
                    if (aiData.has("Comment")) {
                        if (aiData.getString("Comment").length() > 0) {
                            CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 8, aiData.getString("Comment"), false);
                        }
                    }

                }
                if (invoice.has("Comment")) {
                    String comment=invoice.getString("Comment");
                    // The top-level Comment is cut to its first 200 characters. Unlike the
                    // AdditionalInfo fields, it is written even when empty.
                    if (comment.length() > 200) {
                        comment = comment.substring(0, 200);
                    }
                    CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 72, comment, false);
                }
                // The results are put last, so an exception from any step above leaves the map
                // empty.
                map.put("InvoiceId", idResolver.createIntIdentifier(invoiceId.intValue()));
                map.put("InvoiceNumber", doc.getString("DocNumber"));
                commitQuietly(conn);
            } catch (DatabaseException e) {
                rollbackQuietly(conn);
                throw e;
            } catch (ConfigException e) {
                rollbackQuietly(conn);
            } catch (RecordException e) {
                rollbackQuietly(conn);
                throw new DatabaseException("[TPcmDbController:printerWrite]" + describe() + "B\u0142\u0105d przy odczycie ID kasy ", e);
            } catch (DbException e) {
                rollbackQuietly(conn);
                throw new DatabaseException("[TPcmDbController:printerWrite]" + describe() + "B\u0142\u0105d przy odczycie ID kasy ", e);
            } catch (ConfigException3 e) {
                rollbackQuietly(conn);
                throw new DatabaseException("[TPcmDbController:printerWrite]" + describe() + "B\u0142\u0105d przy konwersji daty dokumentu ", e);
            } finally {
                // Once doc is non-null, the connection is closed on every path.
                conn.close();
            }
        }
        return map;
    }

    @Override
    public DataRecord getShiftDocument(boolean forCurrShift) throws DatabaseException
    {
        DbConnection3 conn= connectionProvider.getConnection();
        DataRecord doc = ShiftDocQueries.read(conn);
        return doc;
    }

    @Override
    public void storeDocument(DataRecord doc)
            throws DatabaseException {
        DbConnection3 conn = connectionProvider.getConnection();
        ShiftDocQueries.write(doc, getLastIdQuery(), conn);
    }

    /**
     * The connection is closed in finally whether or not the read throws.
     */
    Timestamp getLastProductChangeTime() throws DatabaseException {
        DbConnection3 conn = connectionProvider.getConnection();
        String sql = "Select max(Zmiana) From Towar";
        try {
            return DbQueries.readTimestamp(conn, sql);
        } finally {
            conn.close();
        }
    }

    Timestamp getLastContractorChangeTime() throws DatabaseException {
        DbConnection3 conn = connectionProvider.getConnection();
        String sql = "Select max(Zmiana) From Kontrahent";
        try {
            return DbQueries.readTimestamp(conn, sql);
        } finally {
            conn.close();
        }
    }

    /**
     * Unlike the other callers of openConnection, this throws DatabaseException instead of passing
     * on a null connection.
     */
    DbConnection3 getConnection() throws DatabaseException {
        DbConnection3 conn = connectionProvider.getConnection();
        if (conn == null) {
            throw new DatabaseException("[ISqlDbResource:getResource()] nie podlaczone");
        }
        return conn;
    }


    CacheHandler createCacheHandler() {
        return new CacheHandlerImpl(connectionProvider);
    }


    @Override
    public RecordList getOperators() throws DatabaseException {
        RecordList results = null;
        DbConnection3 conn = connectionProvider.getConnection();
        results = ShiftHelper.loadShiftList(schemaName, conn, idResolver, true);
        return results;
    }

    /**
     * Acts on the LoginHandler decision: abort, create a new shift or continue the existing one.
     * Any other action returns null. Checked failures are rethrown as CashierLoginException with
     * ONLINE_OPERATOR_CANOT_LOGIN.
     */
    @Override
    public DataRecord loginOperator(ProductRef2 operatorId, LoginHandler handler, DataRecord paramRecord,boolean allowOpenShift ) throws CashierLoginException {
        DataRecord rec = null;
        DbConnection3 conn = null;
        BigDecimal currencyVal=BigDecimal.ZERO;
        try {
            conn = connectionProvider.getConnection();

            DataRecord staff = readPrepaidUser(operatorId);
            boolean isSupervisor=false;
            boolean hasShiftDoc=false;
            String priv = staff.getString("RoleKey");

            // isSupervisor is set for the cashier key as well as the supervisor key. Only these
            // two roles can open a shift with an opening cash document.
            if (priv.equalsIgnoreCase(PrivilegeController.cashierPrivilege.getKey()) ||
                    priv.equalsIgnoreCase(PrivilegeController.supervisorPrivilege.getKey())){
                    isSupervisor=true;
            }
            RecordList shifts =  ShiftHelper.loadShiftList(schemaName, conn, idResolver,false);
            boolean shiftPresent = ShiftHelper.hasOpenShiftForOperator(shifts, operatorId);

            // Carried-over cash is searched for only when the operator has no shift in the list. A
            // DokId of 0 means no document, and currencyVal stays zero.
            if (!shiftPresent) {
                if(ShiftHelper.isBackroomShiftOpeningEnabled(conn))
                {
                    DataRecord shiftDoc=ShiftHelper.loadPreviousShiftDoc(conn,idResolver,operatorId);
                    if(shiftDoc.getInteger("DokId").intValue() !=0)
                    {
                        hasShiftDoc=true;
                        currencyVal=shiftDoc.getDecimal("CashValue");
                    }
                }
            }

            LoginResult result= handler.login(operatorId, getRoleType(priv), shifts);
            LoginAction action=result.getAction();


            if (action == LoginAction.AbortLogin) {
                throw new CashierLoginException(LoginErrorCode.LOGIN_IMPOSSIBLE, result.getMessage());
            }
            if (action == LoginAction.CreateNewShift) {

                startSession(operatorId);
                // The opening cash document is written only when allowOpenShift is also true.
                // Otherwise a shift record with a fresh id and IsOpen true is built in memory
                // only.
                if((isSupervisor)&&(allowOpenShift))
                {
                    DataMap mapC = new DataMap();
                    mapC.put("DocId", idResolver.createNullIdentifier());
                    mapC.put("OperatorId", operatorId.getId());
                    Integer c=new Integer(0);
                    mapC.put("DocCounter", c);
                    mapC.put("OperatorNumber", staff.getInteger("CashierNumber"));
                    mapC.put("OperatorFamilyName",  staff.getString("Identifier"));
                    mapC.put("Date", DateUtils.now().toTimestamp());
                    mapC.put("DocFormattedNumber", new String(""));
                    mapC.put("Description", new String("OTWARCIE ZMIANY"));
                    mapC.put("TransferDirection", new String("in"));
                    mapC.put("TransferValue", new BigDecimal(0));
                    mapC.put("CurrencyId", paramRecord.getRef("CurrencyId"));
                    CurrencyInfo cInfo = CurrencyFactory.wrap(DbQueries.readSingle(conn,
                            PcmCurrencyQueries.selectCurrencyById(Integer.valueOf(idResolver.getIntValue(paramRecord.getRef("CurrencyId")))),
                            new CurrencyRowMapper(idResolver), "Brak waluty w bazie", false));
                    // An opening deposit in any currency other than the default aborts the login.
                    if(!cInfo.isDefault())
                    {
                        throw new CashierLoginException(null, "wp\u0142ata tylko w walucie domy\u015blnej");
                    }
                    mapC.put("CurrencyRate",cInfo.getRate().toBigDecimal());
                    mapC.put("CurrencyCode", cInfo.getCode());
                    mapC.put("IsDefaultCurrency", Boolean.valueOf(cInfo.isDefault()));
                    // A found cash document's value overrides the CurrencyValue from paramRecord.
                    // Either way, TransferValue equals CurrencyValue, replacing the 0 put above.
                    if (hasShiftDoc) {
                        mapC.put("CurrencyValue", currencyVal);
                        mapC.put("TransferValue", currencyVal);
                    } else {
                        mapC.put("CurrencyValue", paramRecord.getDecimal("CurrencyValue"));
                        mapC.put("TransferValue", paramRecord.getDecimal("CurrencyValue"));
                    }
                    rec=openShift(mapC);
                }
                else
                {
                    DataMap map = new DataMap();
                    map.put("ShiftId", idResolver.createNullIdentifier());
                    map.put("OperatorId", operatorId);
                    map.put("OpenTime", DateUtils.now().toTimestamp());
                    map.put("OperatorName", "");
                    map.put("IsOpen", new Boolean(true));
                    rec=map;
                }
            }
            if (action == LoginAction.ContinueExistingShift) {
                startSession(operatorId);

                ProductRef2 shiftId = DbQueries.readRef(conn, QueryParams.shiftQuery(), QueryParams.shiftParams(Integer.valueOf(idResolver.getIntValue(operatorId)), 1), Boolean.valueOf(false), idResolver);

                Integer currentId= new Integer(idResolver.toInt(shiftId));
                ShiftRecord shiftRecord = DbQueries.readShiftRecord(conn, currentId);

                int state=shiftRecord.state;
                // In state 70 the shift must belong to this register. posNumber is compared with
                // schemaName parsed as a decimal integer, so schemaName must hold a number here.
                if (state == 70)
                {
                    int opkas=shiftRecord.posNumber;
                    if (opkas != new Integer(schemaName).intValue())
                    {
                        throw new CashierLoginException(LoginErrorCode.OPERATOR_ALREADY_LOG_IN, shiftRecord.posName);
                    }
                    // The open time combines the stored date with the stored time-of-day value.
                    DatePeriod openTime = applyTimeOfDay(shiftRecord.openDate, Integer.valueOf(shiftRecord.openTime));
                    DataMap mapShift=new DataMap();
                    mapShift.put("IsOpen", new Boolean(true));
                    mapShift.put("OpenTime", openTime.toTimestamp());
                    mapShift.put("OperatorId", operatorId.getId());
                    mapShift.put("OperatorName", new String(shiftRecord.operatorName));
                    mapShift.put("ShiftId", idResolver.createIntIdentifier(currentId.intValue()));
                    rec=mapShift;
                } else
                {
                    rec=prepareOpenShift(operatorId,conn,currentId,shiftRecord,staff.getInteger("CashierNumber").intValue());
                }

            }
        } catch (ConfigException pe) {
            throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, pe.getMessage());
        } catch (DatabaseException e) {
            throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, e.getMessage(), e);
        } catch (RecordException pe) {
            throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, pe.getMessage());
        } catch (ProductLookupException pe) {
            throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, pe.getMessage());
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

        return rec;
    }
    /**
     * Writes an OUT cash transfer for the closing amount in the given currency, using the operator
     * field rather than a parameter.
     */
    private void cashOut(DbConnection3 conn, Amount currVal, CurrencyInfo cInfo) throws DatabaseException
    {
        try
        {

            DataMap mapC = new DataMap();
            mapC.put("DocId", idResolver.createNullIdentifier());
            mapC.put("TransferDirection", new String("OUT"));
            // saveCashTransfer tells a pay-out by its DocType
            mapC.put("DocType", "PayOut");
            mapC.put("OperatorId", operator.getId());
            mapC.put("Date", DateUtils.now().toTimestamp());
            mapC.put("Description", new String("WYP\u0141ATA NA KONIEC ZMIANY"));
            mapC.put("TransferValue",currVal.toBigDecimal());
            mapC.put("CurrencyValue",currVal.toBigDecimal());
            mapC.put("CurrencyId", cInfo.getId());

            mapC.put("CurrencyRate",cInfo.getRate().toBigDecimal());
            mapC.put("CurrencyCode", cInfo.getCode());
            mapC.put("IsDefaultCurrency", new Boolean(cInfo.isDefault()));
            mapC.put("OperatorFamilyName", "");

            saveCashTransfer(conn,mapC, false,false);
            try
            {
                // This one-second pause follows the write. An interrupt ends the pause early and
                // the interrupt flag is left cleared.
                Thread.sleep(1000L);
            }
            catch (InterruptedException e) {}
        } catch (ConfigException pe) {

            throw new DatabaseException("[TPcmDbController:cashOut]"+describe()+" B\u0142\u0105d podczas zapisu wyplaty z kasy", pe);

        }

    }

    @Override
    public RecordCursor getReport(DatePeriod from, DatePeriod to,
                                  String descriptionPattern, String numberPattern, ProductRef2 operator,ProductRef2 shiftId)
            throws DatabaseException
    {
        DbConnection3 connection = connectionProvider.getConnection();
        Integer opId=null;
        try {
            // If the operator id cannot be converted, the error is only printed. The report then
            // runs with a null operator filter.
            if(operator!=null)
            {
                opId=new Integer(idResolver.toInt(operator));
            }

        }
        catch (RecordException rex)
        {
            rex.printStackTrace();
        }

        return ReceiptDocuments.queryReceiptList(21,from,to,descriptionPattern,numberPattern,opId,connection, true);
    }

    @Override
    public RecordCursor getSummaryReport(DatePeriod from, DatePeriod to,
                                         String descriptionPattern, String numberPattern, ProductRef2 operator)
            throws DatabaseException
    {
        DbConnection3 connection = connectionProvider.getConnection();
        return ReceiptDocuments.queryReceiptsByDate(ShiftParams.SUMMARY_DOC_TYPE,from,to,connection, true);
    }

    @Override
    public DataRecord getReceipt(ProductRef2 receiptId, boolean editable)
            throws DatabaseException
    {
        DbConnection3 connection = connectionProvider.getConnection();
        return ReceiptDocuments.readReceipt(receiptId, idResolver, connection, true);
    }

    @Override
    public DataRecord getDocumentById(int actualShiftId, int finDocId)
            throws DatabaseException
    {
        DbConnection3 connection = connectionProvider.getConnection();
        return ReceiptDocuments.readReceipt(this.idResolver.createIntIdentifier(finDocId), this.idResolver, connection, true);
    }

    /**
     * Without finalReport, the open shift is settled with status 2. With finalReport, a positive
     * CurrencyValue is paid out first; then the shift is settled with status 0, a change-log row
     * is written and the shift is closed, all in one transaction. With no open shift, a fresh id
     * is returned with status 2 or 3 and nothing is written.
     */
    @Override
    public DataRecord logoutOperator(ProductRef2 operatorId, boolean finalReport, DataRecord params)
            throws DatabaseException
    {
        DataMap map = new DataMap();

        int status=2;
        DbConnection3 conn = this.connectionProvider.getConnection();
        try {
            if (!finalReport) {
                ProductRef2 sessionId = findOpenShift(operatorId);
                if (sessionId == null) {
                    map.put("ShiftId", idResolver.createNullIdentifier());
                    map.put("ShiftStatus", Integer.valueOf(2));
                } else {
                    map.put("ShiftId", sessionId);
                    beginTransaction(conn);

                    applyShiftClose(conn, status, operatorId, Boolean.valueOf(true), null);
                    map.put("ShiftStatus", Integer.valueOf(status));
                    commitQuietly(conn);
                }
            } else
            {
                int status1=0;
                ProductRef2 sessionId = findOpenShift(operatorId);
                if (sessionId == null) {
                    map.put("ShiftId", idResolver.createNullIdentifier());
                    map.put("ShiftStatus", Integer.valueOf(3));
                } else {
                    map.put("ShiftId", sessionId);
                    beginTransaction(conn);
                    
                    Amount amount = AmountFactory.of(params.getDecimal("CurrencyValue"));
                    CurrencyInfo cInfo = CurrencyFactory.wrap(readCurrency(params.getRef("CurrencyId")));
                    // A zero or negative amount writes no payout document.
                    if (amount.compareTo(AmountFactory.ZERO) > 0)
                    {
                        cashOut(conn, amount, cInfo);
                    }
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch (InterruptedException e) {}
                    applyShiftClose(conn, status1, operatorId, Boolean.valueOf(true), null);
                    try
                    {
                        // A failure of the change-log insert is only printed, so it does not roll
                        // back the logout.
                        DbQueries.execute(conn, ChangeLogSql.insertChangeQuery(defaultId, ChangeLogSql.code2, Integer.valueOf(DocumentTypeCodes.pcmtabBrak.ordinal()), "", true));
                    }
                    catch (Exception re)
                    {
                        re.printStackTrace();
                    }
                    DbQueries.closeShift(conn, sessionId, this.schemaName, this.idResolver, false);

                    map.put("ShiftStatus", Integer.valueOf(3));
                    commitQuietly(conn);
                }
            }
        }
        catch (ConfigException pe)
        {
            rollbackQuietly(conn);
            throw new DatabaseException("[operatorLogout]" + pe.getMessage(), pe);
        }
        catch (DatabaseException pe)
        {
            rollbackQuietly(conn);
            throw pe;
        }
        catch (ProductLookupException pe)
        {
            rollbackQuietly(conn);
            throw new DatabaseException("[operatorLogout]" + pe.getMessage(), pe);
        }
        catch (CashierLoginException pe)
        {
            rollbackQuietly(conn);
            throw new DatabaseException("[operatorLogout]" + pe.getMessage(), pe);
        }
        catch (RecordException pe)
        {
            rollbackQuietly(conn);
            throw new DatabaseException("[operatorLogout]" + pe.getMessage(), pe);
        }
        finally
        {
            // The print state is reset to 1 on every path, failures included.
            this.setPrintState(1);
            conn.close();
        }
        return map;
    }

    /**
     * Maps role keys to codes: cashier 0, supervisor 2, manager 3, service 4. An unknown key also
     * yields 0 and so cannot be told apart from cashier.
     */
    static int getRoleType(String priv)
    {
        int result = 0;
        if (priv.equalsIgnoreCase(PrivilegeController.cashierPrivilege.getKey())) {
            result = 0;
        } else if (priv.equalsIgnoreCase(PrivilegeController.supervisorPrivilege.getKey())) {
            result = 2;
        } else if (priv.equalsIgnoreCase(PrivilegeController.managerPrivilege.getKey())) {
            result = 3;
        } else if (priv.equalsIgnoreCase(PrivilegeController.servicePrivilege.getKey())) {
            result = 4;
        }
        return result;
    }

    @Override
    public DataRecord getDocumentDefinition(DataRequest type) throws DatabaseException
    {
        return DocumentDefinitions.read(type, connectionProvider.getConnection(), true);
    }

    @Override
    public void setDocumentDefinition(DataRequest type, boolean enabled, String[] values) throws DatabaseException
    {
        DbConnection3 conn = connectionProvider.getConnection();
        DocumentDefinitions.write(type, values, getLastIdQuery(), conn, true);
    }

    @Override
    public DataRecord writeRefundReceipt(DataRecord receipt) throws DatabaseException
    {
        DbConnection3 conn = connectionProvider.getConnection();
        // The next number is read before the refund is written, and the refund receives it.
        DataRecord numbering = buildNumberedDoc(conn, DataRequest.RECEIPT_REFUND, 0);
        try {
            DataRecord refund = RefundReceiptWriter.write(receipt, getCount(), numbering.getString("NrDok"), cashRegisterId,
                    numbering.getInteger("Kolejny"), conn, idResolver, connectionProvider.getConfig(), getLastIdQuery(), true, schemaName);
            if (autoRefund) {
                // the linked document is written in a transaction of its own; its failure does not undo the refund
                DbConnection3 linkConn = connectionProvider.getConnection();
                try {
                    int refundId = idResolver.toInt(refund.getRef("DocId"));
                    beginTransaction(linkConn);
                    int linkedId = createDocument(linkConn, receipt, DataRequest.RECEIPT_REFUND, refundId);
                    commitQuietly(linkConn);
                    // The documents are linked only after the linked document has committed.
                    putPending(refundId, linkedId);
                } catch (RecordException e) {
                    e.printStackTrace();
                    rollbackQuietly(linkConn);
                } catch (DbException e) {
                    e.printStackTrace();
                } catch (ConfigException e) {
                    e.printStackTrace();
                } finally {
                    linkConn.close();
                }
            }
            return refund;
        } catch (RecordException e) {
            // A RecordException from writing the refund surfaces as DatabaseException with the
            // same message.
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    private DataHolder connectionN = null;
    String info;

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
        return ReceiptDocuments.queryReceiptsByDate(36, from, to, connectionProvider.getConnection(), true);
    }

    @Override
    public RecordCursor readType8DocumentList(DatePeriod from, DatePeriod to, String onlyWithoutRelated, String oryginal, ProductRef2 docId) throws DatabaseException {
        return ReceiptDocuments.queryReceiptsByDate(8, from, to, connectionProvider.getConnection(), true);
    }

    @Override
    public DataRecord readReceiptDocument(ProductRef2 docId) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        // Reads through a connection that is not released here; the trailing true flag is passed
        // to the reader as with the other list reads.
        return ReceiptDocumentDao.readReceipt(docId, idResolver, connection, true);
    }

    @Override
    public DataRecord readInvoice(ProductRef2 docRef) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();

        return ReceiptDocuments.readReceiptInvoiceInfo(36, docRef, loadPaymentForms(), connection, true);
    }

    @Override
    public void updateForPeriod(Callback callback, DatePeriod yearNumber) throws DatabaseException {
        throw new DatabaseException("Metoda nie zaimplementowana", "Metoda nie zaimplementowana");
    }

    public RecordCursor readPriceSchedulesSince(Timestamp début) throws DatabaseException {
        // Returns only schedules changed since the given timestamp; readPriceSchedules below
        // returns all of them.
        return SchedulePriceBuffer.openChangedSince(connectionProvider.getConnection(), début, idResolver, true);
    }

    public RecordCursor readPriceSchedules() throws DatabaseException {
        return SchedulePriceBuffer.openAll(connectionProvider.getConnection(), idResolver, true);
    }

    /**
     * The connection is released in finally, so it is returned even when the write throws.
     */
    void writePriceSchedule(DataRecord record) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        try {
            SchedulePriceBuffer.saveSchedule(connection, record, idResolver, false);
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
        return DbQueries.readByKey(getConnection(), nipFrm);
    }

    void writeValue(String tableName, Amount value) throws DatabaseException {
        DbQueries.writeValue(getConnection(), tableName, value);
    }

    DataRecord[] readAllRecords() throws DatabaseException {
        return DbQueries.readAll(getConnection());
    }

    @Override
    public RecordList readPriceScheduleStruct() throws DatabaseException {
        // cacheEnabled is static, so this choice is shared by every controller instance. With
        // caching on, the buffer is loaded on first use and reloaded on each later call, so every
        // call reflects the current database.
        if (cacheEnabled) {
            if (resultCache == null) {
                resultCache = SchedulePriceBuffer.loadSchedule(connectionProvider.getConnection(), idResolver, true);
            } else {
                SchedulePriceBuffer.refreshFrom(connectionProvider.getConnection(), resultCache, idResolver, true);
            }
        }
        if (resultCache == null) {
            return new DataList(ValueType.STRUCT);
        }
        return resultCache.buildProductsStruct();
    }

    @Override
    public void addChangeListener(ReceiptChangeSet changeSet) throws DatabaseException {
        // dodaj listener
        if (cacheEnabled) {
            if (resultCache == null) {
                resultCache = SchedulePriceBuffer.loadSchedule(connectionProvider.getConnection(), idResolver, true);
            } else {
                SchedulePriceBuffer.refreshFrom(connectionProvider.getConnection(), resultCache, idResolver, true);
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
                resultCache = SchedulePriceBuffer.loadSchedule(connectionProvider.getConnection(), idResolver, true);
            } else {
                SchedulePriceBuffer.refreshFrom(connectionProvider.getConnection(), resultCache, idResolver, true);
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

                DatePeriod payDayNotNull = DateUtils.fromDate(refundRec.getDate("DateOfIssue"));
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
                params.add(new SqlParam(ParamType.INTEGER, InvoiceId, 1));
                params.add(new SqlParam(ParamType.INTEGER, Integer.valueOf(29), 2));
                params.add(new SqlParam(ParamType.INTEGER, baseReceiptId, 3));

                DbQueries.writeRecord(connection, refundRec, DocumentQueries.documentLinkSql(), params, "ReceiptId", null, getLastIdQuery(), idResolver);
                // The description has the form "InvoiceId;yyyyMMdd;DocNumber". Semicolons in the
                // number become commas so the field always splits into exactly three parts, e.g.
                // DocNumber "FV;12" is stored as "FV,12".
                String kprInternalDescription = "" + InvoiceId + ";" + payDay.format("yyyyMMdd") + ";" + Invoice.getString("DocNumber").replace(";", ",");
                CarDataWriter.write(connection, baseReceiptId.intValue(), 22, kprInternalDescription, false);

                result.put("InvoiceId", idResolver.createIntIdentifier(InvoiceId.intValue()));
                result.put("DocId", idResolver.createIntIdentifier(InvoiceId.intValue()));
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
                totalsMap.put("Netto", refundRec.getValue("TotalNetto"));
                totalsMap.put("Brutto", refundRec.getValue("TotalBrutto"));
                // Razem repeats TotalBrutto and Zaplacono repeats TotalToPay, so the stored totals
                // always show gross equal to total and paid equal to due.
                totalsMap.put("Razem", refundRec.getValue("TotalBrutto"));
                totalsMap.put("DoZaplaty", refundRec.getValue("TotalToPay"));
                totalsMap.put("Zaplacono", refundRec.getValue("TotalToPay"));
                DocumentRecords.insert(RecordUtils.merge(invoiceHeader, totalsMap), Invoice.getString("DocNumber"), connection, "", false, connectionManager);

                CarDataWriter.write(connection, InvoiceId.intValue(), 17, refundRec.getString("Reason"), false);

                // dodaj relację
                ReceiptLinks.link(InvoiceId.intValue(), idResolver.toId(refundRec.getRef("BaseInvoiceId")), connection, false);

                // dodaj rozliczenie
                SettlementDao.insertSettlement(InvoiceId, Integer.valueOf(1), baseReceiptId, new BigDecimal(0), "", connection, false);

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

        DataRecord result = ReceiptDocuments.readReceiptInvoiceInfo(36, thCancelledTIerino, loadPaymentForms(), connection, false);

        RecordCursor receiptProduct;
        String[] keys;
        DataRecord incomingRecord;
        try {

            receiptProduct = SettlementDao.loadSettlements(thCancelledTIerino, connection, idResolver, false);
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

            DataRecord oRigRecord = ReceiptDocuments.readReceipt(idResolver.createIntIdentifier(oRigIdInt), idResolver, connection, false);
            DataMap store = new DataMap();
            store.put("Receipt", oRigRecord);
            keys = new String[1];
            keys[0] = "Receipt";
            result = RecordUtils.merge(result, store);
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getMessage(), ex);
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

        return ReceiptDocuments.queryReceiptsByDate(DocumentQueries.DEFAULT_LIST_DOC_TYPE, from, to, connection, true);
    }

    @Override
    public RecordList readPriceScheduleList() throws DatabaseException {
        return SchedulePriceBuffer.loadValidHeaders(connectionProvider.getConnection(), idResolver, true);
    }

    @Override
    public DataRecord readPriceSchedule(ProductRef2 cahceProductKey) throws DatabaseException {
        return SchedulePriceBuffer.readHeaderById(connectionProvider.getConnection(), cahceProductKey, idResolver, true);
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
        return PointsRules.loadRules(getConnection(), idResolver);
    }

    @Override
    public Amount calculatePoints(ProductRef2 Clientid, DataRecord item, ProductRef2 RecordId) throws DatabaseException, DbException {
        // The client reference is resolved to an integer id and passed through removePending
        // before points are calculated. The original reference is still passed as well.
        int artIdIResolved = removePending(idResolver.toId(Clientid));
        return PointsRules.applyRulePoints(getConnection(), RecordId, Clientid, artIdIResolved, item, idResolver, true);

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
        return ProductSerials.read(getConnection(), aCode, idResolver);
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

    private int counterAg = 1;
    private boolean flagAh = false;


    /**
     * Unsupported operations in this controller fail at once with a DatabaseException whose
     * message names the operation. Callers must catch it; they never get an empty result instead.
     */
    @Override
    public DataRecord readCustomerByFleetId(String numberDriver) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByFleetId ");
	}


    @Override
    public DataRecord readCustomerByCardCode(String code, boolean f) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByCardCode ");
    }


    @Override
    public boolean isCardDisabled(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: isCardDisabled ");
    }


    /**
     * Returns null instead of throwing for every account id. A caller cannot tell an unsupported
     * lookup from a missing customer and must check for null.
     */
    @Override
    public DataRecord readCustomerById(int accountId) {
       return null;
    }


    /**
     * Yields null, not an empty list, whatever the categories and flags. Iterating the result
     * without a null check throws NullPointerException.
     */
    @Override
    public ArrayList<DataRecord> readCustomers(ProductRef2[] categories, boolean name, boolean f) {
       return null;
    }


    @Override
     public RecordCursor readMonitoringTypeDefs(int typesGroupId) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readMonitoringTypeDefs ");
     }


     @Override
    public void writeMonitoringTypeDefs(DataRecord definitions[]) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringTypeDefs ");
     }


     @Override
     public int writeMonitoringEvent(DataRecord event, IdentifierFactory update) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringEvent ");
     }


     @Override
     public void writeMonitoringChange(DataRecord change, boolean refreshSection) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringChange ");
     }
    
    
     @Override
     public RecordCursor readMonitoringEvents(DatePeriod dateFrom, DatePeriod timeFrom, int[] typeIds, ProductRef2 eventGroupId, int minutes, int[] severityLevels, int[] statuses, ProductRef2[] range) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readMonitoringEvents ");
     }

     @Override
	public RecordCursor readLinkedReceiptItemsInfo(String guid) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLinkedReceiptItemsInfo ");
     }


	 @Override
	 public DataRecord readReceiptItem(int listId, int spNo, int dsNo) throws DatabaseException {
	     throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readReceiptItem ");
	 }


    @Override
    public void updateFrozenReceiptItems(DataRecord item) throws DatabaseException {
    	 throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateFrozenReceiptItems ");
    }


    /**
     * Returns null for every id and flag combination, not a record marked as missing.
     */
    @Override
    public DataRecord readCardRecord(ProductRef2 id, boolean f, boolean x) {
        return null;
    }


    @Override
    public String readOperatorConfigProfile(ProductRef2 operatorId, ConfigProfileType radioGroup, String nodes) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readOperatorConfigProfile ");
    }


	@Override
    public void updateOperatorConfigProfile(ProductRef2 operatorId, ConfigProfileType radioGroup, String nodes, String clob) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateOperatorConfigProfile ");
    }

    @Override
    public DataRecord[] readLotsByLotNr(String serial) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsByLotNr ");
    }


    @Override
    public RecordList readLotsDetailsByLotId(ProductRef2[] ids, ProductRef2 productId, ProductRef2 eventId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsDetailsByLotId ");
    }


    @Override
    public RecordList readLotsDetailsByProductId(ProductRef2 productId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsDetailsByProductId ");
    }


    @Override
    public RecordList readLotsClearByLotId(int lotId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsClearByLotId ");
    }


    @Override
    public RecordList readLotsClearByReceiptItemId(int listId, int spNo, int dsNo) throws DatabaseException {
       throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsClearByReceiptItemId ");
    }


    @Override
    public DataRecord readProductItemsFormulaFromClosedPeriod(ProductRef2 id, DatePeriod date, boolean iaz) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readProductItemsFormulaFromClosedPeriod ");
    }


    @Override
    public ProductRef2 readProductIdByExternalId(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readProductIdByExternalId ");
    }

    @Override
    public ProductRef2 readCustomerIdByExternalId(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerIdByExternalId ");
    }
    
    @Override
    public DataRecord paymentFormReadByExtId(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: paymentFormReadByExtId ");
	}


    @Override
    public DataRecord vatRateReadByExtId(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: vatRateReadByExtId ");
	}


	@Override
    public DataRecord currencyReadByExtId(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: currencyReadByExtId ");
	}

     /**
      * Returns null for any barcode, including null or empty input, so a caller sees every code as
      * not found.
      */
     @Override
  public ProductRef2 findIdByCode(String barCode) {
      return null;
  }


     @Override
     public DatePeriod getLastFiscalReportDate() throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getLastFiscalReportDate ");
     }


     @Override
     public ArrayList<FiscalReportLine> calculateFiscalReportFromDB(DatePeriod reportPeriod) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: calculateFiscalReportFromDB ");
     }

     @Override
     public ArrayList<DataRecord> readCustomerCards(String cardCode) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerCards ");
     }


     @Override
  public DatePeriod getCustomerCardInvalidated(String code) throws DatabaseException {
      throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerCardInvalidated ");
  }


    @Override
    public Amount updateLoyaltyPointsOnAccount(Amount pointsAmount, ProductRef2 accountId) throws DatabaseException {
 	   throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateLoyaltyPointsOnAccount ");
    }


    @Override
    public DataRecord readLoyaltyPointsByAccount(ProductRef2 accountId) throws DatabaseException {
 	   throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateLoyaltyPointsOnAccount ");
    }

    
    @Override
    public void removeAllWebRules() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: removeAllWebRule");

    }


    @Override
    public void saveAppSerializationInfo(AppSerializationInfo serializationInfo[]) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveAppSerializationInfo");

    }


    @Override
    public void saveCloudPassword(String cloudPassword) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveCloudPassword");
 
    }


    @Override
    public String readCloudPassword() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudPassword");
 
    }


    @Override
    public void saveCloudLastServerTime(DatePeriod lastServerTime) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveCloudLastServerTime");

    }


    @Override
    public DatePeriod readCloudLastServerTime() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudLastServerTime");
      
    }


    @Override
    public HashMap<Integer, DataRecord> readCloudRecordsByIds(ProductRef2[] ids) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudLastServerTime");
     
    }


    @Override
    public ProductRef2 getCustomerCardAccountId(String code) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerCardAccountId");
    }


    @Override
    public Integer getCustomerCardType(String cardCode) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerCardType");

    }


    @Override
    public ProductRef2 getCustomerAccountMotherId(ProductRef2 motherIdRequested) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerAccountMotherId");
    }

    /**
     * The argument is discarded. readCloudNazwaKonta throws, so a value set here can never be read
     * back.
     */
    @Override
	public void setCloudNazwaKonta(String parametr) {
	}
    
    @Override
	public String readCloudNazwaKonta() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudNazwaKonta");

	}


    @Override
    public RecordCursor readPayInPayOutList(DatePeriod dateFrom, DatePeriod dateTo, String sequence, String cashRegisterName, ProductRef2 deviceId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPayInPayOutList");
    }


    @Override
    public DataRecord readPosDocPaymentById(ProductRef2 summaryId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPosDocPaymentById");
    }


    @Override
    public DataRecord readPayInPayOut(ProductRef2 summaryId, DataRequest query) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPayInPayOut");
    }


    @Override
    public RecordCursor readFiscalReporList(DatePeriod dateFrom, DatePeriod dateTo, ProductRef2 shopId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readFiscalReporList");
    }


    @Override
    public DataRecord readFiscalReportDaily(ProductRef2 summaryId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readFiscalReportDaily");
    }


	/**
	 * Returns null for any name, so no document type is ever resolved through this controller.
	 */
	@Override
	public FrozenReceiptEditor findDocumentTypeByName(String fiscalReportnameReport) {
		return null;
	}


	/**
	 * Returns a new zero-length array on each call, so callers find no options. Changing the
	 * result cannot affect later calls.
	 */
	@Override
	public String[] getSupportedOptions() {
		return new String[0];
	}

	/**
	 * Builds a new empty list of STRUCT values on every call. It is the only lot data this
	 * controller produces, because every lot read throws.
	 */
	@Override
	public RecordList createEmptyLotsDetails() {		
		return new DataList(ValueType.STRUCT);
	}


	/**
	 * Returns null regardless of the amounts and id passed in.
	 */
	@Override
	public DataRecord readCardPayment(ProductRef2 paymentAppForm, Amount value, String id, Amount changeValue) {
		return null;
	}


	@Override
	public HashMap<String, LotStock> findLot(ProductRef2[] productLotId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: findLot");
	}

    /**
     * Returns null for any warehouse, including a null id. Callers comparing dates must handle the
     * missing value.
     */
    @Override
    public DatePeriod getLastDocDate(ProductRef2 warehouseId) {
        return null;
    }


	/**
	 * No Pospremium backend is available here, so the result is always null and callers must check
	 * for it.
	 */
	@Override
	public PospremiumDbController getPospremiumBackend() {
		return null;
	}


	@Override
	public void changeStatusForDocument(ProductRef2 productLotId, int all) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: changeStatusForDocument");
	}


	@Override
	public HashMap<String, String> gastroServiceMapRead(int serviceTableId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: gastroServiceMapRead");
	}


	@Override
	public void gastroServiceMapWrite(int serviceTableId, HashMap<String, String> hashMap) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: gastroServiceMapWrite");
	}


	@Override
	public void clearAndroBillerFlag(ProductRef2 productId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: clearAndroBillerFlag");
	}


	@Override
	public boolean readAndroBillerFlag(ProductRef2 productId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readAndroBillerFlag");
	}


	@Override
	public List<DataRecord> customerCentralShopsRead(boolean ewidencjaSklepow) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerCentralShopsRead");
	}


	@Override
	public ConsentRecord[] readAvailableConsents(int[] accountIds) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readAvailableConsents");
	}


	@Override
	public PersonType[] readCustomerPersonType() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerPersonType");
	}


	@Override
	public String productKompletyRead(ProductRef2 productId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productKompletyRead");
	}


	@Override
	public ProductRef2 readLastDocId(int deviceId, int fiscalReporId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLastDocId");
	}


	/**
	 * No-op; the batch value is neither stored nor checked.
	 */
	@Override
	public void setLastSyncBatch(int value) {
	}


	/**
	 * Returns null even right after this class has thrown. The error text is only carried by the
	 * DatabaseException itself.
	 */
	@Override
	public String getLastErrorMessage() {
		return null;
	}


	/**
	 * Returns null rather than an empty cursor, whatever the devices, period and sort order.
	 * Reading from the result without a check fails.
	 */
	@Override
	public RecordCursor readReceiptsForPeriod(int[] deviceIds, DatePeriod dateFrom, DatePeriod dateTo, RecordAction linkSectionId, SortOrder sortOrder) {
		return null;
	}


	/**
	 * Always returns true, even though most operations here throw DatabaseException or return
	 * placeholders. It says nothing about whether any single method works on this database.
	 */
	@Override
	public boolean isSupportedByDb() {
		return true;
	}
	
	
    @Override
	public DatePeriod readServerTime(boolean emulation) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: odczytajCzas");
	}


	/**
	 * Always false. A caller that checks this before loyalty calls avoids
	 * updateLoyaltyPointsOnAccount and readLoyaltyPointsByAccount, which both throw here.
	 */
	@Override
	public boolean isLoyaltyEnabled() {
		return false;
	}


	/**
	 * Returns null for any id list, including an empty one.
	 */
	@Override
	public RecordCursor readReceiptsByIds(List<ProductRef2> listIdsAsText) {
		return null;
	}


	/**
	 * Returns null, not an empty list, so callers must check before iterating.
	 */
	@Override
	public ArrayList<DocumentSummary> readDocumentSummaries() {
		
		return null;
	}


	/**
	 * Returns null for any sequence and device, so callers must check before using the
	 * description.
	 */
	@Override
	public Pos72ReceiptDescription readReceiptDescription(int sequenceId, int deviceId, int debug) {
		return null;
	}


	@Override
	public void writeExternalReceiptIssueCancellation(ProductRef2 ccustomerId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana: writeExternalReceiptIssueCancellation");
	}

	
	/**
	 * Returns null for every pair of ids.
	 */
	@Override
	public String getLocalizedName(int fiskalReporId, int shopCenterId) {
		return null;
	}


	/**
	 * Always false for any payment form, device and timestamp, so every such check reports no
	 * payment.
	 */
	@Override
	public boolean hasPaymentOn(int paymentFormId, ProductRef2 deviceId, DatePeriod timeStamp) {
		return false;
	}


	/**
	 * No-op; all three arguments are ignored and no drawer state is kept.
	 */
	@Override
	public void setCashDrawerState(boolean date, int algorithmId, int adr) {
	}


	/**
	 * Returns null rather than an empty map, so looking up a payment in the result needs a null
	 * check first.
	 */
	@Override
	public HashMap<Integer, PaymentSummary> readPaymentsByIds(int fiskalReporId) {
		return null;
	}


	/**
	 * No-op; the range is not validated, so min greater than max is accepted silently.
	 */
	@Override
	public void setBatchRange(int min, int max) {
	}


	/**
	 * No-op; none of the flags take effect on this database.
	 */
	@Override
	public void setEventFlags(boolean waitForBackup, int level, int objectId) {
	}


	/**
	 * Returns null for every combination of arguments.
	 */
	@Override
	public DocumentLink readTaxRateSummary(int deviceId, int sequenceId, int shiftNo, int moneyBoxId, int cloudStatus) {
		return null;
	}
	
	/**
	 * Returns null rather than an empty cursor for any period and id.
	 */
	@Override
    public RecordCursor readPayInPayOutSummary(DatePeriod dateFrom, DatePeriod dateTo, ProductRef2 payinpayoutsummaryId) {
        return null;
    }

    /**
     * The current shift of the operator, or null when the operator has none.
     */
    ProductRef2 findOpenShift(ProductRef2 operatorId) throws DatabaseException, ConfigException {
        DbConnection3 session = connectionProvider.getConnection();
        try {
            return DbQueries.findShiftRef(session, QueryParams.shiftQuery(), QueryParams.shiftParams(idResolver.getIntValue(operatorId), 1), false, idResolver);
        } catch (ProductLookupException ex) {
            return null;
        } finally {
            session.release();
        }
    }

    public RecordCursor readAll() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: readAll ");
    }

    public DataRecord readByRet(ProductRef2 key) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: readByRet ");
    }

    public pl.com.galnolix.pcpos7.application.main.Display createDisplay() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: createDisplay ");
    }
}
