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
    private DatePeriod date = DateUtils.defaultPeriod();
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
                connectionProvider.openConnection(),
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
        DbConnection3 session = connectionProvider.openConnection();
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
                    SqlFilter.of(Integer.valueOf(idResolver.getIdOf(ref)), 1), Boolean.valueOf(false), idResolver);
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

            //Zaladuj sterownik
            Class.forName(description);
            // The provider is built before connecting so it is never null. In silent mode a failed
            // connection leaves this unconnected instance in place, and applyStockChangePolicy,
            // hasCurrencies and hasPaymentForms below still call it.
            connectionProvider = new ConnectionProvider(step, pathPrefix, true, true, configId, this.dbMode, active, dateRange);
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
                    values.put("CurrencyId", idResolver.getId());
                    values.put("IsDeleted", new Boolean(false));
                    values.put("IsReadOnly", new Boolean(false));
                    values.put("Name", new String("Złoty"));
                    values.put("Rate", BigDecimal.ONE);
                    values.put("Code", new String("PLN"));
                    values.put("Abbreviation", new String("PLN"));
                    values.put("IsDefaultCurrency", new Boolean(true));
                    values.put("IsPayoutAllowed", new Boolean(true));
                    writeCurrencyRecord(values);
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
                    values.put("PaymentFormId", idResolver.getId());
                    values.put("Name", new String("Gotówka"));
                    values.put("IsChangeAllowed", new Boolean(true));
                    values.put("Type", new Integer(0));
                    values.put("IsDeleted", new Boolean(false));
                    values.put("IsReadOnly", new Boolean(false));
                    writePaymentFormRecord(values);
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

}
