package pl.com.galnolix.pcpos7.application.main;

import java.awt.GraphicsEnvironment;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import unnamed.AppContext;
import unnamed.Config;
import unnamed.CashierCollection;
import unnamed.CashierService;
import unnamed.DocumentRepository;
import unnamed.EditorRequest;
import unnamed.Privileges;
import unnamed.ProductSource;
import unnamed.ProductRef2;
import unnamed.Stations;
import unnamed.Logger;

/**
 * Application-wide settings of the running program: its configuration files, mode flags and the
 * edit locks of the back-office views, handed in by the program's start. Also shows message boxes.
 */
public class AppSettings {

    private static final AppSettings INSTANCE = new AppSettings();

    private static volatile Config config;
    private static volatile Config settings;
    private static volatile boolean secondaryDbMode;
    private static volatile boolean stockModuleEnabled;
    private static volatile boolean overwriteAll;
    private static volatile boolean fleetEnabled;
    private static volatile DocumentRepository dataSource;
    private static volatile Privileges privileges;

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
        if (GraphicsEnvironment.isHeadless()) {
            getLogger().log(type == JOptionPane.ERROR_MESSAGE ? Level.WARNING : Level.INFO, title + ": " + message);
        } else {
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

    /** The product lookup of the running program (stock checks before a sale). */
    public ProductSource getProductSource() {
        return productSource;
    }

    public void setProductSource(ProductSource value) {
        productSource = value;
    }

    /** The request of the multi-receipt invoice list. */
    public EditorRequest getReceiptEditor() {
        return receiptEditor;
    }

    public void setReceiptEditor(EditorRequest value) {
        receiptEditor = value;
    }
}
