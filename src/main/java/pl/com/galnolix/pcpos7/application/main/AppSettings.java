/*
 * Holds the running program's shared state in two layers. Static, process-wide values include the
 * configuration files, mode flags, document store, privileges, fiscal printer and store database.
 * Per-instance values on the single INSTANCE include the station id, read-only and edit-lock
 * flags, and services. Start-up code fills both through setters; every field is volatile, so a
 * value set on one thread is seen by others, but nothing orders one setting against another. Many
 * getters build a fresh view from config on each call. It also implements StoreDatabase by
 * forwarding to the static store, and shows messages as dialogs or log lines.
 */
package pl.com.galnolix.pcpos7.application.main;

import java.awt.GraphicsEnvironment;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import unnamed.AppContext;
import unnamed.AppContext2;
import unnamed.FiscalInvoicePrinter;
import unnamed.InvoiceSettings;
import unnamed.ItemLine;
import unnamed.StoreDatabase;
import unnamed.Callback;
import unnamed.DataRecord;
import unnamed.ShopData;
import unnamed.StorageException;
import unnamed.Config;
import unnamed.CashierCollection;
import unnamed.CashierService;
import unnamed.DocumentRepository;
import unnamed.EditorRequest;
import unnamed.ExportController;
import unnamed.Privileges;
import unnamed.ProductSource;
import unnamed.ReportSource;
import unnamed.ProductRef2;
import unnamed.RuleCounter;
import unnamed.Stations;
import unnamed.Logger;

/**
 * Application-wide settings of the running program: its configuration files, mode flags and the
 * edit locks of the back-office views, handed in by the program's start. Also shows message boxes.
 */
public class AppSettings implements StoreDatabase {

    /**
     * Created eagerly at class load; with the private constructor this is the only instance,
     * returned by both getInstance and getAppSettings.
     */
    private static final AppSettings INSTANCE = new AppSettings();

    /**
     * Static fields stay null or false until start-up calls their setters; the getters return them
     * unchecked.
     */
    private static volatile Config config;
    private static volatile Config settings;
    private static volatile boolean secondaryDbMode;
    private static volatile boolean stockModuleEnabled;
    private static volatile boolean overwriteAll;
    private static volatile boolean fleetEnabled;
    private static volatile DocumentRepository dataSource;
    private static volatile Privileges privileges;

    /**
     * Instance fields exist only on INSTANCE. Each getter reads one volatile value, so two getters
     * called in a row may see different moments.
     */
    private volatile int posId;
    private volatile boolean categoryReadOnly;
    private volatile boolean repositoryReadOnly;
    private volatile boolean sessionReadOnly;
    private volatile boolean categoryEditLocked;
    private volatile boolean receiptEditLocked;
    private volatile boolean customerGroupEditLocked;
    private volatile boolean invoicePartyEditLocked;
    private volatile boolean assortmentEditLocked;
    private volatile boolean stockUpdateDisabled;
    private volatile boolean infinityEnabled;
    private volatile CashierService operators;
    private volatile ProductRef2 defaultPos;
    private volatile Stations stations;
    private volatile EditorRequest receiptEditor;
    private volatile ProductSource productSource;
    private volatile RuleCounter ruleCounter;
    private volatile ReportSource reportSource;
    private static volatile java.util.Properties connectionSettings;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public static Logger getLogger() {
        return AppContext.getLogger();
    }

    /** The program's configuration file. */
    public static Config getConfig() {
        return config;
    }

    public static void setConfig(Config programConfig) {
        config = programConfig;
    }

    /** The configuration of the devices and printouts (sections such as Printers, DocumentPrinter). */
    public static Config getSettings() {
        return settings;
    }

    public static void setSettings(Config deviceSettings) {
        settings = deviceSettings;
    }

    /** Whether the program works on its secondary (local) database. */
    public static boolean isSecondaryDbMode() {
        return secondaryDbMode;
    }

    public static void setSecondaryDbMode(boolean value) {
        secondaryDbMode = value;
    }

    public static boolean isStockModuleEnabled() {
        return stockModuleEnabled;
    }

    public static void setStockModuleEnabled(boolean value) {
        stockModuleEnabled = value;
    }

    /** Whether synchronization overwrites every document, whatever the configuration says. */
    /** [Application] KitchenModule: saved orders are handed to the kitchen. */
    public static boolean isKitchenModuleEnabled() {
        // With no config loaded this reports false instead of throwing.
        return config != null && config.getBoolean("Application", "KitchenModule", false);
    }

    public static boolean isOverwriteAll() {
        return overwriteAll;
    }

    public static void setOverwriteAll(boolean value) {
        overwriteAll = value;
    }

    public static boolean isFleetEnabled() {
        return fleetEnabled;
    }

    public static void setFleetEnabled(boolean value) {
        fleetEnabled = value;
    }

    /** The document store the back-office lists open their documents from. */
    public static DocumentRepository getDataSource() {
        return dataSource;
    }

    public static void setDataSource(DocumentRepository source) {
        dataSource = source;
    }

    /** The privilege levels of the logged-in operator. */
    public static Privileges getPrivileges() {
        return privileges;
    }

    public static void setPrivileges(Privileges value) {
        privileges = value;
    }

    /** The date-time format shown to the user; a new instance per call (DateFormat is not thread-safe). */
    public static DateFormat dateTimeFormat() {
        // HH gives 24-hour time, so no AM/PM marker appears.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static void showMessage(String title, String message) {
        show(title, message, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showError(String title, String message) {
        show(title, message, JOptionPane.ERROR_MESSAGE);
    }

    // Without a display the message goes to the log.
    private static void show(String title, String message, int type) {
        // The headless check comes first because JOptionPane throws HeadlessException without a
        // display. Errors are logged at WARNING and every other type at INFO.
        if (GraphicsEnvironment.isHeadless()) {
            getLogger().log(type == JOptionPane.ERROR_MESSAGE ? Level.WARNING : Level.INFO, title + ": " + message);
        } else {
            // A null parent lets Swing place the dialog on its default frame; the call blocks the
            // calling thread until the user closes the dialog.
            JOptionPane.showMessageDialog(null, message, title, type);
        }
    }

    public int getPosId() {
        return posId;
    }

    public void setPosId(int value) {
        posId = value;
    }

    public boolean isCategoryReadOnly() {
        return categoryReadOnly;
    }

    public void setCategoryReadOnly(boolean value) {
        categoryReadOnly = value;
    }

    public boolean isRepositoryReadOnly() {
        return repositoryReadOnly;
    }

    public void setRepositoryReadOnly(boolean value) {
        repositoryReadOnly = value;
    }

    public boolean isSessionReadOnly() {
        return sessionReadOnly;
    }

    public void setSessionReadOnly(boolean value) {
        sessionReadOnly = value;
    }

    public boolean isCategoryEditLocked() {
        return categoryEditLocked;
    }

    public void setCategoryEditLocked(boolean value) {
        categoryEditLocked = value;
    }

    public boolean isReceiptEditLocked() {
        return receiptEditLocked;
    }

    public void setReceiptEditLocked(boolean value) {
        receiptEditLocked = value;
    }

    public boolean isCustomerGroupEditLocked() {
        return customerGroupEditLocked;
    }

    public void setCustomerGroupEditLocked(boolean value) {
        customerGroupEditLocked = value;
    }

    public boolean isInvoicePartyEditLocked() {
        return invoicePartyEditLocked;
    }

    public void setInvoicePartyEditLocked(boolean value) {
        invoicePartyEditLocked = value;
    }

    public boolean isAssortmentEditLocked() {
        return assortmentEditLocked;
    }

    public void setAssortmentEditLocked(boolean value) {
        assortmentEditLocked = value;
    }

    public boolean isStockUpdateDisabled() {
        return stockUpdateDisabled;
    }

    public void setStockUpdateDisabled(boolean value) {
        stockUpdateDisabled = value;
    }

    // Whether a recalculated document fills its items in (ReceiptQueries.calculateFormula).
    public boolean isInfinityEnabled() {
        return infinityEnabled;
    }

    public void setInfinityEnabled(boolean value) {
        infinityEnabled = value;
    }

    public CashierService getOperators() {
        return operators;
    }

    public void setOperators(CashierService value) {
        operators = value;
    }

    // The operators' cashiers as now loaded.
    public CashierCollection getCashiers() {
        // Requires setOperators to have run first; with operators still null this throws
        // NullPointerException.
        return operators.getCashiers();
    }

    public ProductRef2 getDefaultPos() {
        return defaultPos;
    }

    public void setDefaultPos(ProductRef2 value) {
        defaultPos = value;
    }

    public Stations getStations() {
        return stations;
    }

    public void setStations(Stations value) {
        stations = value;
    }

    /** The running application (PosApplication.instance; null before start-up). */
    public static PosApplication getApplication() {
        return PosApplication.instance;
    }

    private static volatile FiscalInvoicePrinter fiscalPrinter;
    private static volatile StoreDatabase store;

    /** The fiscal printer invoices are printed on (set at start-up). */
    public static FiscalInvoicePrinter getFiscalPrinter() {
        return fiscalPrinter;
    }

    public static void setFiscalPrinter(FiscalInvoicePrinter printer) {
        fiscalPrinter = printer;
    }

    /** The back-office database of the shop (set at start-up). */
    public static StoreDatabase getStore() {
        return store;
    }

    public static void setStore(StoreDatabase value) {
        store = value;
    }

    // The settings stand for the shop's database where the invoice editor casts them to it.
    public DataRecord getReceipt(ProductRef2 id, Callback progress) throws StorageException {
        // Forwards to the static store; setStore must have run first, or this and the next two
        // methods throw NullPointerException.
        return store.getReceipt(id, progress);
    }

    public ShopData getShopData() {
        return store.getShopData();
    }

    public Config getParameters() {
        return store.getParameters();
    }

    /** Whether an invoice printed on the fiscal printer is also queued as a PDF (Printers/VATInvoicePdf). */
    public static boolean isPdfQueueEnabled() {
        Config s = settings;
        // The volatile settings field is read once into s, so the null check and the lookup use
        // the same object even if setSettings runs in between.
        return s != null && s.getBoolean("Printers", "VATInvoicePdf", false);
    }

    public void showWarning(String title, String message) {
        // Warnings go through showMessage, so they use the information icon and log at INFO when
        // headless.
        showMessage(title, message);
    }

    /** The signed-in session. */
    public static Session getSessionData() {
        // Not stored here; looked up on AppContext2 on every call.
        return AppContext2.getInstance().getSession();
    }

    /** The system options of the shop's database. */
    public static Config getSystemParams() {
        // Unlike getParameters, this returns null instead of throwing when no store is set.
        return store == null ? null : store.getParameters();
    }

    /** A second name of getInstance(). */
    public static AppSettings getAppSettings() {
        return INSTANCE;
    }

    /** The invoice options of the program's configuration. */
    public InvoiceSettings getInvoiceSettings() {
        // Builds a new InvoiceSettings on each call from whatever config holds at that moment,
        // even if that is null.
        return new InvoiceSettings(config);
    }

    /** Whether the value of an invoice line may be edited (Invoice/ItemValueEditAllowed). */
    public boolean isItemValueEditAllowed() {
        Config c = config;
        // Same single read of the volatile field as in isPdfQueueEnabled; missing config or key
        // gives false.
        return c != null && c.getBoolean("Invoice", "ItemValueEditAllowed", false);
    }

    /** The customers (invoice parties) of the running program. */
    public ItemLine getCustomers() {
        // Fetched from AppContext2 on every call, not kept in this object.
        return AppContext2.getInstance().getCustomers();
    }

    /** The product lookup of the running program (stock checks before a sale). */
    public ProductSource getProductSource() {
        return productSource;
    }

    public void setProductSource(ProductSource value) {
        productSource = value;
    }

    /** The operators' reports of the back office (set at start-up). */
    public ReportSource getReportSource() {
        return reportSource;
    }

    public void setReportSource(ReportSource value) {
        reportSource = value;
    }

    /** Extra JDBC properties for the exporters' own connections; null for none. */
    public static java.util.Properties getConnectionSettings() {
        return connectionSettings;
    }

    public static void setConnectionSettings(java.util.Properties value) {
        connectionSettings = value;
    }

    /**
     * Created once when the class loads. It receives a method reference, not a context, so
     * PosApplication.getContext is invoked only when the controller calls the reference.
     */
    private static final ExportController controller = new ExportController(PosApplication::getContext);

    /** The receipt and coupon export of the program, over the running database controller. */
    public static ExportController getController() {
        return controller;
    }

    /** The engine's count of promotion rules (the progress denominator of the rule cache). */
    public RuleCounter getRuleCounter() {
        return ruleCounter;
    }

    public void setRuleCounter(RuleCounter value) {
        ruleCounter = value;
    }

    /** The request of the multi-receipt invoice list. */
    public EditorRequest getReceiptEditor() {
        return receiptEditor;
    }

    public void setReceiptEditor(EditorRequest value) {
        receiptEditor = value;
    }

    /**
     * Zero until setCurrentOperator runs.
     */
    private volatile int currentOperator;

    /** The station options of the config file (customers, printouts, prices); one view of [Application]. */
    public StationConfig getCustomerOptions() {
        // Each call wraps the current config in a new StationConfig; the four getters below return
        // the same kind of view through this method.
        return new StationConfig(config);
    }

    public StationConfig getCardSettings() {
        return getCustomerOptions();
    }

    public StationConfig getPosOptions() {
        return getCustomerOptions();
    }

    public StationConfig getPrintSettings() {
        return getCustomerOptions();
    }

    public StationConfig getPosConfig() {
        return getCustomerOptions();
    }

    public static StationConfig getStationConfig() {
        // Static twin of getCustomerOptions, usable without the instance.
        return new StationConfig(config);
    }

    public static StationConfig getModuleRegistry() {
        return getStationConfig();
    }

    /** [Application] CustomerAccounts: the customer account features (mother accounts) are on. */
    public StationConfig.Feature getFeatures() {
        // The flag is read when the Feature is built, so a Feature already returned keeps its
        // value after config changes.
        return new StationConfig.Feature(config != null && config.getBoolean("Application", "CustomerAccounts", false));
    }

    /** Id of the operator logged in at this station (the change-log context of customer writes). */
    public int getCurrentOperator() {
        return currentOperator;
    }

    public void setCurrentOperator(int value) {
        currentOperator = value;
    }

    /** [Application] AppMode of the config file; null when missing or of another product. */
    public static AppMode getAppMode() {
        // Example: an AppMode value of minimarket matches MiniMarket because case is ignored. A
        // missing key or missing config leaves mode null, which equalsIgnoreCase never matches, so
        // the loop finishes and null is returned.
        String mode = config == null ? null : config.getValue("Application", "AppMode", null);
        for (AppMode m : AppMode.values()) {
            if (m.name().equalsIgnoreCase(mode)) {
                return m;
            }
        }
        return null;
    }

    /** The products whose prices documents are built with (the product source). */
    public static ProductSource getPriceSource() {
        // A static method reading the instance field of INSTANCE; getPriceSource and
        // getStockSource always return the same source, the one last given to setProductSource.
        return INSTANCE.productSource;
    }

    /** The products whose stock documents are built with (the product source). */
    public static ProductSource getStockSource() {
        return INSTANCE.productSource;
    }

    private volatile boolean deviceOffline;

    /** The station the document store of the back office serves (MarketPremiumDbController.createStore). */
    public StationConfig getStoreContext() {
        return getStationConfig();
    }

    /** The lot (batch) module switch of the station ([Application] LotModule). */
    public StationConfig.Feature getLotSettings() {
        // Delegates to getLotModule on a fresh StationConfig view of config.
        return getStationConfig().getLotModule();
    }

    /** The fiscal device of the station: whether it works offline (documents are then kept for later). */
    public Device getDevice() {
        // The returned Device keeps the offline flag as it was at this call; a later
        // setDeviceOffline does not change it.
        return new Device(deviceOffline);
    }

    public void setDeviceOffline(boolean value) {
        deviceOffline = value;
    }

    /**
     * Immutable; its constructor is package-private, so only code in this package can create one.
     */
    public static final class Device {
        private final boolean offline;

        Device(boolean offline) {
            this.offline = offline;
        }

        public boolean isOffline() {
            return offline;
        }
    }
}
