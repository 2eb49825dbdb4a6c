/*
 * Holds the application logger in a static field and hands out new Callback latches. As an
 * instance, it holds the back-office state that MiniMarketDatabase sets up. The protected
 * constructor builds one BaseDatabase for the terminal and wires the shift controller and the
 * three settings objects to it. The subclass must set cacheFactory before initialize builds
 * dataCache from it. The currency and payment form services are plain values held by setters.
 */
package unnamed;

/**
 * The application logger and the latches of background database operations (each call gives a
 * new Callback that the task completes and the caller waits on). Also the base class of
 * MiniMarketDatabase.
 */
public class AppContext {

    /**
     * volatile so a logger set by setLogger is seen by all threads.
     */
    private static volatile Logger logger;

    /** The application logger; until one is set, a java.util.logging logger named "pcpos7". */
    public static Logger getLogger() {
        // Reading the field into a local once means the check and the return see the same value.
        // Two threads may both create a default logger; the later write wins.
        Logger current = logger;
        if (current == null) {
            current = new Logger(java.util.logging.Logger.getLogger("pcpos7"));
            logger = current;
        }
        return current;
    }

    public static void setLogger(Logger applicationLogger) {
        logger = applicationLogger;
    }

    /**
     * Each of the latch methods returns a new Callback on every call; the label variants only pass
     * the label on.
     */
    public static Callback createConnection() {
        return new Callback();
    }

    public static Callback createConnection(String label) {
        return new Callback(label);
    }

    public static Callback newConnection() {
        return new Callback();
    }

    // Package-private: MiniMarketDatabase hides it with its own static getConnection().
    static Callback getConnection() {
        return new Callback();
    }

    public static Callback createLatch(String label) {
        return new Callback(label);
    }

    private CurrencyService currencyService;
    private PaymentFormService paymentFormService;

    // The currencies and payment forms of this application; null until set.
    public CurrencyService getCurrencyService() {
        return currencyService;
    }

    public void setCurrencyService(CurrencyService service) {
        currencyService = service;
    }

    public PaymentFormService getPaymentFormService() {
        return paymentFormService;
    }

    public void setPaymentFormService(PaymentFormService service) {
        paymentFormService = service;
    }

    // The back-office database state (MiniMarketDatabase); unset in a plain AppContext.
    private Config config;
    private CacheMode cacheMode;
    private boolean readOnly;
    DataCache dataCache;
    CacheFactory cacheFactory;
    BaseDatabase baseDb;
    private ShiftController shiftController;
    private BarcodeSettings settingsProvider;
    private CardFormatSettings customerCardSettings;
    private CustomerSettings customerSettings;

    /**
     * getPort needs config and initialize needs cacheFactory; this constructor leaves both null.
     */
    public AppContext() {
    }

    // The station paramTermNumer's back-office context; its database is attached to baseDb by the subclass.
    protected AppContext(ServiceLocator service, Config config, Logger logger, CacheMode mode, boolean isCentralEnabled,
            boolean isSyncEnabled, String paramTermNumer, DatePeriod period, DatePeriodHolder holder) {
        this.config = config;
        this.cacheMode = mode;
        // All four helpers below share this one BaseDatabase, so they read the same terminal's
        // data.
        baseDb = new BaseDatabase(paramTermNumer);
        shiftController = new ShiftController(baseDb);
        settingsProvider = new BarcodeSettings(baseDb);
        customerCardSettings = new CardFormatSettings(baseDb);
        customerSettings = new CustomerSettings(baseDb);
    }

    public Config getConfig() {
        return config;
    }

    // This machine's address: the cash point the back-office controller looks up by name.
    public String getIpAddress() {
        try {
            // getLocalHost may resolve to a loopback address; a host name that cannot be resolved
            // falls back to 127.0.0.1.
            return java.net.InetAddress.getLocalHost().getHostAddress();
        } catch (java.net.UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    // [Database] Port of the configuration, 0 when not set.
    public int getPort() {
        return config.getInt("Database", "Port", 0);
    }

    public void setReadOnly(boolean isReadOnly) {
        readOnly = isReadOnly;
    }

    // Reads the data cache through cacheFactory (set by the subclass first).
    public void initialize() {
        // Each call replaces dataCache with a newly created one.
        dataCache = cacheFactory.createDataCache(cacheMode);
    }

    public ShiftController getShiftController() {
        return shiftController;
    }

    public BarcodeSettings getSettingsProvider() {
        return settingsProvider;
    }

    public CardFormatSettings getCustomerCardSettings() {
        return customerCardSettings;
    }

    public CustomerSettings getCustomerSettings() {
        return customerSettings;
    }
}
