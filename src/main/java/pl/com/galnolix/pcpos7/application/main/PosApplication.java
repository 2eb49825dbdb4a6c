/*
 * Starts and runs a back-office POS program from a single configuration file. start loads the
 * configuration, creates any empty databases from a shipped schema, opens the database controller
 * of the configured kind, starts its sync threads and the data services, runs a first
 * synchronization, and publishes printers, VAT rates and sources through AppSettings and
 * AppContext2. The static instance field and getContext expose the running application, and the
 * nested Documents and Lists classes feed the list windows from the controller and the station
 * database. showWindow builds a menu of windows, and closing it runs close, which stops the
 * executor, the shift monitor, the market database and the controller.
 */
package pl.com.galnolix.pcpos7.application.main;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import pl.com.galnolix.keyboard.KeyBinding;
import pl.com.galnolix.keyboard.Keyboard;
import pl.com.galnolix.paramconfig.ConfigParams;
import pl.com.galnolix.paramconfig.TCfMain;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72.PcmDbControllerFactory;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PosAdminSources;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PosPremiumControllerFactory;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PremiumRegistry;
import pl.com.galnolix.pos72db.CashRegisterDao;
import pl.com.galnolix.pos72db.StockDbLib;
import unnamed.AppContext;
import unnamed.ButtonFactory;
import unnamed.CashDeskService;
import unnamed.CashierProfile;
import unnamed.ColumnSettings;
import unnamed.Currency;
import unnamed.DataRecord;
import unnamed.DataRecordCursorHolder;
import unnamed.DataService;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DialogPanel;
import unnamed.DocumentRepository;
import unnamed.DocumentWindow;
import unnamed.DocumentWindowFactory;
import unnamed.EditorRequest;
import unnamed.PeriodFilter;
import unnamed.PeriodFilterPanel;
import unnamed.PeriodKind;
import unnamed.PeriodParam;
import unnamed.ProductCache;
import unnamed.ProductManager;
import unnamed.ProductRef2;
import unnamed.ReceiptContext;
import unnamed.RecordCursor;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.RuleService;
import unnamed.SettingsStore;
import unnamed.ShiftData;
import unnamed.ShiftService;
import unnamed.Station;
import unnamed.StationListException;
import unnamed.StationType;
import unnamed.Stations;
import unnamed.CacheMode;
import unnamed.Callback;
import unnamed.CashierOperatorService;
import unnamed.Config;
import unnamed.ConfigLoader;
import unnamed.DataAccess2;
import unnamed.DateUtils;
import unnamed.DatePeriodHolder;
import unnamed.DbConnection;
import unnamed.MiniMarketDatabase;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.LotDataService;
import unnamed.NotFoundException;
import unnamed.ReceiptDbProxy;
import unnamed.SchemaLoader;
import unnamed.CompanyService;
import unnamed.ShiftTotalsSource;
import unnamed.StorageException;
import unnamed.UnitList;
import unnamed.UnitOfMeasureRepository;
import unnamed.AppContext2;
import unnamed.CustomerRepository;
import unnamed.StandInFiscalPrinter;
import unnamed.StandInPrinter;
import unnamed.VatRateList;
import unnamed.VatRateRepository;

/**
 * The running POS application, set up by the program's start.
 */
public class PosApplication {

    /** The running application; null until the program's start sets it. */
    public static PosApplication instance;

    /**
     * Changed only through setAdministrationMode; volatile, so a change made on one thread is seen
     * by all the others without locking.
     */
    private static volatile boolean administrationMode;

    /**
     * start passes a lambda that calls refresh through instance, so running it works only after
     * instance has been assigned.
     */
    private final Runnable refreshAction;

    /** refreshAction reloads what the application shows from the database. */
    public PosApplication(Runnable refreshAction) {
        this.refreshAction = refreshAction;
    }

    private final Session session = new Session();

    /** The signed-in session (the open shift). */
    public Session getSession() {
        return session;
    }

    public static boolean isAdministrationMode() {
        return administrationMode;
    }

    public static void setAdministrationMode(boolean value) {
        administrationMode = value;
    }

    /** Reloads what the application shows after a synchronization has changed the data. */
    public void refreshAfterSynchronization() {
        refreshAction.run();
    }

    /**
     * Starts as Pos; volatile, so readers on other threads see the value of the latest setMode.
     */
    private static volatile ApplicationMode mode = ApplicationMode.Pos;
    /**
     * A single Settings object, created with the class and returned to every caller of
     * getSettings.
     */
    private static final Settings settings = new Settings();

    public static ApplicationMode getMode() {
        return mode;
    }

    public static void setMode(ApplicationMode value) {
        mode = value;
    }

    /** The station options of the config file (the POS number). */
    public static StationConfig getPosConfig() {
        return AppSettings.getStationConfig();
    }

    /** The application's options as the POS database controller reads them (the station options). */
    public static StationConfig getAppConfig() {
        // Returns the same station options object as getPosConfig, from AppSettings.
        return getPosConfig();
    }

    public static Settings getSettings() {
        return settings;
    }

    private DataAccess2 context;
    /**
     * One background thread shared by the receipt, operator, VAT and unit services, so their loads
     * run one at a time in submission order; close stops it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ReceiptDbProxy receipts;
    private CashierOperatorService operators;
    private LotDataService lots;
    private ProductManager products;
    private RuleService rules;
    private DataService desk;
    /**
     * Package-private, and set only when startShiftMonitor succeeds on the pospremium kind; close
     * checks it for null before stopping the monitor threads.
     */
    CashierShiftsState shifts;
    private VatRateRepository vatRates;
    private UnitOfMeasureRepository units;
    PrivilegeController privileges;
    private TCfMain configTool;
    /**
     * Opened at the end of start, on [Database] for pcm72 and on [LocalDatabase] otherwise, and
     * kept open until close.
     */
    private Connection configDb;
    /**
     * Non-null only on the POS kinds; Lists.query tests it for null to choose between the
     * configuration tool's POS list and the cash-register rows.
     */
    private DbConnection stationDb;
    /**
     * Set only by openMarket on the minimarket kind; close shuts it down when it is non-null.
     */
    private MiniMarketDatabase market;
    private JFrame window;
    private final Lists lists = new Lists();
    /**
     * The document period chosen in the period window. It starts as today, and Documents reads it
     * again on every search.
     */
    private final PeriodFilter period = new PeriodFilter("PosAdminDocumentList", DateUtils.createPeriod(0, PeriodKind.TODAY));

    /** The database controller of the running program (the DataAccess2 of its configured kind). */
    public static DataAccess2 getContext() {
        // Checks instance for null, so a caller that runs before start has assigned instance gets
        // null instead of an exception.
        return instance == null ? null : instance.context;
    }

    /** args[0]: the configuration file. */
    public static void main(String[] args) throws Exception {
        // args must hold at least one element. start runs on the calling thread, and only the
        // window goes to the Swing event thread; on a headless machine the window is skipped, but
        // the services keep running.
        PosApplication app = start(args[0]);
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(app::showWindow);
        }
    }

    /**
     * Starts the program on its configuration file: creates an empty database from the shipped
     * schema, starts the database controller of [Application] DatabaseKind and the services over it.
     */
    public static PosApplication start(String configPath) throws Exception {
        Logger log = AppContext.getLogger();
        Config config = ConfigLoader.load(configPath, "LocalResources", "UserConfigPath");
        AppSettings.setConfig(config);
        AppSettings.setSettings(config);
        log.log(Level.INFO, "Konfiguracja: " + configPath);
        // Defaults to pcm72 when the key is missing; openController rejects any value other than
        // pcm72, pospremium or minimarket.
        String kind = config.getValue("Application", "DatabaseKind", "pcm72");
        // minimarket: the POS database with the MiniMarket back office over it
        boolean market = kind.equals("minimarket");
        // From here on minimarket is treated as pospremium: DatabaseKind=minimarket gives market
        // true and kind pospremium, so the schema, controller and station choices below all follow
        // the pospremium path.
        kind = market ? "pospremium" : kind;
        // Both databases are checked before the controller opens, so the controller finds the
        // schema tables in place; a section with an empty ConnectString is skipped.
        createIfEmpty(config, "Database", kind, log);
        createIfEmpty(config, "LocalDatabase", kind, log);
        IdentifierFactory ids = IdentifierFactories.create();
        // Must run before openController, because the POS-database DAOs read this identifier
        // factory and logger statically.
        handOnIds(ids, log);
        // instance is assigned before the controller and services exist, so the refresh lambda and
        // getContext work through it; until the next line sets context, getContext returns null.
        PosApplication app = new PosApplication(() -> instance.refresh());
        instance = app;
        app.context = openController(config, kind, ids, log);
        // the threads are made before the services add their listeners (with local synchronisation the
        // POS controller queues each listener's data on its sync task); the first synchronization
        // below refreshes the services
        app.context.startSyncThreads(CacheMode.NONE, null);
        app.startServices(log);
        log.log(Level.INFO, "Kontroler bazy " + kind + " uruchomiony");
        app.context.runFirstSynchronization(new Callback("Pierwsza synchronizacja"));
        log.log(Level.INFO, "Pierwsza synchronizacja zakończona, wątki synchronizacji uruchomione");
        // what the editors and prints find in AppContext2: the session, the customers, the printers over the stand-ins, the VAT rates
        AppContext2.setSession(app.session);
        AppContext2.setCustomers(new CustomerRepository(app.context));
        StandInPrinter printer = StandInPrinter.fromSettings();
        AppContext2.setPrinters(printer.printers(true), printer.printers(false), printer.printers(false));
        // invoices and refund invoices: the dot-matrix printer when [Printers] VATInvoice names it, as the invoice editor chooses
        AppContext2.setDocumentPrinterFactory(config.getValue("Printers", "VATInvoice", "DocumentPrinter1").equalsIgnoreCase("MatrixPrinter")
                ? AppContext2.getTextPrinters() : AppContext2.getGraphicPrinters());
        AppSettings.setFiscalPrinter(StandInFiscalPrinter.fromSettings());
        // vatRates exists only after startServices, so publishing the tax rates has to follow it.
        app.vatRates.publishTaxRates();
        if (kind.equals("pospremium")) {
            PosAdminSources.register();
            // The shift monitor starts only on the pospremium kind, which includes minimarket; on
            // pcm72, shifts and desk stay null.
            app.startShiftMonitor(log);
        }
        if (market) {
            app.openMarket(config, ids, log);
        }
        // the configuration tool over the POS parameters of the pcm72 database; rights from [AccessRights]
        if (kind.equals("pcm72")) {
            app.configDb = open(config, "Database");
            // Each access right is looked up by name under [AccessRights] and is refused when the
            // key is missing.
            app.configTool = TCfMain.create(DbConnectionFactory.create(app.configDb, 10, "Konfiguracja", 1, ids), log,
                    right -> config.getBoolean("AccessRights", right, false), config.getValue("Application", "PosName", ""));
        } else {
            // the POS kinds: the stations are the POS rows of the POS database
            app.configDb = open(config, "LocalDatabase");
            // Setting stationDb here makes Lists.query read the cash-register rows of the POS
            // database instead of the configuration tool's list.
            app.stationDb = DbConnectionFactory.create(app.configDb, 10, "Stanowiska", 1, ids);
        }
        return app;
    }

    // The controller of the configured kind: pcm72 (MainDbController) or pospremium (the POS
    // database, this POS registered in it under [Application] PosName and PosNumber).
    private static DataAccess2 openController(Config config, String kind, IdentifierFactory ids, Logger log) throws Exception {
        String pos = config.getValue("Application", "PosName", "");
        if (kind.equals("pcm72")) {
            return PcmDbControllerFactory.create(config, log, pos, ids, DateUtils.now(),
                    config.getBoolean("Application", "LocalOnly", false), false, false, 0);
        }
        if (kind.equals("pospremium")) {
            DataAccess2 db = PosPremiumControllerFactory.create(config, false, pos, new Callback("Połączenie z bazą POS"));
            // PosName is passed as both name arguments, and PosNumber defaults to 1.
            db.selectPos(pos, pos, config.getInt("Application", "PosNumber", 1));
            return db;
        }
        // Any other kind ends here, so an unknown DatabaseKind stops the start with this message.
        throw new StorageException("Nieobsługiwany rodzaj bazy danych: " + kind);
    }

    // The MiniMarket back office over [Database]; its document series reads the POS controller (getContext()).
    private void openMarket(Config config, IdentifierFactory ids, Logger log) throws Exception {
        // MaxCursors defaults to 10; the pool gets a fresh JDBC connection from open on [Database]
        // whenever it needs one.
        DbConnection pool = DbConnection.create(ids, config.getInt("Database", "MaxCursors", 10), false, "MiniMarket", 0);
        pool.setConnectionProvider(() -> open(config, "Database"));
        pool.connect();
        // no secondary database; the auxiliary one (document status, reconciliation, the shift fix) is the same
        MiniMarketDatabase.setProviders(pool, null, pool);
        market = MiniMarketDatabase.create(config, log, CacheMode.ALL, false, false, config.getValue("Application", "PosName", ""),
                DateUtils.now(), new DatePeriodHolder());
        market.initialize();
        log.log(Level.INFO, "Baza MiniMarket uruchomiona");
    }

    // A database without tables gets the shipped schema of its kind.
    private static void createIfEmpty(Config config, String section, String kind, Logger log) throws Exception {
        String url = config.getValue(section, "ConnectString", "");
        // An empty URL means the section is not configured, for example no [LocalDatabase], so
        // nothing is created.
        if (url.isEmpty()) {
            return;
        }
        // The connection serves only the check and the load, and try-with-resources closes it even
        // when loading fails.
        try (Connection con = open(config, section)) {
            if (SchemaLoader.isEmpty(con)) {
                // Every kind except pcm72 gets pos72.sql, and start has already turned minimarket
                // into pospremium.
                String schema = kind.equals("pcm72") ? "pcm72.sql" : "pos72.sql";
                SchemaLoader.load(con, schema);
                log.log(Level.INFO, "Baza " + section + " utworzona ze schematu " + schema);
            }
        }
    }

    private static Connection open(Config config, String section) throws Exception {
        // Loads the driver class named by Drivers so that DriverManager can find the driver for
        // the URL.
        Class.forName(config.getValue(section, "Drivers"));
        // ConnectString is read without a default here; UserName and SerialNo default to empty
        // strings and go in as the user and password arguments.
        return DriverManager.getConnection(config.getValue(section, "ConnectString"), config.getValue(section, "UserName", ""),
                config.getValue(section, "SerialNo", ""));
    }

    // The identifier factory and logger that the POS-database DAOs read statically.
    private static void handOnIds(IdentifierFactory ids, Logger log) {
        PremiumRegistry.setDialect(ids);
        PremiumRegistry.setConnection(log);
        StockDbLib.setLogger(log);
    }

    // The services over the controller; their data loads through the controller's listeners.
    private void startServices(Logger log) {
        // Every service gets the same executor, so their background loads wait behind one another.
        receipts = new ReceiptDbProxy(context, executor);
        AppContext currencies = new AppContext();
        // The currency lookup rewraps a DatabaseException from the controller as
        // IllegalStateException, keeping its message and cause.
        currencies.setCurrencyService(id -> {
            try {
                return Currency.fromRecord(context.getCurrencyByRet(id));
            } catch (DatabaseException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
        operators = new CashierOperatorService(context, currencies, executor);
        lots = new LotDataService(context);
        vatRates = new VatRateRepository(context, executor, new VatRateList());
        units = new UnitOfMeasureRepository(context, executor, new UnitList());
        // The operator and product services are registered in AppSettings as soon as they are
        // built, so code reading AppSettings finds them.
        AppSettings.getInstance().setOperators(operators);
        products = new ProductManager(context, CacheMode.NONE, executor, new ProductCache(), CacheMode.NONE);
        AppSettings.getInstance().setProductSource(products);
        // the promotion rules are in the POS database, whose controller counts them (RuleCounter)
        if (AppSettings.getInstance().getRuleCounter() != null) {
            rules = new RuleService(context, executor);
            rules.loadConfig(AppSettings.getConfig());
        }
        AppSettings.getInstance().setStations(lists);
        AppSettings.getInstance().setReceiptEditor(new EditorRequest());
        AppSettings.setDataSource(new Documents());
        AppSettings.getInstance().setReportSource(new unnamed.CashierReportSource(() -> open(AppSettings.getConfig(), "Database")));
        // the level each operation needs, as [Privileges] keeps it (PrivilegeController writes the defaults)
        AppSettings.setPrivileges(action -> PrivilegeController.privilegeForLevel(AppSettings.getConfig().getInt("Privileges", action.getKey(), 0)));
        // The second argument throws NotFoundException with the no-operator message every time it
        // is called.
        privileges = new PrivilegeController(operators, () -> {
            throw new NotFoundException("Brak zalogowanego operatora");
        });
        // Loads receipts, operators, VAT rates and units once, before the first synchronization
        // runs.
        refresh();
        log.log(Level.INFO, "Usługi uruchomione: paragony, kasjerzy, towary, partie, stawki VAT, jednostki, uprawnienia");
    }

    // The cashier-shift monitor over the cash-desk service of the POS database ([Database]).
    private void startShiftMonitor(Logger log) {
        try {
            // On a StorageException the monitor is skipped and the rest of the program still runs,
            // with desk and shifts left null.
            desk = CashDeskService.createService("Database");
        } catch (StorageException e) {
            log.log(Level.WARNING, "Monitor zmian kasjerów nie uruchomiony: " + e.getMessage());
            return;
        }
        // Adapts the controller and the cash-desk service to the ShiftService the monitor reads:
        // the shift list comes from the controller, and cashiers, shift status and shift totals
        // come from desk.
        shifts = new CashierShiftsState(new ShiftService() {
            public RecordList getOperatorShifts() throws StorageException {
                try {
                    return context.getOperatorShifts();
                } catch (DatabaseException e) {
                    // A DatabaseException is rewrapped as StorageException, the checked type this
                    // method declares.
                    throw new StorageException(e.getMessage(), e);
                }
            }

            public Operator getOperator(ProductRef2 operatorId) throws StorageException {
                // The cashier is fetched right away, and the returned Operator calls its getName
                // each time it is asked for a name.
                return desk.getCashier(operatorId)::getName;
            }

            public CashierProfile getShiftStatus(ProductRef2 shiftId) {
                return desk.getShiftStatus(shiftId);
            }

            public ShiftData getShiftData(ProductRef2 shiftId, DatePeriod period) throws StorageException {
                return desk.getCashierShiftData(shiftId, period);
            }
        }, unnamed.Settings.getInstance(), log);
        // Only the notifier is started here, while close shuts down both the updater and the
        // notifier.
        shifts.notifier.start();
        log.log(Level.INFO, "Monitor zmian kasjerów uruchomiony");
    }

    /**
     * Reloads only receipts, operators, VAT rates and units, not products, lots or rules. It runs
     * from startServices and through refreshAction after a synchronization.
     */
    private void refresh() {
        receipts.reload();
        operators.refresh();
        vatRates.reload();
        units.reload();
    }

    /** The main window: a menu of the program's windows; closing it ends the program. */
    public void showWindow() {
        window = new JFrame("Kasa");
        JMenuBar bar = new JMenuBar();
        JMenu menu = new JMenu("Okna");
        Config config = AppSettings.getConfig();
        Logger log = AppContext.getLogger();
        // One button factory shared by every window opened from this menu.
        ButtonFactory buttons = new ButtonFactory(null);
        item(menu, "Konfiguracja", () -> {
            // configTool exists only on the pcm72 kind, so on the POS kinds this item shows an
            // error instead.
            if (configTool == null) {
                AppSettings.showError("Konfiguracja", "Narzędzie konfiguracji pracuje na bazie pcm72");
            } else {
                configTool.createWindow().setVisible(true);
            }
        });
        item(menu, "Paragony", () -> show("Paragony", DocumentWindowFactory.createReceiptListWindow(buttons, lists, config, log)));
        item(menu, "Dokumenty fiskalne", () -> show("Dokumenty fiskalne", DocumentWindowFactory.createFiscalDocWindow(buttons, lists, config, log)));
        item(menu, "Nowe dokumenty", () -> show("Nowe dokumenty", DocumentWindowFactory.getOrCreatePackDocsWindow(true, buttons, lists, config, log)));
        item(menu, "Faktura do paragonów", () -> show("Faktura do paragonów",
                DocumentWindowFactory.createMultiReceiptInvoiceWindow(buttons, config, log, null, null, "")));
        item(menu, "Okres dokumentów", () -> show(new PeriodFilterPanel("Okres dokumentów", null, new KeyBinding(KeyEvent.VK_ESCAPE, 0),
                new KeyBinding(KeyEvent.VK_ENTER, 0), buttons, new Keyboard(), period, new SettingsStore(unnamed.Settings.getInstance()))));
        bar.add(menu);
        window.setJMenuBar(bar);
        window.setSize(640, 400);
        // the list windows' loaders keep their own threads: the program ends with its window
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // When the window closes, this listener runs close first, and then EXIT_ON_CLOSE ends the
        // JVM, so the controller and threads are shut down before exit.
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        window.setVisible(true);
        AppContext.getLogger().log(Level.INFO, "Okno główne otwarte");
    }

    private static void item(JMenu menu, String title, Runnable open) {
        JMenuItem item = new JMenuItem(title);
        // A RuntimeException from opening a window is logged and shown as an error dialog instead
        // of leaving the event thread; String.valueOf turns a null message into the text "null".
        item.addActionListener(e -> {
            try {
                open.run();
            } catch (RuntimeException ex) {
                AppContext.getLogger().log(Level.WARNING, title, ex);
                AppSettings.showError(title, String.valueOf(ex.getMessage()));
            }
        });
        menu.add(item);
    }

    private void show(String title, DocumentWindow list) {
        // When the factory returns null, no window is opened.
        if (list != null) {
            JFrame frame = new JFrame(title);
            frame.add(list);
            frame.setSize(800, 500);
            frame.setVisible(true);
        }
    }

    // A dialog panel (e.g. the period filter) in its own window.
    private void show(DialogPanel panel) {
        // The dialog is owned by the main window and is modal when the panel asks for it; for a
        // modal panel, setVisible blocks until the dialog closes.
        JDialog frame = new JDialog(window, panel.isModal());
        // The panel builds its contents into the dialog through this adapter, so the panel's close
        // disposes the dialog.
        panel.buildPanel(new unnamed.Dialog() {
            public Container getContentPane() {
                return frame.getContentPane();
            }

            public void setTitle(String title) {
                frame.setTitle(title);
            }

            public void close() {
                frame.dispose();
            }
        });
        // Actions are bound and the dialog is packed after the panel has built its contents, and
        // onShow runs before the dialog becomes visible.
        panel.bindActions();
        frame.pack();
        panel.onShow(true);
        frame.setVisible(true);
    }

    // The receipts of the chosen period, from the controller; the list windows read them through AppSettings.
    private final class Documents implements DocumentRepository {
        public RecordList findDocuments(EditorRequest request, Map<String, String> filters, int limit) {
            // ALL starts at millisecond 0 and BEGIN_AND_END ends at its end date; other kinds end
            // now. TODAY and DAYS_BACK start at midnight of now minus the days, so DAYS_BACK with
            // 3 starts three days ago at 00:00.
            PeriodParam p = period.getCurrentPeriod();
            DatePeriod from = p.getKind() == PeriodKind.ALL ? DateUtils.fromMillis(0) : p.getBeginDate();
            DatePeriod to = p.getKind() == PeriodKind.BEGIN_AND_END ? p.getEndDate() : DateUtils.now();
            if (p.getKind() == PeriodKind.TODAY || p.getKind() == PeriodKind.DAYS_BACK) {
                from = DateUtils.now();
                from.subtractDays(p.getKind() == PeriodKind.TODAY ? 0 : p.getDays());
                from.setMinuteOfDay(0);
            }
            List<DataRecord> rows = new ArrayList<>();
            try {
                RecordCursor found = context.readNonCancelReceipts(from, to, null, null, null, null);
                // Stops after limit rows even when the cursor has more: a limit of 100 reads at
                // most 100 receipts, and a limit of 0 or less reads none.
                while (rows.size() < limit && found.next()) {
                    rows.add(found.getRecord());
                }
                found.close();
            } catch (Exception e) {
                // Any failure, checked or unchecked, reaches the list window as
                // IllegalStateException with the original exception as its cause.
                throw new IllegalStateException(e.getMessage(), e);
            }
            return RecordUtils.toList(rows);
        }

        public DataRecord getRecord(ProductRef2 ref) {
            return findRecord(ref, null);
        }

        public DataRecord findRecord(ProductRef2 ref, DataRecord options) {
            try {
                return context.readReceiptById(ref);
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        /**
         * Always throws: this repository serves only receipt lists and single receipts.
         */
        public ProductRef2[] getRefs(ProductRef2 ref, boolean activeOnly, int kind) {
            throw new UnsupportedOperationException("Powiązania dokumentów są w bazie POS, nie w bazie pcm72");
        }

        public ColumnSettings getColumnSettings() {
            throw new UnsupportedOperationException("Ustawienia kolumn są w bazie POS, nie w bazie pcm72");
        }
    }

    // What the list windows get: the POS list of the configuration tool (the POS rows of the POS
    // database on the POS kinds) as the stations, the list requests; the receipt operations belong to the POS sale, which this program does not run.
    private static final class Lists implements ReceiptContext, Stations {
        /**
         * Each request is created once and returned on every call, so all windows share the same
         * three request objects.
         */
        private final EditorRequest docs = new EditorRequest();
        private final EditorRequest fiscal = new EditorRequest();
        private final EditorRequest cashiers = new EditorRequest();

        public Stations getStations() {
            return this;
        }

        public EditorRequest getDocRequest() {
            return docs;
        }

        public EditorRequest getFiscalRequest() {
            return fiscal;
        }

        public EditorRequest getCashierRequest() {
            return cashiers;
        }

        /**
         * The three receipt operations only show an error dialog and change no data.
         */
        public void createInvoice(ProductRef2 receipt, ProductRef2 buyer) {
            AppSettings.showError("Faktura", "Faktury do paragonów wystawia sprzedaż POS");
        }

        public void refund(ProductRef2 receipt) {
            AppSettings.showError("Zwrot", "Zwroty do paragonów przyjmuje sprzedaż POS");
        }

        public void reprint(ProductRef2 receipt) {
            AppSettings.showError("Kopia", "Kopie paragonów drukuje sprzedaż POS");
        }

        public Station[] list(boolean all) throws StationListException {
            RecordList pos = query();
            Station[] stations = new Station[pos.size()];
            for (int i = 0; i < stations.length; i++) {
                DataRecord r = (DataRecord) pos.get(i);
                // Each POS row becomes a Station built from its PrinterId, Name, Number and Type
                // columns.
                stations[i] = new Station(r.getRef("PrinterId"), r.getString("Name"), r.getInt("Number"), StationType.of(r.getInt("Type")));
            }
            return stations;
        }

        public DataRecordCursorHolder query(boolean all) throws StationListException {
            return new DataRecordCursorHolder(query());
        }

        private RecordList query() throws StationListException {
            List<DataRecord> rows = new ArrayList<>();
            try {
                // Reads through instance, so start must have finished first. Without stationDb
                // (pcm72) it reads the configuration tool's POS list; otherwise it reads the
                // cash-register rows of the POS database.
                RecordCursor pos = instance.stationDb == null ? ConfigParams.getConfigManager().readPosList(false, null)
                        : CashRegisterDao.readAll(instance.stationDb.openSession(), instance.stationDb.getIdMapper(), true);
                while (pos.next()) {
                    rows.add(pos.getRecord());
                }
                pos.close();
            } catch (Exception e) {
                // Any failure becomes a StationListException carrying the failure's message.
                throw new StationListException(e.getMessage());
            }
            return RecordUtils.toList(rows);
        }
    }

    /** Closes the controller and stops the threads. */
    public void close() {
        // shutdownNow interrupts any service load still running and drops the queued ones.
        executor.shutdownNow();
        // shifts is non-null only after startShiftMonitor got its desk service, so desk is also
        // set inside this branch.
        if (shifts != null) {
            shifts.updater.shutdown();
            shifts.notifier.shutdown();
            desk.close();
        }
        if (market != null) {
            market.shutdown();
        }
        // The controller is closed only after the services and monitor that use it have been
        // stopped.
        context.close();
        // A failure while closing the configuration connection is only logged, so the final log
        // line still runs.
        try {
            if (configDb != null) {
                configDb.close();
            }
        } catch (Exception e) {
            AppContext.getLogger().log(Level.WARNING, "Zamykanie bazy konfiguracji", e);
        }
        AppContext.getLogger().log(Level.INFO, "Program zamknięty");
    }

    /**
     * Volatile, and null until setCompanyService is called.
     */
    private volatile CompanyService companyService;

    /** The central company (seller) data service; null when not set up. */
    public CompanyService getCompanyService() {
        return companyService;
    }

    public void setCompanyService(CompanyService service) {
        companyService = service;
    }

    /** Station settings read at logout: where shift totals come from and whether this is the sysadmin station. */
    public static class Settings {
        /**
         * Default to Database and false; volatile, so values written at one thread's logout are
         * seen by the others.
         */
        private volatile ShiftTotalsSource shiftTotalsSource = ShiftTotalsSource.Database;
        private volatile boolean posSysadmin;

        public ShiftTotalsSource getShiftTotalsSource() {
            return shiftTotalsSource;
        }

        public void setShiftTotalsSource(ShiftTotalsSource value) {
            shiftTotalsSource = value;
        }

        public boolean isPosSysadmin() {
            return posSysadmin;
        }

        public void setPosSysadmin(boolean value) {
            posSysadmin = value;
        }
    }
}
