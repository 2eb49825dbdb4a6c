package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import unnamed.AccessLevel;
import unnamed.AmountFactory;
import unnamed.ConfigAccessException;
import unnamed.ConfigException;
import unnamed.ConfigException2;
import unnamed.DataAccess2;
import unnamed.DataType;
import unnamed.ConnectionEvent;
import unnamed.DataRequest;
import unnamed.ConnectionHolder;
import unnamed.DataListener2;
import unnamed.DataListener;
import unnamed.ConnectionListener;
import unnamed.CacheHolder;
import unnamed.DataHolder;
import unnamed.CashierProfile;
import unnamed.Callback;
import unnamed.Config;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;
import unnamed.Amount;
import unnamed.DatabaseException;
import unnamed.Logger;
import unnamed.DataAccessException;
import unnamed.RecordCursor;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSource;
import java.util.HashSet;
import java.util.Set;
import unnamed.ReadException;
import unnamed.ConfigException3;
import unnamed.ConnectionType;
import unnamed.DateUtils;
import unnamed.ConfigParam;
import unnamed.ControlledOperation;
import unnamed.RequestStatus;
import unnamed.WriteTarget;
import unnamed.CacheMode;
import unnamed.CashierLoginException;
import unnamed.InterruptedOperationException;
import unnamed.LoginHandler;
import unnamed.RecordList;
import unnamed.ShiftFilterParams;
import unnamed.SynchronizationException;
import java.util.HashMap;
import unnamed.DbException;
import unnamed.DefaultReceiptEditor;
import unnamed.FrozenReceiptEditor;
import unnamed.ProductQuery;
import unnamed.ReceiptChangeSet;
import unnamed.ReceiptEditor;
import unnamed.ReceiptSaveResult;
import java.util.List;
import pl.com.galnolix.pos72db.OperatorConfigKey;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import unnamed.AppSerializationInfo;
import unnamed.LotStock;
import unnamed.RecipeTemplateList;
import unnamed.FiscalReportLine;
import unnamed.ConsentRecord;
import unnamed.PersonType;
import unnamed.PaymentMethod;
import unnamed.DataList;
import unnamed.ValueType;
import unnamed.RecordAction;
import unnamed.ReceiptFilter;

/**
 * Routes every call to one of the controllers. The checks run in a fixed order: local-only mode
 * (busy2) first, then remote-only mode (closing), then whether the remote is available or
 * connected, and otherwise the local controller.
 */
public class MainDbController implements DataAccess2 {
    
    Callback cache2 = null;
    private boolean localMode = false;
    private ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    private PcmDbController remoteController;
    private PcmDbController localController;
    private PcmDbController backupController;
    private ConnectionHolder listener = null;
    private Boolean autoCommit = true;
    private Boolean autoConnect = true;
    //parametry komunikacji pomiędzy centralnym serwerem danych i lokalną bazą danych
    private Integer retryDelay = 50; //czas oczekiwania przed ponowieniem połączenia z centralnym serwerem
    /**
     * This is the total number of attempts, not the repeats after the first one. A value of 3
     * means one call plus two repeats.
     */
    private Integer retryCount = 3;  //ilość ponowień połączenia z centralnym serwerem
    /**
     * Used only by getRecord, writeVatRate and deleteVatRate. A value of 1 means a single attempt
     * with no pause.
     */
    private Integer localRetryCount = 1;  //ilość ponowień połączenia z centralnym serwerem
    private final String localWriteError = "Program pracuje na bazie lokalnej. Nie można zapisać zmian";
    private final String localDeleteError = "Program pracuje na bazie lokalnej. Nie można usunąć danych";
    private final String localUpdateError = "Błąd podczas aktualizacji danych lokalnych";
    private final String unsupportedCommand = "Nieobsługiwane polecenie";
    private static Logger logger = null;
    private static boolean initialized = false;
    private Thread syncThread = null;
    private Thread backupThread = null;
    private Thread monitorThread = null;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ArrayList<DataListener2> listeners2 = null;
    private ConnectionMonitor connectionMonitor = null;
    /**
     * The constructor always replaces this value with the Refresh setting, or with 15 if that
     * setting cannot be read.
     */
    private int refreshInterval = 10;
    private Boolean offline = false;
    private Boolean busy = false;
    private Boolean failed = false;
    private CacheHolder cache;
    private DataHolder dataHolder;
    private boolean enabled = true;
    private boolean active = true;
    private boolean closed = false;
    private boolean autoSync = true;
    private boolean enabled2 = true;
    private boolean dirty = false;
    /**
     * Set only by setWorkOnlyRemote and never cleared in this class. While it is true, calls go to
     * the remote controller with no local fallback.
     */
    private boolean closing = false;
    private Exception lastError = null;
    /**
     * Fixed at construction. When true, most calls are served by the local controller only, and
     * remote-only operations throw.
     */
    private boolean busy2 = false;
    private IdentifierFactory config = null;
    private int mode = 1;
    private long lastSyncTime = 0L;

    /**
     * Shift queries are served only by the remote controller. Local-only mode throws, and so does
     * a remote that is neither required nor available.
     */
    @Override
    public ProductRef2 shiftGetLatestForOperator(ProductRef2 operator) throws DatabaseException, ConfigException {

        if (this.isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:shiftGetLatestForOperator]Nieobsługiwane polecenie na bazie lokalnej");
        } else if (this.isWorkOnlyRemote()) {
            return remoteController.findOpenShift(operator);
        } else if (this.isRemoteAvailable()) {
            return remoteController.findOpenShift(operator);
        }

        throw new DatabaseException("[TMainDbController:shiftGetLatestForOperator]Nieobsługiwane polecenie na bazie lokalnej");
    }

    @Override
    public CashierProfile readCashierProfile(ProductRef2 operator) throws DatabaseException, ConfigException {

        if (this.isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:shiftGetStatusInfo]Nieobsługiwane polecenie na bazie lokalnej");
        } else if (this.isWorkOnlyRemote()) {
            return remoteController.getShiftStatus(operator);
        } else if (this.isRemoteAvailable()) {
            return remoteController.getShiftStatus(operator);
        }

        throw new DatabaseException("[TMainDbController:shiftGetStatusInfo]Nieobsługiwane polecenie na bazie lokalnej");
    }

    MainDbController(Config settings, PcmDbController remoteController,
            PcmDbController localController, PcmDbController backupController,
            Logger l, boolean dirty, boolean busy2,
            IdentifierFactory config, boolean useRemote, int mode) {

        this.config = config;
        this.mode = mode;
        this.dirty = dirty;
        this.remoteController = remoteController;
        this.localController = localController;
        this.backupController = backupController;
        MainDbController.logger = l;
        // busy2 must be set before the configuration reads below. getConfigValue routes through
        // isLocalOnly, so the order decides which controller supplies the values.
        this.busy2 = busy2;

        String section = "Database";
        try {

            String s = settings.getValue(section, "Refresh");
            refreshInterval = new Integer(s);

        } catch (ConfigException2 ex) {
            // A missing or non-numeric Refresh value falls back to 15, not to the field's initial
            // 10.
            refreshInterval = 15;
            this.getLogger().log(Level.INFO, "[TPcmDbController:<init>] Błąd odczytu parametru konfiguracyjnego <Refresh>", ex);
        } catch (NumberFormatException ex) {
            refreshInterval = 15;
            this.getLogger().log(Level.INFO, "[TPcmDbController:<init>] Błąd konwersji parametru konfiguracyjnego <Refresh>", ex);
        }

        try {

            String s = "";

            if (useRemote) {
                // This read goes through this object's own routing, so with busy2 set the value
                // comes from the local controller.
                s = getConfigValue((ProductRef2) null, "Application", "RemoteFiscalReport");
            } else {
                s = settings.getValue("Application", "RemoteFiscalReport");
            }

            // Only "Y", in any letter case, turns offline on. A null value throws inside the try
            // and, like any other failure, leaves offline false.
            if (s.compareToIgnoreCase("Y") == 0) {
                offline = true;
            } else {
                offline = false;
            }

        } catch (ConfigException2 ex) {
            offline = false;
        } catch (Exception ex) {
            offline = false;
        }

        try {

            String s = "";

            if (useRemote) {
                s = getConfigValue((ProductRef2) null, "Application", "RemotePeriodReport");
            } else {
                s = settings.getValue("Application", "RemotePeriodReport");
            }

            if (s.compareToIgnoreCase("Y") == 0) {
                failed = true;
            } else {
                failed = false;
            }

        } catch (ConfigException2 ex) {
            failed = false;
        } catch (Exception ex) {
            failed = false;
        }

        setRemoteWrite(false);

        // A dirty start passes enabled2 as false to the connection monitor.
        if (dirty) {
            enabled2 = false;
        }

        // The monitor receives refreshInterval, offline, failed, enabled2, config and mode as they
        // are at this point, so all of them must be settled first. The thread is created here but
        // not started.
        this.syncThread = new Thread(connectionMonitor = new ConnectionMonitor(this, refreshInterval,
                offline, failed, enabled2, config, mode), "Synchronizacja danych");

        // Priority 4 is one step below Thread.NORM_PRIORITY.
        syncThread.setPriority(4);

        listeners2 = new ArrayList<DataListener2>();

        String s = "";


        // If the remote read fails, the option defaults to "Y" and that default is written back. A
        // failure of the write-back is ignored.
        if (useRemote) {
            try {
                s = getConfigValue((ProductRef2) null, "Application", "ShiftCloseOnLocalAllowed");
            } catch (ConfigAccessException ex) {
                s = "Y";
                try {
                    this.setConfigValue((ProductRef2) null, "Application", "ShiftCloseOnLocalAllowed", "Y");
                } catch (ConfigAccessException ex1) {
                }
            }
        } else {
            s = settings.getValue("Application", "ShiftCloseOnLocalAllowed", "Y");
        }

        // Only "Y", in any letter case, leaves busy false. Any other value sets it.
        if (s.equalsIgnoreCase("Y")) {
            this.busy = false;
        } else {
            this.busy = true;
        }

    }

    /**
     * Switches to remote-only work for the rest of this object's life. closing is already true
     * when listeners run, so each listener is sent DbDisconnect.
     */
    public synchronized void setWorkOnlyRemote(Exception ex) {

        this.closing = true;
        this.lastError = ex;

        try {
            if (this.getConnectListeners() != null) {

                ConnectionListener[] listeners = this.getConnectListeners();

                for (int i = 0; i < listeners.length; i++) {
                    listeners[i].onConnectionEvent(closing ? ConnectionEvent.DbDisconnect : ConnectionEvent.DbConnnect,
                            lastError);
                }
            }

        } catch (Throwable t) {
            this.getLogger().log(Level.SEVERE, "[TMainDbController:setWorkOnlyRemoteController] Wystąpił błąd podczas ustawianie ConnectionListener.", t);
        }

        String err = "[TMainDbController:setWorkOnlyRemoteController] Praca tylko na bazie zdalnej.";

        if (ex != null) {
            this.getLogger().log(Level.SEVERE, err, ex);
        } else {
            this.getLogger().log(Level.SEVERE, err);
        }
    }

    public synchronized boolean isWorkOnlyRemote() {
        return closing;
    }

    public synchronized boolean isLocalOnly() {
        return busy2;
    }

    @Override
    public void close() {

        // Called before the threads are joined. Each join waits without a timeout.
        setWriting(true);

        try {
            if (monitorThread != null) {
                monitorThread.join();
            }

            if (syncThread != null) {
                syncThread.join();
            }

            if (backupThread != null) {
                backupThread.join();
            }

            executor.shutdownNow();

        } catch (InterruptedException ex) {
            logger.log(Level.INFO, "[TMainDbController:close]", ex);
        }

        // The remote controller is closed first, then the local and backup controllers.
        this.remoteController.close();

        if (this.isRemoteAvailable()) {
            this.localController.suppressPrint(false);
        }

        this.localController.close();
        this.backupController.close();
    }

    @Override
    public int readCounter(DataRequest prop, int i, DatePeriod dp) throws DatabaseException, ConfigException {

        if (this.isLocalOnly()) {
            int k = 0;

            while (k < retryCount) {
                k++;

                try {
                    return localController.countDocumentItems(prop, i, dp);
                } catch (DatabaseException ex) {

                    if (k == retryCount) {
                        throw ex;
                    } else {
                        try {
                            // The pause is k + retryDelay milliseconds. With the defaults that is
                            // 51 ms after the first failure and 52 ms after the second. The third
                            // failure is final and has no pause. An interrupt is swallowed and the
                            // next attempt starts at once.
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }
        } else if (this.isWorkOnlyRemote()) {

            int k = 0;

            while (k < retryCount) {

                k++;

                try {
                    return remoteController.countDocumentItems(prop, i, dp);
                } catch (DatabaseException ex) {

                    // Remote-only mode has no local fallback. The connection is marked lost only
                    // if it is no longer valid, and the error is always rethrown.
                    if (k == retryCount) {

                        if (!remoteController.isValid()) {
                            this.setRemoteConnection(false);
                        }

                        throw ex;

                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

        } else if (this.isRemoteAvailable()) {

            int k = 0;
            while (k < retryCount) {
                k++;

                try {
                    return remoteController.countDocumentItems(prop, i, dp);
                } catch (DatabaseException ex) {
                    // Fallback to the local controller happens only after the last attempt, and
                    // only when the remote connection is no longer valid. A failure on a
                    // still-valid connection goes to the caller.
                    if (k == retryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            this.setRemoteConnection(false);
                            return localController.countDocumentItems(prop, i, dp);
                        }
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

            return localController.countDocumentItems(prop, i, dp);

        } else {
            return localController.countDocumentItems(prop, i, dp);
        }

        // Reached only when retryCount is zero or less, because every pass of the loops above
        // either returns or throws.
        return localController.countDocumentItems(prop, i, dp);
    }

    @Override
    public String readStringWithRetry(DataRequest prop, DatePeriod dp, int i, int i1) throws DatabaseException, ConfigException {

        if (this.isLocalOnly()) {
            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    return localController.buildReceiptText(prop, dp, i, i1);
                } catch (DatabaseException ex) {

                    if (k == retryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }
        } else if (this.isWorkOnlyRemote()) {

            int k = 0;

            while (k < retryCount) {
                k++;

                try {
                    return remoteController.buildReceiptText(prop, dp, i, i1);
                } catch (DatabaseException ex) {
                    if (k == retryCount) {

                        if (!remoteController.isValid()) {
                            this.setRemoteConnection(false);
                        }

                        throw ex;
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

        } else if (this.isRemoteAvailable()) {
            int k = 0;
            while (k < retryCount) {
                k++;

                try {
                    return remoteController.buildReceiptText(prop, dp, i, i1);
                } catch (DatabaseException ex) {
                    if (k == retryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            this.setRemoteConnection(false);
                            return localController.buildReceiptText(prop, dp, i, i1);
                        }
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

            return localController.buildReceiptText(prop, dp, i, i1);

        } else {
            return localController.buildReceiptText(prop, dp, i, i1);
        }

        return localController.buildReceiptText(prop, dp, i, i1);
    }

    /**
     * Uses isRemoteAvailable. isOnline, isSynchronized, checkPermission, the config methods and
     * getCurrentOperator route with isRemote instead.
     */
    @Override
    public AccessLevel getAccessLevel() {

        if (this.isLocalOnly()) {
            return localController.getAccessMode();
        } else if (this.isWorkOnlyRemote()) {
            return remoteController.getAccessMode();
        } else if (this.isRemoteAvailable()) {
            return remoteController.getAccessMode();
        } else {
            return localController.getAccessMode();
        }
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isConnected() {
        if (this.isLocalOnly()) {
            return localController.isDirty();
        } else if (this.isWorkOnlyRemote()) {
            return remoteController.isDirty();
        } else if (this.isRemote()) {
            return remoteController.isDirty();
        } else {
            return localController.isDirty();
        }

    }

    @Override
    public boolean isStockEnabled() {
        if (this.isLocalOnly()) {
            return localController.isLocked();
        } else if (this.isWorkOnlyRemote()) {
            return remoteController.isLocked();
        } else if (this.isRemote()) {
            return remoteController.isLocked();
        } else {
            return localController.isLocked();
        }
    }

    @Override
    public boolean acceptsType(DataType dataType) {
        if (this.isLocalOnly()) {
            return localController.acceptsEvent(dataType);
        } else if (this.isWorkOnlyRemote()) {
            return remoteController.acceptsEvent(dataType);
        } else if (this.isRemote()) {
            return remoteController.acceptsEvent(dataType);
        } else {
            return localController.acceptsEvent(dataType);
        }
    }

    /**
     * Delegates to isMatch on whichever controller is selected and returns its result unchanged.
     */
    @Override
    public boolean setConfigValue(ProductRef2 prod, String sectionName, String optionName, String value) throws ConfigAccessException {

        if (this.isLocalOnly()) {
            return localController.isMatch(prod, sectionName, optionName, value);
        } else if (this.isWorkOnlyRemote()) {
            return remoteController.isMatch(prod, sectionName, optionName, value);
        } else if (this.isRemote()) {
            return remoteController.isMatch(prod, sectionName, optionName, value);
        } else {
            return localController.isMatch(prod, sectionName, optionName, value);
        }
    }

    @Override
    public String getConfigValue(ProductRef2 prod, String sectionName, String optionName) throws ConfigAccessException {

        if (this.isLocalOnly()) {
            return localController.convertText(prod, sectionName, optionName);
        } else if (this.isWorkOnlyRemote()) {
            return remoteController.convertText(prod, sectionName, optionName);
        } else if (this.isRemote()) {
            return remoteController.convertText(prod, sectionName, optionName);
        } else {
            return localController.convertText(prod, sectionName, optionName);
        }
    }

    @Override
    public ProductRef2 getCurrency() {

        if (this.isLocalOnly()) {
            return localController.getCurrentId();
        } else if (this.isWorkOnlyRemote()) {
            return remoteController.getCurrentId();
        } else if (this.isRemote()) {
            return remoteController.getCurrentId();
        } else {
            return localController.getCurrentId();
        }

    }

    /**
     * Duplicates are detected by identity, not by equals. A repeated listener is ignored and
     * queues no task. Each new listener queues a DataTypeNotifier for its data type on the
     * connection monitor.
     */
    @Override
    public void addListener(DataListener2 dataListener) {

        for (int i = 0; i < listeners2.size(); i++) {
            if (listeners2.get(i) == dataListener) {
                return;
            }
        }

        listeners2.add(dataListener);

        DataType dataType = dataListener.getType();
        connectionMonitor.addTask(new DataTypeNotifier(this, dataType));
    }

    @Override
    public void updateFiscalPrintInfo(ProductRef2 prod, DataRecord record) throws DatabaseException, ConfigException {
        if (this.isLocalOnly()) {
            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    localController.updateFiscalPrintInfo(prod, record);
                    return;
                } catch (DatabaseException ex) {
                    if (k == retryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

            return;
        } else if (this.isWorkOnlyRemote()) {

            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    this.remoteController.updateFiscalPrintInfo(prod, record);
                    // A successful remote save clears localMode. Only the fallback below sets it.
                    this.localMode = false;
                    return;
                } catch (DatabaseException ex) {

                    if (k == retryCount) {

                        if (!this.remoteController.isValid()) {
                            this.setRemoteConnection(false);
                        }

                        throw ex;

                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

            return;
        } else if (this.isRemoteAvailable()) {

            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    this.remoteController.updateFiscalPrintInfo(prod, record);
                    this.localMode = false;
                    return;
                } catch (DatabaseException ex) {
                    if (k == retryCount) {
                        if (this.remoteController.isValid()) {
                            throw ex;
                        } else {
                            //po utracie połączenia zapis trafia do bazy lokalnej
                            this.setRemoteConnection(false);
                            // The fallback writes the same print info on the local database.
                            // localMode then records that the last save went to the local
                            // database.
                            this.localController.updateFiscalPrintInfo(prod, record);
                            this.localMode = true;
                            return;
                        }
                    }
                } catch (ConfigException ex) {

                    if (k == retryCount) {
                        if (this.remoteController.isValid()) {
                            throw ex;
                        } else {
                            this.setRemoteConnection(false);
                            this.localController.updateFiscalPrintInfo(prod, record);
                            this.localMode = true;
                            return;
                        }
                    }
                }
                // Runs after a non-final failure of either kind. The final attempt always returns
                // or throws before reaching this point.
                try {
                    Thread.sleep(k + retryDelay);
                } catch (InterruptedException ex1) {
                }
            }

        } else {
            // With no remote connection the local save runs once, without retries.
            this.localController.updateFiscalPrintInfo(prod, record);
            this.localMode = false;
        }
    }

    @Override
    public int nextDocumentNumber() throws DatabaseException, ConfigException {

        if (this.isLocalOnly()) {
            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    return this.localController.readCount();
                } catch (DatabaseException ex) {
                    if (k == retryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

        } else if (this.isWorkOnlyRemote()) {

            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    return this.remoteController.readCount();
                } catch (DatabaseException ex) {
                    if (k == retryCount) {

                        if (!this.remoteController.isValid()) {
                            this.setRemoteConnection(false);
                        }

                        throw ex;

                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

        } else if (this.isRemoteAvailable()) {
            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    return this.remoteController.readCount();
                } catch (DatabaseException ex) {
                    if (k == retryCount) {

                        if (this.remoteController.isValid()) {
                            throw ex;
                        } else {
                            this.setRemoteConnection(false);
                            return this.localController.readCount();
                        }
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

            return this.localController.readCount();

        } else {
            return this.localController.readCount();
        }

        return this.localController.readCount();
    }

    @Override
    public Amount getAvailability(ProductRef2 product) throws DatabaseException, ConfigException {

        if (this.isLocalOnly()) {
            // Prices have no local source. Without the remote controller the result is
            // AmountFactory.DEFAULT.
            return AmountFactory.DEFAULT;
        } else if (this.isWorkOnlyRemote()) {

            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    return this.remoteController.getProductPrice(product);
                } catch (DatabaseException ex) {
                    if (k == retryCount) {
                        if (!this.remoteController.isValid()) {
                            this.setRemoteConnection(false);
                        }

                        throw ex;
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

        } else if (this.isRemoteAvailable()) {

            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    return this.remoteController.getProductPrice(product);
                } catch (DatabaseException ex) {
                    if (k == retryCount) {
                        if (this.remoteController.isValid()) {
                            throw ex;
                        } else {
                            this.setRemoteConnection(false);
                            // When the connection is lost on the last attempt, the caller gets
                            // AmountFactory.DEFAULT instead of an error.
                            return AmountFactory.DEFAULT;
                        }
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

            return AmountFactory.DEFAULT;

        } else {
            return AmountFactory.DEFAULT;
        }

        return AmountFactory.DEFAULT;
    }

    @Override
    public boolean checkAvailability(ProductRef2 prod, Amount amount, boolean sequental) throws DatabaseException, ConfigException {

        if (this.isLocalOnly()) {
            // Stock changes are never written locally. true is returned without any write.
            return true;
        } else if (this.isWorkOnlyRemote()) {

            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    return this.remoteController.changeStock(prod, amount, sequental);
                } catch (DatabaseException ex) {
                    if (k == retryCount) {

                        if (!this.remoteController.isValid()) {
                            this.setRemoteConnection(false);
                        }

                        throw ex;

                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

        } else if (this.isRemoteAvailable()) {

            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    return this.remoteController.changeStock(prod, amount, sequental);
                } catch (DatabaseException ex) {
                    if (k == retryCount) {
                        if (this.remoteController.isValid()) {
                            throw ex;
                        } else {
                            this.setRemoteConnection(false);
                            // When the connection is lost on the last attempt, the method reports
                            // success without writing anything.
                            return true;
                        }
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

            return true;
        } else {
            return true;
        }
        return true;
    }

    @Override
    public DataRecord getVatRate(ProductRef2 product) throws DatabaseException {

        // Local-only mode is not checked here. localRetryCount allows one attempt with no pause.
        if (this.isWorkOnlyRemote()) {

            int k = 0;

            while (k < localRetryCount) {
                k++;
                try {
                    return this.remoteController.loadVatRate(product);
                } catch (DatabaseException ex) {
                    if (k == localRetryCount) {

                        if (!this.remoteController.isValid()) {
                            this.setRemoteConnection(false);
                        }

                        throw ex;

                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

        } else if (this.isRemote()) {

            int k = 0;

            while (k < localRetryCount) {
                k++;
                try {
                    return this.remoteController.loadVatRate(product);
                } catch (DatabaseException ex) {
                    if (k == localRetryCount) {
                        if (this.remoteController.isValid()) {
                            throw ex;
                        } else {
                            this.setRemoteConnection(false);
                            // On a lost connection, the VAT rate is read from the local
                            // controller.
                            return this.localController.loadVatRate(product);
                        }
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

        } else {
            return this.localController.loadVatRate(product);
        }
        return this.localController.loadVatRate(product);
    }

    /**
     * VAT rates are written only to the remote database. In local-only mode, or with no remote
     * connection, the call always throws localWriteError.
     */
    @Override
    public DataRecord writeVatRate(DataRecord data) throws DatabaseException, ConfigException {

        DataRecord result = null;

        if (this.isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:vatRateWrite]" + this.localWriteError);
        } else if (this.isWorkOnlyRemote()) {

            int k = 0;

            while (k < localRetryCount) {
                k++;

                try {

                    result = remoteController.writeVatRate(data);

                    // The change notice is sent only after the remote save succeeds. If the record
                    // id cannot be read, the save has already happened, but the caller gets a
                    // DatabaseException and no notice is sent.
                    this.notifyChange(RecordUtils.extractKey(result),
                            DataType.VAT_RATE, ChangeInfo.SAVE);

                    return result;

                } catch (DatabaseException ex) {

                    if (k == localRetryCount) {

                        if (!this.remoteController.isValid()) {
                            this.setRemoteConnection(false);
                        }

                        throw ex;

                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:vatRateWrite]" + this.localUpdateError);
                }
            }

        } else if (this.isRemote()) {

            int k = 0;

            while (k < localRetryCount) {
                k++;
                try {

                    result = this.remoteController.writeVatRate(data);

                    this.notifyChange(RecordUtils.extractKey(result),
                            DataType.VAT_RATE, ChangeInfo.SAVE);

                    return result;
                } catch (DatabaseException ex) {

                    if (k == localRetryCount) {
                        if (this.remoteController.isValid()) {
                            throw ex;
                        } else {
                            // Even when the connection is marked lost, the error is rethrown.
                            // Nothing is written locally.
                            this.setRemoteConnection(false);
                            throw ex;
                        }
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:vatRateWrite]" + this.localUpdateError);
                }
            }
        } else {
            throw new DatabaseException("[TMainDbController:vatRateWrite]" + this.localWriteError);
        }

        throw new DatabaseException("[TMainDbController:vatRateWrite]" + this.localWriteError);
    }

    /**
     * Deletion goes through remoteController.updateVatRate and is allowed only remotely. In
     * local-only mode, or with no remote connection, the call throws localDeleteError.
     */
    @Override
    public DataRecord deleteVatRate(ProductRef2 product) throws DatabaseException, ConfigException {
        DataRecord result = null;

        if (this.isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:vatRateDelete]" + this.localDeleteError);
        } else if (this.isWorkOnlyRemote()) {

            int k = 0;

            while (k < localRetryCount) {
                k++;

                try {
                    result = remoteController.updateVatRate(product);

                    // The notice carries ChangeInfo.DELETE and is sent only after the remote call
                    // returns. A RecordException here becomes a DatabaseException after the remote
                    // change has already been made.
                    this.notifyChange(RecordUtils.extractKey(result),
                            DataType.VAT_RATE, ChangeInfo.DELETE);

                    return result;

                } catch (DatabaseException ex) {
                    if (k == localRetryCount) {

                        if (!this.remoteController.isValid()) {
                            this.setRemoteConnection(false);
                        }

                        throw ex;

                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:vatRateDelete]" + this.localUpdateError);
                }
            }

        } else if (this.isRemote()) {
            int k = 0;

            while (k < localRetryCount) {
                k++;
                try {

                    result = this.remoteController.updateVatRate(product);

                    this.notifyChange(RecordUtils.extractKey(result),
                            DataType.VAT_RATE, ChangeInfo.DELETE);

                    return result;

                } catch (DatabaseException ex) {
                    if (k == localRetryCount) {
                        if (this.remoteController.isValid()) {
                            throw ex;
                        } else {
                            // The connection is marked lost, but the delete is not repeated
                            // locally, and the error goes to the caller.
                            this.setRemoteConnection(false);
                            throw ex;
                        }
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:vatRateDelete]" + this.localUpdateError);
                }
            }
        } else {
            throw new DatabaseException("[TMainDbController:vatRateDelete]" + this.localDeleteError);
        }

        throw new DatabaseException("[TMainDbController:vatRateDelete]" + this.localDeleteError);
    }


    Callback dbConnection = null;
    private ConnectionHolder connectionHolder = null;
    
    /**
     * Reads a unit name from the local or the remote controller. In the remote branches, a final
     * failure falls back to local data only when remoteController reports itself invalid. A
     * failure on a connection that is still valid is rethrown instead.
     */
    @Override
    public DataRecord getUnit(ProductRef2 unitNameRef)throws DatabaseException {
        
        // jeśli pracujemy zawsze w trybie offline to, wykonujemy polecenie 
        // na bazie lokalnej
        if (isLocalOnly()) {
            // próbujemy wykonać polecenie localRetryCount razy
            int retry = 0;
            // retry runs from 1 to localRetryCount. If the count is 0 or less the loop is skipped,
            // and the read at the end runs once without retries.
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return localController.getUnitName(unitNameRef);
                } catch (DatabaseException ex) {
                    // Only the last attempt's exception reaches the caller. Earlier ones only
                    // cause a pause. An interrupt during the pause only shortens it, and the next
                    // attempt still runs.
                    if (retry == localRetryCount) throw ex;
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
            
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.getUnitName(unitNameRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Remote-only mode never falls back to local data. The connection is
                        // marked lost only when the controller is invalid, so a failure on a live
                        // connection leaves the connection state unchanged.
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.getUnitName(unitNameRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == localRetryCount) {
                        // The validity check comes before the state change. A rethrow here leaves
                        // the connection marked as up.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        // setRemoteConnection(false) runs before this local read, so listeners
                        // hear of the disconnection before the local result is returned. If this
                        // read throws, the connection stays marked lost.
                        return localController.getUnitName(unitNameRef);
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }

        // Reached when the server cannot be used, or when localRetryCount is 0 or less. This is a
        // single local attempt with no retries.
        return localController.getUnitName(unitNameRef);
        
    }
        
    /**
     * Saves go only through the remote controller; there is no local write path. Local-only mode
     * and an unusable server both end in a DatabaseException. Listeners are told of the save only
     * after the remote write has returned.
     */
    @Override
    public DataRecord saveUnit(DataRecord unitNameRecord) throws DatabaseException, ConfigException {
        
        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:unitNameWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // notifyChange receives a snapshot of the record returned by the remote write,
                    // not the record passed in.
                    DataRecord ref = remoteController.writeUnitName(unitNameRecord);
                    // wszyscy dowiadują się, że jednostka została zapisana
                    notifyChange(RecordUtils.snapshot(ref), DataType.UNIT_NAME, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    // A RecordException is not retried. It ends the call at once as a
                    // DatabaseException. If it comes from the snapshot or from notifyChange, the
                    // remote write has already been made.
                    throw new DatabaseException("[TMainDbController:unitNameWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.writeUnitName(unitNameRecord);
                    // wszyscy dowiadują się, że jednostka została zapisana
                    notifyChange(RecordUtils.snapshot(ref), DataType.UNIT_NAME, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Both outcomes rethrow. The validity check only decides whether the
                        // connection is marked lost first.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:unitNameWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Reached when no remote mode applies, or when localRetryCount is 0 or less and the loop
       // never runs.
       throw new DatabaseException("[TMainDbController:unitNameWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");        
     }

    
    /**
     * The delete is carried out through remoteController.updateUnitName. Listeners then receive
     * the returned record with ChangeInfo.DELETE. The mode and retry rules are the same as in
     * writeUnitName: nothing is deleted locally.
     */
    @Override
    public DataRecord deleteUnit(ProductRef2 unitNameRef) throws DatabaseException, ConfigException {

        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:unitNameDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // notifyChange runs only after this call has returned.
                    DataRecord ref = remoteController.updateUnitName(unitNameRef);
                    
                    // wszyscy dowiadują się, że jednostka została usunięta
                    notifyChange(RecordUtils.snapshot(ref), DataType.UNIT_NAME, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:unitNameDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.updateUnitName(unitNameRef);
                    
                    // wszyscy dowiadują się, że jednostka została usunięta
                    notifyChange(RecordUtils.snapshot(ref), DataType.UNIT_NAME, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Rethrown either way. The connection is marked lost only when the
                        // controller is invalid.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:unitNameDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Also reached when localRetryCount is 0 or less.
       throw new DatabaseException("[TMainDbController:unitNameDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
    }
    
    /**
     * There is no local-only branch. In that mode, and whenever the server cannot be used, the
     * read goes straight to the local call at the end without retries.
     */
    @Override
    public DataRecord readPrepaidUser(ProductRef2 paymentFormRef)throws DatabaseException {
        
          if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.readPrepaidUser(paymentFormRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.readPrepaidUser(paymentFormRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == localRetryCount) {
                        // On a still-valid connection the error is rethrown rather than answered
                        // from local data.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        return localController.readPrepaidUser(paymentFormRef);
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }
        
        // A single local attempt: local-only mode, unusable server, or a skipped loop.
        return localController.readPrepaidUser(paymentFormRef);
        
    }
    
    /**
     * Saves an operator through the remote controller only. Local-only mode and an unusable server
     * both throw. Listeners get a snapshot of the saved record with ChangeInfo.SAVE.
     */
    @Override
    public DataRecord writeOperator(DataRecord operatorRecord) throws DatabaseException, ConfigException {
        
        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:operatorWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // The notification below runs only if this write returns without an exception.
                    DataRecord ref = remoteController.writeOperator(operatorRecord);
                    
                    // wszyscy dowiadują się, że obsługujący został zapisany
                    notifyChange(RecordUtils.snapshot(ref), DataType.OPERATOR, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    // Not retried; converted at once.
                    throw new DatabaseException("[TMainDbController:operatorWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.writeOperator(operatorRecord);
                    
                    // wszyscy dowiadują się, że obsługujący został zapisany
                    notifyChange(RecordUtils.snapshot(ref), DataType.OPERATOR, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // The validity check only decides whether the connection is marked lost.
                        // The exception is rethrown in both cases.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:operatorWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Reached when the server cannot be used or the loop never runs.
       throw new DatabaseException("[TMainDbController:operatorWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");
    }
    
    /**
     * The delete is carried out through remoteController.updateOperator. Listeners receive the
     * returned record with ChangeInfo.DELETE. Nothing is deleted locally.
     */
    @Override
    public DataRecord deleteOperatorById(ProductRef2 operatorRef) throws DatabaseException, ConfigException {

        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:operatorDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.updateOperator(operatorRef);
                    
                    // wszyscy dowiadują się, że obsługujący został usunięty
                    notifyChange(RecordUtils.snapshot(ref), DataType.OPERATOR, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:operatorDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.updateOperator(operatorRef);
                    
                    // wszyscy dowiadują się, że obsługujący został usunięty
                    notifyChange(RecordUtils.snapshot(ref), DataType.OPERATOR, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Rethrown either way. The connection is marked lost only when the
                        // controller is invalid.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:operatorDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Also reached when localRetryCount is 0 or less.
       throw new DatabaseException("[TMainDbController:operatorDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
    }

    
    /**
     * Returns a cursor from whichever controller answered. The rules are the same as in
     * getUnitName: local retries in local-only mode, no fallback in remote-only mode, and a local
     * fallback only when the remote controller is invalid.
     */
    @Override
    public RecordCursor loadOperators() throws DatabaseException {
        
        if (isLocalOnly()) {
            // próbujemy wykonać polecenie localRetryCount razy
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // Each attempt requests a new cursor, so a failed attempt leaves no partial
                    // result behind in this method.
                    return localController.loadOperators();
                } catch (DatabaseException ex) {
                    if (retry == localRetryCount) throw ex;
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.loadOperators();
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemote()) {
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.loadOperators();
                } catch (DatabaseException ex) {
                    
                     // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == localRetryCount) {
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        // The local fallback runs after the connection has been marked lost.
                        return localController.loadOperators();
                    }
                                      
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }
        
        // A single local attempt with no retries.
        return localController.loadOperators();
       
    }
    
    
    /**
     * Unlike the other writes, a cash transfer is not refused when the server is down. It uses
     * retryCount, 3 by default, and writes to the local database in local-only mode and when the
     * server cannot be used. This branch chain tests isRemoteAvailable, not isRemote.
     */
    @Override
    public DataRecord writeCashTransfer(DataRecord cashTransferRecord) throws DatabaseException, ConfigException {

        // jeśli pracujemy zawsze w trybie offline to,
        // wykonujemy polecenia na bazie lokalnej
        if (isLocalOnly()) {
            // próbujemy wykonać polecenie retryCount razy
            int retry = 0;
            // Up to retryCount local attempts, with pauses of 51 ms and 52 ms at the default
            // settings.
            while (retry < retryCount) {
                retry += 1;
                try {
                    return localController.writeCashTransfer(cashTransferRecord);
                } catch (DatabaseException ex) {
                    // The exception from the third attempt (at defaults) is the one thrown.
                    if (retry == retryCount) throw ex;
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < retryCount) {
                retry += 1;
                try {
                    return remoteController.writeCashTransfer(cashTransferRecord);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == retryCount) {
                        // Remote-only mode never writes the transfer locally.
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            // jeśli serwer jest dostępny to operację wykonujemy
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < retryCount) {
                retry += 1;
                try {
                    return remoteController.writeCashTransfer(cashTransferRecord);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // zapamiętujemy zmianę w lokalnej bazie i
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == retryCount) {
                        // If the controller is still valid, the error is rethrown and the transfer
                        // is not written locally.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        // The local write happens only after the connection has been marked lost.
                        // If it throws, that exception goes to the caller.
                        return localController.writeCashTransfer(cashTransferRecord);
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }
        
        // jeśli serwer nie jest dostępny to wykonujemy polecenie lokalnie
        return localController.writeCashTransfer(cashTransferRecord);
        
    }
    
    /**
     * Same routing as readPrepaidUser. Local-only mode has no own branch and reaches the single
     * local read at the end.
     */
    @Override
    public DataRecord readPaymentForm(ProductRef2 paymentFormRef)throws DatabaseException {
        
          if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.loadPaymentForm(paymentFormRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.loadPaymentForm(paymentFormRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == localRetryCount) {
                        // A failure on a still-valid connection is rethrown, not answered locally.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        return localController.loadPaymentForm(paymentFormRef);
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }
        
        // A single local attempt with no retries.
        return localController.loadPaymentForm(paymentFormRef);
        
    }
    
    /**
     * Saves a payment form through the remote controller only. Local-only mode and an unusable
     * server both throw. Listeners receive a snapshot of the saved record with ChangeInfo.SAVE.
     */
    @Override
    public DataRecord writePaymentForm(DataRecord paymentFormRecord) throws DatabaseException, ConfigException {
        
        // jeśli pracujemy zawsze w lokalnym to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:paymentFormWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // The notification below runs only after this call has returned.
                    DataRecord ref = remoteController.writePaymentForm(paymentFormRecord);
                    
                    // wszyscy dowiadują się, że forma płatności została zapisana
                    notifyChange(RecordUtils.snapshot(ref), DataType.PAYMENT_FORM, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:paymentFormWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.writePaymentForm(paymentFormRecord);
                    
                    // wszyscy dowiadują się, że forma płatności została zapisana
                    notifyChange(RecordUtils.snapshot(ref), DataType.PAYMENT_FORM, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Rethrown either way. The connection is marked lost only when the
                        // controller is invalid.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:paymentFormWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Reached when the server cannot be used or localRetryCount is 0 or less.
       throw new DatabaseException("[TMainDbController:paymentFormWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");
     }
    
    /**
     * The delete is carried out through remoteController.updatePaymentForm. Listeners receive the
     * returned record with ChangeInfo.DELETE. Nothing is deleted locally.
     */
    @Override
    public DataRecord deletePaymentFormById(ProductRef2 paymentFormRef) throws DatabaseException, ConfigException {

        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:paymentFormDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.updatePaymentForm(paymentFormRef);
                    
                    // wszyscy dowiadują się, że forma płatności została usunięta
                    notifyChange(RecordUtils.snapshot(ref), DataType.PAYMENT_FORM, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:paymentFormDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.updatePaymentForm(paymentFormRef);
                    
                    // wszyscy dowiadują się, że forma płatności została usunięta
                    notifyChange(RecordUtils.snapshot(ref), DataType.PAYMENT_FORM, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Rethrown either way. The connection is marked lost only when the
                        // controller is invalid.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:paymentFormDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Also reached when localRetryCount is 0 or less.
       throw new DatabaseException("[TMainDbController:paymentFormDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
    }

    
    /**
     * Saves a fiscal report with retryCount attempts. In every mode the report is written to one
     * of the databases, or the call throws.
     */
    @Override
    public void saveFiscalReport(DataRecord record) throws DatabaseException, ConfigException {

        // jeśli pracujemy zawsze w trybie offline to,
        // wykonujemy polecenia na bazie lokalnej
        if (isLocalOnly()) {
            // próbujemy wykonać polecenie retryCount razy
            int retry = 0;
            while (retry < retryCount) {
                retry += 1;
                try {
                    localController.saveFiscalReport(record);
                    // polecenie wykonane poprawnie
                    return;
                } catch (DatabaseException ex) {
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to zgłaszamy wyjątek
                    if (retry == retryCount) throw ex;

                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
            // Reached only when retryCount is 0 or less. The loop is then skipped and this returns
            // without saving anything.
            return;
        // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
        // tyle razy ile ustawiliśmy w parametrze
        } else if (isWorkOnlyRemote()) {
            
            int retry = 0;
            while (retry < retryCount) {
                retry += 1;
                try {
                    remoteController.saveFiscalReport(record);
                    
                    // polecenie wykonane poprawnie
                    return;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == retryCount) {
                        // Remote-only mode never writes the report locally.
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
            // Reached only when retryCount is 0 or less.
            return;
        // jeśli serwer jest dostępny wykonujemy polecenie
        // tyle razy ile ustawiliśmy w parametrze
         } else if (isRemoteAvailable()) {

            int retry = 0;
            while (retry < retryCount) {
                retry += 1;
                try {
                    remoteController.saveFiscalReport(record);
                    
                    // polecenie wykonane poprawnie
                    return;
                } catch (DatabaseException ex) {
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i powtarzamy polecenie na bazie lokalnej
                    if (retry == retryCount) {
                        // Unlike the other remote branches, this does not check isValid. After the
                        // last failure the report is always saved locally, even if the connection
                        // is still valid.
                        localController.saveFiscalReport(record);

                        // This runs after the local save. If the local save throws, the exception
                        // reaches the caller and the connection is not marked lost.
                        setRemoteConnection(false);
                        return;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
            // Reached only when retryCount is 0 or less.
            return;
        }
        
        // Reached when the server cannot be used. This is a single local attempt with no retries.
        localController.saveFiscalReport(record);

    }

    
    /**
     * A single attempt with no retries. Only the remote controller can close a shift document. A
     * remote exception goes to the caller without the connection being marked lost.
     */
    @Override
    public ProductRef2 closeShiftDocument(DataRecord shiftRecord, boolean shiftClosing) throws DatabaseException {
        
        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:shiftClearingDocWrite]Nieobsługiwane polecenie na bazie lokalnej");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // na bazie serwera
            return remoteController.closeShiftDoc(shiftRecord, shiftClosing);

        } else if (isRemoteAvailable()) {
            
            return remoteController.closeShiftDoc(shiftRecord, shiftClosing);

             }
        
       // Reached when the server cannot be used at the moment.
       throw new DatabaseException("[TMainDbController:shiftClearingDocWrite]Nieobsługiwane polecenie na bazie lokalnej");        

    }

    /**
     * In local-only mode the document is read locally. In the other modes only the remote
     * controller is used: there are no retries, and an unusable server causes this call to throw,
     * not a local read.
     */
    @Override
    public DataRecord readSessionInfo(ProductRef2 shiftStatusRef, DatePeriod transactionBufferDate, Callback callback) throws DatabaseException {

        // jeśli pracujemy zawsze w trybie offline to,
        // wykonujemy polecenie na bazie lokalnej
        if (isLocalOnly()) {
            // The local path applies only to local-only mode, not to a passing loss of the server.
            return localController.loadDocument(shiftStatusRef, transactionBufferDate, callback);
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // na bazie serwera
            return remoteController.loadDocument(shiftStatusRef, transactionBufferDate, callback);

        } else if (isRemoteAvailable()) {
            
            return remoteController.loadDocument(shiftStatusRef, transactionBufferDate, callback);

             }
        
       // Reached when the server cannot be used at the moment, outside local-only mode.
       throw new DatabaseException("[TMainDbController:shiftGetCompleteInfo]Nieobsługiwane polecenie na bazie lokalnej");        

    }

    /**
     * Looks up products using the same routing and localRetryCount rules as loadOperators. A local
     * fallback after remote failures happens only when the remote controller is invalid.
     */
    @Override
    public ProductRef2[] findProducts(String productId, boolean ordered) throws DatabaseException, DataAccessException{
        // jeśli pracujemy zawsze w trybie offline to,
        // wykonujemy polecenia na bazie lokalnej
        if (isLocalOnly()) {
            // próbujemy wykonać polecenie localRetryCount razy
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // The same arguments are passed to both controllers, so a fallback answers the
                    // same query.
                    return localController.findProducts(productId, true);
                } catch (DatabaseException ex) {
                    if (retry == localRetryCount) throw ex;
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.findProducts(productId, true);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemote()) {
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.findProducts(productId, true);
                } catch (DatabaseException ex) {
                    
                     // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == localRetryCount) {
                        // On a still-valid connection the error is rethrown, not answered locally.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        return localController.findProducts(productId, true);
                    }
                                      
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }
        
        // A single local attempt when the server cannot be used or the loop never runs.
        return localController.findProducts(productId, true);

    }

    @Override
    public ProductRef2[] findProductsByRange(String productId, String productSort, boolean ordered, boolean normalized) {
        return new ProductRef2[0];
    }

    @Override
    public ProductRef2[] getProductsByArticleId(Integer catalogId) {
        return new ProductRef2[0];
    }
    

    // Each call goes to the local controller, to the remote one only, or to the remote one
    // with a fall back to the local controller once the remote connection is found invalid.
    @Override
    public DataRecord[] getProductDetails(ProductRef2[] contractors) throws DatabaseException {
        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return localController.getProductDetails(contractors);
                } catch (DatabaseException ee) {
                    // retryNo is an int, so == unboxes the Integer limit and compares values.
                    if (retryNo == localRetryCount) {
                        throw ee;
                    }
                    try {
                        // The pause is retryNo plus retryDelay milliseconds, not their product.
                        // With retryDelay 50 the waits would be 51 ms, then 52 ms. With
                        // localRetryCount 1 this loop makes a single attempt and never reaches the
                        // pause. An interrupt only ends the pause early, and the next attempt
                        // follows at once.
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.getProductDetails(contractors);
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        // Remote-only mode never falls back to the local controller. On the last
                        // failure the connection is flagged down if invalid, and the error is
                        // always rethrown.
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.getProductDetails(contractors);
                } catch (DatabaseException ee) {

                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            // Fallback happens only after the last attempt, and only when the
                            // remote connection reports itself invalid. A remote error on a valid
                            // connection is rethrown unchanged.
                            return localController.getProductDetails(contractors);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        // Reached when no mode check matches. It is also reached when localRetryCount is zero or
        // less, because the loops then make no attempt.
        return localController.getProductDetails(contractors);

    }

    /**
     * Routed like getProductDetails. forEdit is passed through unchanged on every route, including
     * the local fallback.
     */
    @Override
    public DataRecord readCustomer(ProductRef2 contractor, boolean forEdit) throws DatabaseException {
        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return localController.readCustomer(contractor, forEdit);
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.readCustomer(contractor, forEdit);
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.readCustomer(contractor, forEdit);
                } catch (DatabaseException ee) {

                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.readCustomer(contractor, forEdit);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.readCustomer(contractor, forEdit);
    }

    /**
     * Remote-only change. On success the change is announced as a SAVE of DataType.CUSTOMER, keyed
     * by the returned record.
     */
    @Override
    public DataRecord saveCustomer(DataRecord contractor) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            // Customer and currency changes are refused outright in local-only mode. The local
            // controller is never called.
            throw new DatabaseException("[TMainDbController:customerWrite]" + localWriteError);
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.saveCustomer(contractor);
                    // The change is announced only after the remote call returns. The key comes
                    // from the returned record, not from the argument.
                    notifyChange(RecordUtils.extractKey(ret), DataType.CUSTOMER, ChangeInfo.SAVE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    // A RecordException leaves the loop at once, with no retry and no validity
                    // check. If it comes from extractKey or notifyChange, the remote save has
                    // already gone through when this is thrown.
                    throw new DatabaseException("[TMainDbController:customerWrite]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.saveCustomer(contractor);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CUSTOMER, ChangeInfo.SAVE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        // The remote connection is flagged down when it is invalid. Unlike reads,
                        // saves never fall back to the local controller: both branches rethrow the
                        // remote error.
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            throw ee;
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:customerWrite]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        }
        // Reached when no mode check matches, or when localRetryCount is zero or less so the loop
        // never runs. In both cases the change is reported as refused.
        throw new DatabaseException("[TMainDbController:customerWrite]" + localWriteError);
    }

    /**
     * Mirrors saveCustomer, but announces a DELETE and uses the delete message in every refusal.
     */
    @Override
    public DataRecord deleteCustomerById(ProductRef2 contractor) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:customerDeleteById]" + localDeleteError);
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.deleteCustomerById(contractor);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CUSTOMER, ChangeInfo.DELETE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:customerDeleteById]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.deleteCustomerById(contractor);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CUSTOMER, ChangeInfo.DELETE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            throw ee;
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:customerDeleteById]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        }
        throw new DatabaseException("[TMainDbController:customerDeleteById]" + localDeleteError);
    }

    /**
     * Routed like getProductDetails. A final failure on an invalid remote connection returns the
     * local currency record instead.
     */
    @Override
    public DataRecord getCurrencyByRet(ProductRef2 currencySymbol) throws DatabaseException {
        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return localController.readCurrency(currencySymbol);
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.readCurrency(currencySymbol);
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.readCurrency(currencySymbol);
                } catch (DatabaseException ee) {

                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.readCurrency(currencySymbol);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.readCurrency(currencySymbol);
    }

    /**
     * Mirrors saveCustomer for DataType.CURRENCY. There is no local fallback, even when the remote
     * connection is invalid.
     */
    @Override
    public DataRecord writeCurrency(DataRecord currency) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:currencyWrite]" + localWriteError);
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.writeCurrency(currency);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CURRENCY, ChangeInfo.SAVE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:currencyWrite]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.writeCurrency(currency);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CURRENCY, ChangeInfo.SAVE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            throw ee;
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:currencyWrite]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        }
        throw new DatabaseException("[TMainDbController:currencyWrite]" + localWriteError);
    }

    /**
     * Mirrors deleteCustomerById for DataType.CURRENCY.
     */
    @Override
    public DataRecord removeCurrency(ProductRef2 currencyRef) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:currencyDeleteById]" + localDeleteError);
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.removeCurrency(currencyRef);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CURRENCY, ChangeInfo.DELETE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:currencyDeleteById]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.removeCurrency(currencyRef);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CURRENCY, ChangeInfo.DELETE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            throw ee;
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:currencyDeleteById]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        }
        throw new DatabaseException("[TMainDbController:currencyDeleteById]" + localDeleteError);
    }

    /**
     * Document writes use retryCount rather than localRetryCount, so they get up to three attempts
     * before any fallback.
     */
    @Override
    public DataRecord saveDocumentWithDate(DataRecord customer) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return localController.writeBilledDocument(customer);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        // With retryCount 3, a failing document write is tried three times. It
                        // pauses 51 ms after the first failure and 52 ms after the second. The
                        // third failure is handled above, without a pause.
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeBilledDocument(customer);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeBilledDocument(customer);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            // The document is written locally only when the remote connection is
                            // invalid after all retryCount attempts. A valid connection rethrows
                            // the last remote error.
                            return localController.writeBilledDocument(customer);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        // When no mode check matches, or retryCount is zero or less, documents go to the local
        // controller. Customer saves in the same situation are refused instead.
        return localController.writeBilledDocument(customer);
    }

    /**
     * Returns normally on success. Its failure path differs from the other document writes: on an
     * invalid remote connection it records fiscal info locally instead of rethrowing.
     */
    @Override
    public void postDocument(ReceiptSource wz, ReceiptSource mz, ArrayList<ReceiptLotBatch> lines) throws DatabaseException, ConfigException {
        int retryNo;
        // A null wz does nothing in every mode. No controller is called and nothing is thrown.
        if (wz == null) {
            return;
        }
        // The reference is read before the mode is chosen because the fallback branch and the
        // localMode branch both use it.
        ProductRef2 contractorRef = wz.getReceiptRef();
        if (isLocalOnly()) {
            retryNo = 0;
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    // Only wz is forwarded. mz and lines never reach a controller: every attempt
                    // passes null and a new empty list in their place.
                    localController.writeReceiptSources(wz, null, new ArrayList<ReceiptLotBatch>());
                    return;
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            retryNo = 0;
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    remoteController.writeReceiptSources(wz, null, new ArrayList<ReceiptLotBatch>());
                    return;
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            retryNo = 0;
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    remoteController.writeReceiptSources(wz, null, new ArrayList<ReceiptLotBatch>());
                    return;
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            // After the last remote failure on an invalid connection, the local
                            // controller gets only writeFiscalInfo for the reference taken from
                            // wz, not a full writeData. The method then returns normally, so the
                            // caller sees no exception.
                            localController.writeFiscalInfo(contractorRef);
                            return;
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else {
            // Reached when no mode check matches, or when retryCount is zero or less. With
            // localMode set, only the fiscal info is written. Otherwise the local controller gets
            // writeData with wz.
            if (localMode) {
                localController.writeFiscalInfo(contractorRef);
            } else {
                localController.writeReceiptSources(wz, null, new ArrayList<ReceiptLotBatch>());
            }
        }

    }

    /**
     * The cancelled receipt (ReceiptDbProxy.saveCancelledDocument): on this database the
     * controller's deleted receipt (type 59), routed as the other document writes.
     */
    @Override
    public DataRecord prepareDocument(DataRecord document, boolean unpaid) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return localController.writeDeletedReceipt(document, unpaid);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeDeletedReceipt(document, unpaid);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeDeletedReceipt(document, unpaid);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        }
                        setRemoteConnection(false);
                        return localController.writeDeletedReceipt(document, unpaid);
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.writeDeletedReceipt(document, unpaid);
    }

    /**
     * mauNewGid is passed unchanged to whichever controller handles the call, including the local
     * fallback.
     */
    public DataRecord writeCustomerDirect(DataRecord contractor, boolean mauNewGid) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return localController.writeCustomerDirect(contractor, mauNewGid);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeCustomerDirect(contractor, mauNewGid);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemoteAvailable()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeCustomerDirect(contractor, mauNewGid);
                } catch (DatabaseException ee) {

                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.writeCustomerDirect(contractor, mauNewGid);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.writeCustomerDirect(contractor, mauNewGid);
    }

    /**
     * Both records go to the same controller. A local fallback repeats the call with the same
     * arguments after all remote attempts have failed.
     */
    @Override
    public DataRecord externalRelease(DataRecord wz, DataRecord amz) throws DatabaseException, ConfigException {

        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return localController.writeExternalRelease(wz, amz);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeExternalRelease(wz, amz);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemoteAvailable()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeExternalRelease(wz, amz);
                } catch (DatabaseException ee) {

                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.writeExternalRelease(wz, amz);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.writeExternalRelease(wz, amz);
    }

    /**
     * Routed like externalRelease with a single record.
     */
    @Override
    public DataRecord receiptExternalRelease(DataRecord rw) throws DatabaseException, ConfigException {

        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return localController.writeReceiptExternalRelease(rw);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeReceiptExternalRelease(rw);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemoteAvailable()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeReceiptExternalRelease(rw);
                } catch (DatabaseException ee) {

                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.writeReceiptExternalRelease(rw);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.writeReceiptExternalRelease(rw);
    }

    /**
     * Routed like externalRelease with a single record. It ends on the local controller when no
     * mode check matches.
     */
    @Override
    public DataRecord acceptUsedPackaging(DataRecord rw) throws DatabaseException, ConfigException {

        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return localController.writeUsedPackagingIntake(rw);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeUsedPackagingIntake(rw);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemoteAvailable()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeUsedPackagingIntake(rw);
                } catch (DatabaseException ee) {

                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.writeUsedPackagingIntake(rw);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.writeUsedPackagingIntake(rw);
    }


    /**
     * Routes a gift issue by mode. Local only retries on the local database. Remote only retries
     * on the remote and never falls back. Otherwise the remote is tried when available, with a
     * local write only once it stops reporting itself valid. Only ConfigLoadException is retried;
     * other exceptions are not caught here.
     */
    @Override
    public DataRecord cancelDocument(DataRecord issue) throws DatabaseException, ConfigException {
        //>>if I do local only
        if (isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return localController.writeGiftIssue(issue);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        throw ex;
                    } else {
                        try {
                            // The pause grows by one millisecond per attempt: attempt 1 waits
                            // retryDelay + 1. An interrupt only cuts the pause short; it is
                            // swallowed and the next attempt follows.
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) { //>> I write only remote
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return remoteController.writeGiftIssue(issue);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        // After the last failure an invalid remote is marked down, but the error
                        // is still thrown: this mode never writes locally.
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else //>>I write remote if available
        {
            if (isRemoteAvailable()) {
                int i = 0;
                while (i < retryCount) {
                    i++;
                    try {
                        return remoteController.writeGiftIssue(issue);
                    } catch (DatabaseException ex) {
                        if (i == retryCount) {
                            // A remote that is still valid failed on the request itself, so the
                            // error is passed on rather than repeated on the local database. Only
                            // a remote that has stopped reporting itself valid leads to the local
                            // write.
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                // The local write is a single attempt with no retry; its exception
                                // goes straight to the caller.
                                return localController.writeGiftIssue(issue);
                            }
                        } else {
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (java.lang.InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }
        // Reached when the fallback mode finds the remote unavailable. Also reached when a retry
        // loop ran no attempts because retryCount is zero or less; then even the remote-only mode
        // ends up writing locally.
        return localController.writeGiftIssue(issue);
    }

    /**
     * Same routing and retry rules as giftIssue, for a domestic release, using retryCount.
     */
    @Override
    public DataRecord domesticRelease(DataRecord release) throws DatabaseException, ConfigException {
        //>>if I do local only
        if (isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return localController.writeDomesticRelease(release);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) { //>> I write only remote
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return remoteController.writeDomesticRelease(release);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else //>>I write remote if available
        {
            if (isRemoteAvailable()) {
                int i = 0;
                while (i < retryCount) {
                    i++;
                    try {
                        return remoteController.writeDomesticRelease(release);
                    } catch (DatabaseException ex) {
                        if (i == retryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                return localController.writeDomesticRelease(release);
                            }
                        } else {
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (java.lang.InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }
        return localController.writeDomesticRelease(release);
    }

    /**
     * Same routing and retry rules as giftIssue, for a liability note, using retryCount.
     */
    @Override
    public DataRecord reopenDocument(DataRecord liabilityNote) throws DatabaseException, ConfigException {
        //>>if I do local only
        if (isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return localController.writeDebitNote(liabilityNote);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) { //>> I write only remote
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return remoteController.writeDebitNote(liabilityNote);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else //>>I write remote if available
        {
            if (isRemoteAvailable()) {
                int i = 0;
                while (i < retryCount) {
                    i++;
                    try {
                        return remoteController.writeDebitNote(liabilityNote);
                    } catch (DatabaseException ex) {
                        if (i == retryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                return localController.writeDebitNote(liabilityNote);
                            }
                        } else {
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (java.lang.InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }
        return localController.writeDebitNote(liabilityNote);
    }

    /**
     * Product writes go to the remote database only. Local-only mode, and any mode that is neither
     * remote-only nor remote, is refused with localWriteError. Conversion and notifyChange sit
     * inside the retried try. If either throws ConfigLoadException it counts as a failed attempt,
     * and with more than one attempt the remote write is repeated.
     */
    @Override
    public DataRecord productWrite(DataRecord product) throws DatabaseException, ConfigException, DataAccessException, ReadException {
        //>> I work on local database only
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:productWrite]" + localWriteError);
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    DataRecord result = remoteController.storeProduct(product);
                    // The change notice is built from the record the remote returned, not from the
                    // record passed in.
                    DataRecord source = RecordUtils.convert(result);
                    notifyChange(source, DataType.PRODUCT, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    // Other ConfigException types are not retried. They are rethrown as
                    // ConfigLoadException with localUpdateError, without the original as cause.
                    throw new DatabaseException("[TMainDbController:productWrite]" + localUpdateError);
                } catch (DataAccessException ex) {
                    // Data access and read failures are not retried. The remote is marked down
                    // only if it has stopped reporting itself valid.
                    if (!remoteController.isValid()) {
                        setRemoteConnection(false);
                    }
                    throw ex;
                } catch (ReadException ex) {
                    if (!remoteController.isValid()) {
                        setRemoteConnection(false);
                    }
                    throw ex;
                }

            }
        } else //>>I write remote if available
        if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    DataRecord result = remoteController.storeProduct(product);
                    DataRecord source = RecordUtils.convert(result);
                    notifyChange(source, DataType.PRODUCT, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    // Unlike the gift methods, a lost remote does not lead to a local write. Both
                    // paths throw, and the only difference is whether the remote is marked down.
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            throw ex;
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productWrite]" + localUpdateError);
                } catch (DataAccessException ex) {
                    if (!remoteController.isValid()) {
                        setRemoteConnection(false);
                    }
                    throw ex;
                } catch (ReadException ex) {
                    if (!remoteController.isValid()) {
                        setRemoteConnection(false);
                    }
                    throw ex;
                }
            }
        }
        // Reached when the mode is neither remote-only nor remote, or when localRetryCount is zero
        // or less so no attempt ran.
        throw new DatabaseException("[TMainDbController:productWrite]" + localWriteError);
    }

    /**
     * Always throws: label writing is not supported on the PCM 7.3 database.
     */
    @Override
    public void saveBlockedProducts(HashSet<ProductRef2> sources) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productPrintLabelWrite");
    }

    /**
     * Always throws: reading products without printed labels is not supported on the PCM 7.3
     * database.
     */
    @Override
    public HashSet<ProductRef2> loadBlockedProducts() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productsNotPrintLabelRead");
    }

    /**
     * Always throws, with the same not-supported message as readNotPrintLabels.
     */
    @Override
    public HashSet<ProductRef2> readGroupPrintLabels() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productsNotPrintLabelRead");
    }

    /**
     * Same routing as productWrite, for a delete: remote only, no local fallback, and a DELETE
     * notice after success. Local-only mode and any other mode are refused with localDeleteError.
     */
    @Override
    public DataRecord productDeleteById(ProductRef2 source) throws DatabaseException, ConfigException {
        DataRecord result = null;
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:productDeleteById]" + localDeleteError);
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.writeProductById(source);
                    // The delete notice is built from the record the remote returned, not from the
                    // source argument.
                    notifyChange(RecordUtils.convert(result), DataType.PRODUCT, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    // Other ConfigException types end the delete at once, rethrown with
                    // localUpdateError and without the original as cause.
                    throw new DatabaseException("[TMainDbController:productDeleteById]" + localUpdateError);
                }
            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.writeProductById(source);
                    notifyChange(RecordUtils.convert(result), DataType.PRODUCT, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            throw ex;
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productDeleteById]" + localUpdateError);
                }
            }
        }
        throw new DatabaseException("[TMainDbController:productDeleteById]" + localDeleteError);
    }

    /**
     * Reads a product. Unlike the write methods, a DataAccessException from a remote that no
     * longer reports itself valid is not thrown. The loop pauses and tries again, and after the
     * last attempt control falls to the local read at the end, even in remote-only mode.
     */
    @Override
    public DataRecord readRecord(ProductRef2 criteria) throws DatabaseException, DataAccessException {
        if (isLocalOnly()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return localController.findProductCached(criteria);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (DataAccessException ex) {
                    // Local data access errors are passed on without retry.
                    throw ex;
                }
            }
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.findProductCached(criteria);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                } catch (DataAccessException ex) {
                    // A still-valid remote's data error is the answer to this request, so it is
                    // thrown. Otherwise the error is dropped, the remote is not marked down here,
                    // and the loop tries again.
                    if (remoteController.isValid()) {
                        throw ex;
                    }
                }

                // Shared pause, reached only after a failure that did not end the call. That is
                // either a ConfigLoadException before the last attempt, or a data error from a
                // remote that is no longer valid.
                try {
                    Thread.sleep(i + retryDelay);
                } catch (java.lang.InterruptedException e) {
                }
            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.findProductCached(criteria);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            // Fallback read on the local database, a single attempt whose errors
                            // go to the caller.
                            return localController.findProductCached(criteria);
                        }
                    }
                } catch (DataAccessException ex) {
                    if (remoteController.isValid()) {
                        throw ex;
                    }
                }
                try {
                    Thread.sleep(i + retryDelay);
                } catch (java.lang.InterruptedException e) {
                }

            }
        }
        // Reached in any mode other than the three above. Also reached when data errors from an
        // invalid remote used up every attempt, or when localRetryCount is zero or less and no
        // attempt ran.
        return localController.findProductCached(criteria);
    }

    /**
     * Same routing as the gift methods, but with localRetryCount. Local only, or remote only
     * without fallback, or remote with a local read once the remote stops reporting itself valid.
     */
    @Override
    public DataRecord loadProductGroup(ProductRef2 criteria) throws DatabaseException {
        DataRecord result = null;
        if (isLocalOnly()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return localController.findProductGroup(criteria);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.findProductGroup(criteria);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.findProductGroup(criteria);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            return localController.findProductGroup(criteria);
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        }
        // Also the path for any other mode and for a loop that ran no attempts.
        return localController.findProductGroup(criteria);
    }

    /**
     * Reads all products with the same rules as readAssortment. The local read at the end covers
     * other modes and loops that ran no attempts.
     */
    @Override
    public RecordCursor readAllProducts() throws DatabaseException {

        if (isLocalOnly()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return localController.getAllProducts();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.getAllProducts();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.getAllProducts();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            return localController.getAllProducts();
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        }
        return localController.getAllProducts();
    }

    /**
     * Same rules as productWrite for product groups, announced as PRODUCT_GROUP. Data access and
     * read errors are not caught here.
     */
    @Override
    public DataRecord productGroupWrite(DataRecord productGroup) throws DatabaseException, ConfigException {
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:productGroupWrite]" + localWriteError);
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    DataRecord result = remoteController.productGroupWrite(productGroup);
                    DataRecord source = RecordUtils.convert(result);
                    notifyChange(source, DataType.PRODUCT_GROUP, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productGroupWrite]" + localUpdateError);
                }

            }
        } else //>>I write remote if available
        if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    DataRecord result = remoteController.productGroupWrite(productGroup);
                    DataRecord source = RecordUtils.convert(result);
                    notifyChange(source, DataType.PRODUCT_GROUP, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            throw ex;
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productGroupWrite]" + localUpdateError);
                }
            }
        }
        throw new DatabaseException("[TMainDbController:productGroupWrite]" + localWriteError);
    }

    /**
     * Always throws: group label printing is not supported on the PCM 7.3 database.
     */
    @Override
    public DataRecord setDisplayedProductGroups(Set<ProductRef2> list) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productGroupPrintLabelsWrite");
    }

    /**
     * Same rules as productDeleteById for product groups, announced as PRODUCT_GROUP.
     */
    @Override
    public DataRecord productGroupDeleteById(ProductRef2 source) throws DatabaseException, ConfigException {
        DataRecord result = null;
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:productGroupDeleteById]" + localDeleteError);
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.productGroupDelete(source);
                    notifyChange(RecordUtils.convert(result), DataType.PRODUCT_GROUP, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productGroupDeleteById]" + localUpdateError);
                }
            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.productGroupDelete(source);
                    notifyChange(RecordUtils.convert(result), DataType.PRODUCT_GROUP, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            throw ex;
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productGroupDeleteById]" + localUpdateError);
                }
            }
        }
        throw new DatabaseException("[TMainDbController:productGroupDeleteById]" + localDeleteError);
    }

    /**
     * Fetches records with the same rules as readAssortment, including the local fallback only for
     * a remote that is no longer valid.
     */
    @Override
    public RecordCursor loadProductGroups() throws DatabaseException {

        if (isLocalOnly()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return localController.fetchRecords();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.fetchRecords();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.fetchRecords();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            return localController.fetchRecords();
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        }
        return localController.fetchRecords();
    }

    /**
     * Reads a category by assortment reference with the same fallback rules as readAssortment.
     */
    @Override
    public DataRecord readCategory(ProductRef2 assortmentRef) throws DatabaseException {

        DataRecord result = null;

        if (isLocalOnly()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return localController.categoryRead(assortmentRef);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        }

        // A plain if, not else-if. A local-only run that leaves its loop without returning goes on
        // to these remote checks before the local read at the end. That happens only when
        // localRetryCount is zero or less.
        if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.categoryRead(assortmentRef);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.categoryRead(assortmentRef);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            return localController.categoryRead(assortmentRef);
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        }
        return localController.categoryRead(assortmentRef);
    }

    private Boolean remoteWrite = false;
    private static boolean loggerInitialized = false;


    @Override
    public DataRecord writeCategory(DataRecord category) throws DatabaseException, ConfigException {
        final String PROCNAME = "[TMainDbController:categoryWrite]";
        DataRecord result = null;
        // Writes never go to the local database. In local-only mode they are refused before any
        // attempt.
        if (isLocalOnly()) {
            throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna zapisa\u0107 zmian");
        }
        if (isWorkOnlyRemote()) {
            int count = 0;
            // localRetryCount caps the attempts, and at 1 there is a single attempt. At zero or
            // below the loop is skipped and the method falls through to the final refusal, even
            // with the remote link up.
            while (count < localRetryCount) {
                count++;
                try {
                    result = remoteController.categoryWrite(category);
                    notifyChange(RecordUtils.convert(result), DataType.CATEGORY, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    // On the last failed attempt the link is marked lost only if the controller
                    // reports the connection invalid. Either way the error reaches the caller and
                    // nothing is written locally.
                    if (count == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        // The wait is count plus retryDelay milliseconds, not a multiple: with
                        // retryDelay 50 it is 51 ms after the first failure and 52 ms after the
                        // second. With localRetryCount 1 the first failure is already the last, so
                        // this wait is never reached. An interrupt is swallowed and the next
                        // attempt goes ahead.
                        Thread.sleep(count + retryDelay);
                    } catch (InterruptedException ie) {

                    }
                } catch (RecordException ex) {
                    // Covers the whole try block and ends the attempts without retry. The remote
                    // write may already be stored when conversion or notification fails, yet the
                    // caller still gets a DatabaseException.
                    throw new DatabaseException(PROCNAME + localUpdateError);
                }
            }
        } else {
            // Entered only while the remote link is marked up. It behaves like the branch above,
            // and once setRemoteConnection(false) has run, writes skip straight to the refusal
            // below.
            if (isRemote()) {
                int count = 0;
                while (count < localRetryCount) {
                    count++;
                    try {
                        result = remoteController.categoryWrite(category);
                        notifyChange(RecordUtils.convert(result), DataType.CATEGORY, ChangeInfo.SAVE);
                        return result;                        
                    } catch (DatabaseException ex) {
                        if (count == localRetryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                throw ex;
                            }
                        }
                        try {
                            Thread.sleep(count + retryDelay);
                        } catch (InterruptedException ie) {

                        }
                    } catch (RecordException ex) {
                        throw new DatabaseException(PROCNAME + localUpdateError);
                    }
                }
            }
        }
        // Reached when the remote link is marked down, or when localRetryCount allows no attempt.
        throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna zapisa\u0107 zmian");
    }

    @Override
    public DataRecord deleteCategory(ProductRef2 category) throws DatabaseException, ConfigException {
        final String PROCNAME = "[TMainDbController:categoryDeleteById]";
        DataRecord result = null;
        if (isLocalOnly()) {
            throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna usun\u0105\u0107 danych");
        }
        if (isWorkOnlyRemote()) {
            int count = 0;
            while (count < localRetryCount) {
                count++;
                try {
                    result = remoteController.categoryDelete(category);
                    notifyChange(RecordUtils.convert(result), DataType.CATEGORY, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (count == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(count + retryDelay);
                    } catch (InterruptedException ie) {

                    }
                } catch (RecordException ex) {
                    throw new DatabaseException(PROCNAME + localUpdateError);
                }
            }
        } else {
            if (isRemote()) {
                int count = 0;
                while (count < localRetryCount) {
                    count++;
                    try {
                        result = remoteController.categoryDelete(category);
                        notifyChange(RecordUtils.convert(result), DataType.CATEGORY, ChangeInfo.DELETE);
                        return result;
                    } catch (DatabaseException ex) {
                        if (count == localRetryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                throw ex;
                            }
                        }
                        try {
                            Thread.sleep(count + retryDelay);
                        } catch (InterruptedException ie) {

                        }
                    } catch (RecordException ex) {
                        throw new DatabaseException(PROCNAME + localUpdateError);
                    }
                }
            }
        }
        throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna usun\u0105\u0107 danych");
    }

    @Override
    public DataRecord writeBarcodeFormat(DataRecord barcodeFormat) throws DatabaseException, ConfigException {
        final String PROCNAME = "[TMainDbController:barcodeFormatWrite]";
        DataRecord result = null;
        if (isLocalOnly()) {
            throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna zapisa\u0107 zmian");
        }
        if (isWorkOnlyRemote()) {
            int count = 0;
            while (count < localRetryCount) {
                count++;
                try {
                    result = remoteController.barcodeFormatWrite(barcodeFormat);
                    notifyChange(RecordUtils.convert(result), DataType.BARCODE_FORMAT, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    if (count == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(count + retryDelay);
                    } catch (InterruptedException ie) {

                    }
                } catch (RecordException ex) {
                    throw new DatabaseException(PROCNAME + localUpdateError);
                }
            }
        } else {
            if (isRemote()) {
                int count = 0;
                while (count < localRetryCount) {
                    count++;
                    try {
                        result = remoteController.barcodeFormatWrite(barcodeFormat);
                        notifyChange(RecordUtils.convert(result), DataType.BARCODE_FORMAT, ChangeInfo.SAVE);
                        return result;
                    } catch (DatabaseException ex) {
                        if (count == localRetryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                throw ex;
                            }
                        }
                        try {
                            Thread.sleep(count + retryDelay);
                        } catch (InterruptedException ie) {

                        }
                    } catch (RecordException ex) {
                        throw new DatabaseException(PROCNAME + localUpdateError);
                    }
                }
            }
        }
        throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna zapisa\u0107 zmian");
    }

    @Override
    public DataRecord deleteBarcodeFormat(ProductRef2 barcodeFormat) throws DatabaseException, ConfigException {
        final String PROCNAME = "[TMainDbController:barcodeFormatDeleteById]";
        DataRecord result = null;
        if (isLocalOnly()) {
            throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna usun\u0105\u0107 danych");
        }
        if (isWorkOnlyRemote()) {
            int count = 0;
            while (count < localRetryCount) {
                count++;
                try {
                    result = remoteController.barcodeFormatDelete(barcodeFormat);
                    notifyChange(RecordUtils.convert(result), DataType.BARCODE_FORMAT, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (count == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(count + retryDelay);
                    } catch (InterruptedException ie) {

                    }
                } catch (RecordException ex) {
                    throw new DatabaseException(PROCNAME + localUpdateError);
                }
            }
        } else {
            if (isRemote()) {
                int count = 0;
                while (count < localRetryCount) {
                    count++;
                    try {
                        result = remoteController.barcodeFormatDelete(barcodeFormat);
                        notifyChange(RecordUtils.convert(result), DataType.BARCODE_FORMAT, ChangeInfo.DELETE);
                        return result;
                    } catch (DatabaseException ex) {
                        if (count == localRetryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                throw ex;
                            }
                        }
                        try {
                            Thread.sleep(count + retryDelay);
                        } catch (InterruptedException ie) {

                        }
                    } catch (RecordException ex) {
                        throw new DatabaseException(PROCNAME + localUpdateError);
                    }
                }
            }
        }
        throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna usun\u0105\u0107 danych");
    }

    @Override
    public DataRecord writeCustomerCardFormat(DataRecord customerCardFormat) throws DatabaseException {
        final String PROCNAME = "[TMainDbController:customerCardFormatWrite]";
        DataRecord result = null;
        if (isLocalOnly()) {
            throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna zapisa\u0107 zmian");
        }
        if (isWorkOnlyRemote()) {
            int count = 0;
            while (count < localRetryCount) {
                count++;
                try {
                    result = remoteController.customerCardFormatWrite(customerCardFormat);
                    notifyChange(RecordUtils.convert(result), DataType.CUSTOMER_CARD_FORMAT, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    if (count == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(count + retryDelay);
                    } catch (InterruptedException ie) {

                    }
                } catch (RecordException ex) {
                    throw new DatabaseException(PROCNAME + localUpdateError);
                }
            }
        } else {
            if (isRemote()) {
                int count = 0;
                while (count < localRetryCount) {
                    count++;
                    try {
                        result = remoteController.customerCardFormatWrite(customerCardFormat);
                        notifyChange(RecordUtils.convert(result), DataType.CUSTOMER_CARD_FORMAT, ChangeInfo.SAVE);
                        return result;
                    } catch (DatabaseException ex) {
                        if (count == localRetryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                throw ex;
                            }
                        }
                        try {
                            Thread.sleep(count + retryDelay);
                        } catch (InterruptedException ie) {

                        }
                    } catch (RecordException ex) {
                        throw new DatabaseException(PROCNAME + localUpdateError);
                    }
                }
            }
        }
        throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna zapisa\u0107 zmian");
    }

    @Override
    public DataRecord deleteCustomerCardFormat(ProductRef2 customerCardFormat) throws DatabaseException {
        final String PROCNAME = "[TMainDbController:customerCardFormatDeleteById]";
        DataRecord result = null;
        if (isLocalOnly()) {
            throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna usun\u0105\u0107 danych");
        }
        if (isWorkOnlyRemote()) {
            int count = 0;
            while (count < localRetryCount) {
                count++;
                try {
                    result = remoteController.customerCardFormatDelete(customerCardFormat);
                    notifyChange(RecordUtils.convert(result), DataType.CUSTOMER_CARD_FORMAT, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (count == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(count + retryDelay);
                    } catch (InterruptedException ie) {

                    }
                } catch (RecordException ex) {
                    throw new DatabaseException(PROCNAME + localUpdateError);
                }
            }
        } else {
            if (isRemote()) {
                int count = 0;
                while (count < localRetryCount) {
                    count++;
                    try {
                        result = remoteController.customerCardFormatDelete(customerCardFormat);
                        notifyChange(RecordUtils.convert(result), DataType.CUSTOMER_CARD_FORMAT, ChangeInfo.DELETE);
                        return result;
                    } catch (DatabaseException ex) {
                        if (count == localRetryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                throw ex;
                            }
                        }
                        try {
                            Thread.sleep(count + retryDelay);
                        } catch (InterruptedException ie) {

                        }
                    } catch (RecordException ex) {
                        throw new DatabaseException(PROCNAME + localUpdateError);
                    }
                }
            }
        }
        throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna usun\u0105\u0107 danych");
    }

    @Override
    public DataRecord getDiscountLevel(ProductRef2 discountLevel) throws DatabaseException {
        if (isLocalOnly()) {
            int count = 0;
            while (count < localRetryCount) {
                count++;
                try {
                    return localController.discountLevelRead(discountLevel);
                } catch (DatabaseException ex) {
                    // Local-only failures are rethrown as they are, and no mode flag is touched.
                    if (count == localRetryCount) {
                        throw ex;
                    }
                    try {
                        Thread.sleep(count + retryDelay);
                    } catch (InterruptedException ie) {

                    }
                }
            }
        } else {
            if (isWorkOnlyRemote()) {
                int count = 0;
                while (count < localRetryCount) {
                    count++;
                    try {
                        return remoteController.discountLevelRead(discountLevel);
                    } catch (DatabaseException ex) {
                        if (count == localRetryCount) {
                            if (!remoteController.isValid()) {
                                setRemoteConnection(false);
                            }
                            throw ex;
                        }
                        try {
                            Thread.sleep(count + retryDelay);
                        } catch (InterruptedException ie) {

                        }
                    }
                }
            } else {
                if (isRemote()) {
                    int count = 0;
                    while (count < localRetryCount) {
                        count++;
                        try {
                            return remoteController.discountLevelRead(discountLevel);
                        } catch (DatabaseException ex) {
                            if (count == localRetryCount) {
                                // A failure on a connection that still reports valid is rethrown
                                // rather than served locally.
                                if (remoteController.isValid()) {
                                    throw ex;
                                } else {
                                    setRemoteConnection(false);
                                    // After switching to local mode the same lookup is repeated
                                    // locally, and an exception there reaches the caller.
                                    return localController.discountLevelRead(discountLevel);
                                }
                            }
                            try {
                                Thread.sleep(count + retryDelay);
                            } catch (InterruptedException ie) {

                            }
                        }
                    }
                }
            }
        }
        // Reached when the link is marked down, or when localRetryCount allows no attempt in a
        // branch. That includes work-only-remote, so a read may then be served locally.
        return localController.discountLevelRead(discountLevel);
    }

    @Override
    public DataRecord writeDiscountLevel(DataRecord discountLevel) throws DatabaseException {
        final String PROCNAME = "[TMainDbController::discountLevelWrite]";
        DataRecord result = null;
        if (isLocalOnly()) {
            throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna zapisa\u0107 zmian");
        }
        if (isWorkOnlyRemote()) {
            int count = 0;
            while (count < localRetryCount) {
                count++;
                try {
                    result = remoteController.discountLevelWrite(discountLevel);
                    notifyChange(RecordUtils.convert(result), DataType.DISCOUNT_LEVEL, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    if (count == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(count + retryDelay);
                    } catch (InterruptedException ie) {

                    }
                } catch (RecordException ex) {
                    throw new DatabaseException(PROCNAME + localUpdateError);
                }
            }
        } else {
            if (isRemote()) {
                int count = 0;
                while (count < localRetryCount) {
                    count++;
                    try {
                        result = remoteController.discountLevelWrite(discountLevel);
                        notifyChange(RecordUtils.convert(result), DataType.DISCOUNT_LEVEL, ChangeInfo.SAVE);
                        return result;
                    } catch (DatabaseException ex) {
                        if (count == localRetryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                throw ex;
                            }
                        }
                        try {
                            Thread.sleep(count + retryDelay);
                        } catch (InterruptedException ie) {

                        }
                    } catch (RecordException ex) {
                        throw new DatabaseException(PROCNAME + localUpdateError);
                    }
                }
            }
        }
        throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna zapisa\u0107 zmian");
    }

    @Override
    public DataRecord deleteDiscountLevel(ProductRef2 discountLevel) throws DatabaseException {
        final String PROCNAME = "[TMainDbController::discountLevelDeleteById]";
        DataRecord result = null;
        if (isLocalOnly()) {
            throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna usun\u0105\u0107 danych");
        }
        if (isWorkOnlyRemote()) {
            int count = 0;
            while (count < localRetryCount) {
                count++;
                try {
                    result = remoteController.discountLevelDelete(discountLevel);
                    notifyChange(RecordUtils.convert(result), DataType.DISCOUNT_LEVEL, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (count == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(count + retryDelay);
                    } catch (InterruptedException ie) {

                    }
                } catch (RecordException ex) {
                    throw new DatabaseException(PROCNAME + localUpdateError);
                }
            }
        } else {
            if (isRemote()) {
                int count = 0;
                while (count < localRetryCount) {
                    count++;
                    try {
                        result = remoteController.discountLevelDelete(discountLevel);
                        notifyChange(RecordUtils.convert(result), DataType.DISCOUNT_LEVEL, ChangeInfo.DELETE);
                        return result;
                    } catch (DatabaseException ex) {
                        if (count == localRetryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                throw ex;
                            }
                        }
                        try {
                            Thread.sleep(count + retryDelay);
                        } catch (InterruptedException ie) {
                        }
                    } catch (RecordException ex) {
                        throw new DatabaseException(PROCNAME + localUpdateError);
                    }
                }
            }
        }
        throw new DatabaseException(PROCNAME + "Program pracuje na bazie lokalnej. Nie mo\u017cna usun\u0105\u0107 danych");
    }

    @Override
    public void synchronize() throws DatabaseException, ConfigException {
        if (isWorkOnlyRemote()) {
            int count = 0;
            while (count < retryCount) {
                count++;
                try {
                    remoteController.saveCashDesk();
                    return;
                } catch (DatabaseException ex) {
                    // In work-only-remote mode the last failure is rethrown, and local
                    // synchronization is never run.
                    if (count == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(count + retryDelay);
                    } catch (InterruptedException ie) {

                    }
                }
            }
        } else {
            // Gated by autoConnect, not by the remote-link flag, so synchronization still tries
            // the remote side after setRemoteConnection(false).
            if (isRemoteAvailable()) {
                int count = 0;
                while (count < retryCount) {
                    count++;
                    try {
                        remoteController.saveCashDesk();
                        return;
                    } catch (DatabaseException ex) {
                        if (count == retryCount) {
                            // A failure on a connection that still reports valid is rethrown
                            // without a local fallback.
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                // Only after marking the link lost does synchronization move to
                                // the local side, and its exceptions reach the caller.
                                localController.saveCashDesk();
                                return;
                            }
                        }
                        try {
                            Thread.sleep(count + retryDelay);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            } else {
                // With autoConnect false only the local side is synchronized, whatever the
                // remote-link flag says.
                localController.saveCashDesk();
                return;
            }
        }
    }

    /**
     * Reports autoCommit, the flag that setRemoteConnection switches. It is not a commit setting
     * despite the name.
     */
    private synchronized Boolean isRemote() {
        return autoCommit;
    }

    /**
     * Reads autoConnect without locking. Nothing in this class changes autoConnect, so
     * setRemoteConnection(false) does not affect it.
     */
    private Boolean isRemoteAvailable() {
        return autoConnect;
    }

    /**
     * Switches the remote-link flag that isRemote reads. It is synchronized with isRemote so that
     * readers see the current value. Called with false by the data methods after a final failed
     * attempt on an invalid connection.
     */
    synchronized void setRemoteConnection(Boolean remote) {
        String PROCNAME = "[TMainDbController:setRemoteConnection] ";
        if (!remote) {
            // Only a real change from remote to local enters this block. Repeated false calls
            // therefore neither rewrite the break time nor start another reconnect thread.
            if (autoCommit != remote) {
                autoCommit = remote;
                setRemoteWrite(false);
                DatePeriod d = null;
                try {
                    try {
                        // An earlier stored break time is kept if it parses, so the entry records
                        // when the link first dropped rather than the latest failure. An absent or
                        // unreadable value is ignored and replaced by the current time.
                        d = DateUtils.parse("yyyyMMddHHmmss", localController.readStringValue("PosPolaczenie", "Zerwanie"));
                    } catch (ConfigException3 | DatabaseException ex) {

                    }
                    // The value is stored as a 14-digit yyyyMMddHHmmss string. A failure to write
                    // it is swallowed so the switch to local mode still completes.
                    localController.writeStringValue("PosPolaczenie", "Zerwanie",
                            d != null ? d.format("yyyyMMddHHmmss") : DateUtils.now().format("yyyyMMddHHmmss"));
                } catch (DatabaseException | ConfigException ex) {

                }
                if (!isLocalOnly()) {
                    // The reconnect thread is started only on this transition and replaces the
                    // previous monitorThread reference. Priority 4 is one below
                    // Thread.NORM_PRIORITY (5).
                    ReconnectTask reconnectTask = new ReconnectTask(this, config);
                    monitorThread = new Thread(reconnectTask);
                    monitorThread.setPriority(4);
                    monitorThread.start();
                }
            }
        } else {
            // Setting true always assigns, with no change check. Listeners below are told on every
            // call, even when the state did not change.
            autoCommit = true;
        }
        // In local-only mode no listener is told and nothing is logged.
        if (!isLocalOnly()) {
            try {
                if (getConnectListeners() != null) {
                    ConnectionType connectionType;
                    if (isRemote()) {
                        connectionType = ConnectionType.DbRemoteAndLocal;
                    } else {
                        connectionType = ConnectionType.DbLocal;
                    }
                    ConnectionListener[] listeners = getConnectListeners();
                    // A listener that throws ends this loop, and the remaining listeners are not
                    // called. The Throwable is only logged as a warning, and the mode change made
                    // above stays in place.
                    for (int i = 0; i < listeners.length; i++) {
                        listeners[i].onConnectionChanged(connectionType);
                    }
                }
            } catch (Throwable ex) {
                getLogger().log(Level.WARNING,
                        PROCNAME + "Wyst\u0105pi\u0142 b\u0142\u0105d podczas wywyo\u0142ania ConnectListener.", ex);
            }
            if (isRemote()) {
                getLogger().log(Level.INFO,
                        PROCNAME + "Jest po\u0142\u0105czenie z baz\u0105 zdaln\u0105");
                // Reset so that the first loss after a reconnect is logged at once instead of
                // waiting out the one-minute window.
                lastSyncTime = 0L;
            } else {
                // For example, if the last message was logged at 1000000 ms, calls up to 1060000
                // ms stay silent and the next one after that logs again.
                long currentTime = System.currentTimeMillis();
                // report a missing connection at most once a minute
                if (currentTime > lastSyncTime + 60000L) {
                    getLogger().log(Level.INFO,
                            PROCNAME + "Nie ma po\u0142\u0105czenie z baz\u0105 zdaln\u0105");                   
                    lastSyncTime = currentTime;
                }
            }
        }
    }


    void setRemoteWrite(Boolean autoConnect) {
        // Stores the argument in autoConnect. The write target sent to listeners comes from
        // isRemoteAvailable(), not from this argument.
        this.autoConnect = autoConnect;
        try {
            // getConnectListeners() always returns an array, so this check never skips the block.
            if (getConnectListeners() != null) {
                WriteTarget writeTarget = null;
                if (isRemoteAvailable()) {
                    writeTarget = WriteTarget.DbWriteOnRemote;
                } else {
                    writeTarget = WriteTarget.DbWriteOnLocal;
                }
                ConnectionListener[] listenerArray = getConnectListeners();
                for (int i = 0; i < listenerArray.length; i++) {
                    listenerArray[i].setWriteTarget(writeTarget);
                }
            }
        } catch (Throwable e) {
            getLogger().log(Level.WARNING, "[TMainDbController:setRemoteWrite] Wystąpił błąd podczas wywyołania ConnectListener.", e);
        }
        // connectionMonitor starts null and must be set before this runs while the remote is
        // available.
        if (isRemoteAvailable()) {
            getLogger().log(Level.INFO, "[TMainDbController:setRemoteWrite] Zapis dokumentów do bazy zdalnej");
            connectionMonitor.refresh();
        } else {
            getLogger().log(Level.INFO, "[TMainDbController:setRemoteWrite] Zapis dokumentów do bazy lokalnej");
        }
    }

    /**
     * The logger is static and starts null. It must be assigned before any path that logs.
     */
    static Logger getLogger() {
        return logger;
    }

    /**
     * Static and synchronized on the class, so this flag is shared by all instances.
     */
    static synchronized boolean isWriting() {
        return initialized;
    }

    static synchronized void setWriting(boolean initialized) {
        MainDbController.initialized = initialized;
    }

    private Boolean remoteConnected = false;
    private Boolean remoteConnecting = false;

    /**
     * LotDataAccess Impl.
     *
     * @return DbResultSet
     * @throws unnamed.ConfigLoadException
     */
    @Override
    public RecordCursor readAll() throws DatabaseException {
        // Mode checks run in this order and the first match wins: local only, remote only, then
        // remote with local fallback. Read and setting paths test isRemote(), while the report,
        // status and operation methods test isRemoteAvailable().
        if (isLocalOnly()) {
            return localController.readAll();
        } else if (isWorkOnlyRemote()) {
            int index = 0;
            // Retried up to localRetryCount times. If localRetryCount is zero or less, the loop is
            // skipped and the read falls through to the local controller at the end.
            while (index < localRetryCount) {
                index++;
                try {
                    return remoteController.readAll();
                } catch (DatabaseException dbEx) {
                    if (index == localRetryCount) {
                        // Remote-only mode has no local fallback. The connection is marked down
                        // only when the remote controller reports itself invalid, and the error is
                        // always rethrown.
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            // The pause is index + retryDelay milliseconds, so it grows by 1 ms
                            // per attempt. With retryDelay 50 the waits are 51 ms, 52 ms and so
                            // on. With localRetryCount 1 there is a single attempt and this pause
                            // is never reached.
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
        } else if (isRemote()) {
            int index = 0;
            while (index < localRetryCount) {
                index++;
                try {
                    return remoteController.readAll();
                } catch (DatabaseException dbEx) {
                    if (index == localRetryCount) {
                        // A still-valid remote means the failure is not a connection loss, so it
                        // is rethrown. Otherwise the remote is marked down and this read is served
                        // locally.
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            return localController.readAll();
                        }
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
        }

        // Reached when no mode matches, or when a retry loop runs zero times.
        return localController.readAll();
    }

    @Override
    public RecordCursor loadStockItemsAll() throws DatabaseException {
        // Same mode handling and retries as readAll.
        return readAll();
    }

    @Override
    public String getSetting(String group, String key, String defaultValue) throws DatabaseException {
        // Single attempt, no retry. In fallback mode an invalid remote switches this read to
        // local.
        if (isLocalOnly()) {
            return localController.readConfigValue(group, key, defaultValue);

        } else if (isWorkOnlyRemote()) {
            try {
                return remoteController.readConfigValue(group, key, defaultValue);
            } catch (DatabaseException dbEx) {
                if (!remoteController.isValid()) {
                    setRemoteConnection(false);
                }
                throw dbEx;
            }

        } else if (isRemote()) {
            try {
                return remoteController.readConfigValue(group, key, defaultValue);
            } catch (DatabaseException dbEx) {
                if (remoteController.isValid()) {
                    throw dbEx;
                } else {
                    setRemoteConnection(false);
                    return localController.readConfigValue(group, key, defaultValue);
                }
            }

        }

        return localController.readConfigValue(group, key, defaultValue);

    }

    /**
     * LotDataAccess Impl.
     *
     * @throws unnamed.ConfigLoadException
     */
    @Override
    public String getSettingOrDefault(String group, String key, String defaultValue) throws DatabaseException {
        // Same routing as readConfigValue; both call readConfigValue on the controllers.
        if (isLocalOnly()) {
            return localController.readConfigValue(group, key, defaultValue);

        } else if (isWorkOnlyRemote()) {
            try {
                return remoteController.readConfigValue(group, key, defaultValue);
            } catch (DatabaseException dbEx) {
                if (!remoteController.isValid()) {
                    setRemoteConnection(false);
                }
                throw dbEx;
            }

        } else if (isRemote()) {
            try {
                return remoteController.readConfigValue(group, key, defaultValue);
            } catch (DatabaseException dbEx) {
                if (remoteController.isValid()) {
                    throw dbEx;
                } else {
                    setRemoteConnection(false);
                    return localController.readConfigValue(group, key, defaultValue);
                }
            }

        }

        return localController.readConfigValue(group, key, defaultValue);
    }

    /**
     * LotDataAccess Impl.
     *
     * @throws unnamed.ConfigLoadException
     */
    @Override
    public void putSetting(String group, String key, String value, String description) throws DatabaseException, ConfigException {
        if (isLocalOnly()) {
            int index = 0;
            // Only ConfigLoadException is retried. A ConfigSaveException from any controller
            // propagates at once, without retry or fallback.
            while (index < localRetryCount) {
                index++;
                try {
                    localController.writeSetting(group, key, value, description);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == localRetryCount) {
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
            // Reached only when localRetryCount is zero or less, in which case nothing is written.
            return;

        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < localRetryCount) {
                index++;
                try {
                    remoteController.writeSetting(group, key, value, description);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
            return;

        } else if (isRemote()) {
            int index = 0;
            while (index < localRetryCount) {
                index++;
                try {
                    remoteController.writeSetting(group, key, value, description);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            // The fallback write is attempted once; a failure here is thrown
                            // directly.
                            localController.writeSetting(group, key, value, description);
                            return;
                        }
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
            return;

        }

        // No mode matched, so the setting is written locally without retry.
        localController.writeSetting(group, key, value, description);

    }

    synchronized PcmDbController getRemoteController() {
        return remoteController;
    }

    DbController getLocalController() {
        return localController;
    }

    synchronized PcmDbController getSyncController() {
        return backupController;
    }

    /**
     * Requires listeners2 to be assigned, since it starts null. Matching listeners are updated on
     * the calling thread under this object's lock, before the asynchronous task is queued.
     */
    synchronized void notifyChange(DataRecord record, DataType dataType, ChangeInfo changeInfo) {
        DataListener2 listener = null;
        for (int i = 0; i < listeners2.size(); i++) {
            listener = (DataListener2) listeners2.get(i);
            if (listener.getType() == dataType) {
                try {
                    listener.load(RecordUtils.toCursor(record), true);
                } catch (RecordException ex) {
                    // A failure for one listener is logged and does not stop the other listeners
                    // or the queued task.
                    getLogger().log(Level.INFO, "[RunLocDatabaseUpdate:run]", ex);
                }
            }
        }

        // The executor has one thread, so queued notifications run one at a time in submission
        // order. The string argument is only the value the returned Future would yield, and the
        // Future is not kept.
        executor.submit(new NotifyTask(this, record, dataType, changeInfo), "notifyChange");

    }

    /**
     * Wywowałanie aktualizacji list
     *
     * @param resultSet
     */
    synchronized void dispatchResult(RecordCursor resultSet, DataType dataType) {
        // The same result set goes to every listener registered for dataType. When none match, it
        // is closed here; otherwise the listeners own it. Requires listeners2 to be non-null.
        DataListener2 listener = null;
        boolean found = false;
        for (int i = 0; i < listeners2.size(); i++) {
            listener = (DataListener2) listeners2.get(i);
            if (listener.getType() == dataType) {
                found = true;
                listener.load(resultSet, false);
            }
        }
        if (!found) {
            resultSet.close();
        }
    }

    /**
     * Zwraca status polecenia zamknięcia zmiany dla bazy zdalnej
     */
    public Boolean getRemoteStatus() throws DatabaseException {
        // Local-only mode yields false rather than an error, and false is also returned when the
        // remote is lost during the retries. Only a failure while the remote stays valid, or any
        // final failure in remote-only mode, reaches the caller.
        if (isLocalOnly()) {
            return false;
        } else if (isWorkOnlyRemote()) {
            int index = 0;
            // Up to retryCount attempts, 3 by default. With retryDelay 50 the waits between them
            // are 51 ms and 52 ms.
            while (index < retryCount) {
                index++;
                try {
                    return remoteController.isCloseShiftRequested();
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        } else if (isRemoteAvailable()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    return remoteController.isCloseShiftRequested();
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            return false;
                        }
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        }

        return false;

    }

    /**
     * Zmienia status polecenia zamknięcia zmiany dla bazy zdalnej
     */
    public void setRemoteFiscalReport(RequestStatus reportStatus, String closeShiftId) throws DatabaseException, ConfigException {
        // Needs the remote database, so local-only mode and the no-match case throw. If the remote
        // turns invalid during the retries, the status is not written and the method returns
        // normally.
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:setRemoteFiscalReaport]Brak połączenia z bazą zdalną");

        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    remoteController.writeCloseShiftStatus(reportStatus, closeShiftId);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        } else if (isRemoteAvailable()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    remoteController.writeCloseShiftStatus(reportStatus, closeShiftId);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            return;
                        }
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        } else {
            throw new DatabaseException("[TMainDbController:setRemoteFiscalReaport]Brak połączenia z bazą zdalną");
        }

    }

    @Override
    public synchronized void setCacheHolder(CacheHolder aCacheHolder) {
        cache = aCacheHolder;
    }

    synchronized CacheHolder getFiscalListener() {
        return cache;
    }

    /**
     * Klucz miejsca przechowywania danych lokalnych
     */
    @Override
    public String getLocation() {
        // Returns getLastNumber() of the controller for the current mode. The literal "lokalny" is
        // returned only when no mode matches.
        if (isLocalOnly()) {
            return localController.getConfigId();

        } else if (isWorkOnlyRemote()) {
            return remoteController.getConfigId();

        } else if (isRemote()) {
            return remoteController.getConfigId();

        }

        return "lokalny";
    }

    /**
     * Podaje liczbę elementów przekazanych do zapamiętania.
     */
    @Override
    public int getPosNumber() {
        // No retry or fallback; the count comes straight from the controller for the current mode.
        if (isLocalOnly()) {
            return localController.getCount();

        } else if (isWorkOnlyRemote()) {
            return remoteController.getCount();

        } else if (isRemote()) {
            return remoteController.getCount();

        }

        return localController.getCount();
    }

    @Override
    public ProductRef2 getStation() {
        if (isLocalOnly()) {
            return localController.getPrinter();

        } else if (isWorkOnlyRemote()) {
            return remoteController.getPrinter();

        } else if (isRemote()) {
            return remoteController.getPrinter();

        }
        return localController.getPrinter();
    }

    @Override
    public void writeDisabledFlag(String group, String flag, String value) throws DatabaseException, ConfigException {
        // Flag writes are not retried, and a failure does not change the connection state.
        if (isLocalOnly()) {
            localController.writeDisabledFlag(group, flag, value);

        } else if (isWorkOnlyRemote()) {
            remoteController.writeDisabledFlag(group, flag, value);

        } else if (isRemote()) {
            remoteController.writeDisabledFlag(group, flag, value);

        } else {
            localController.writeDisabledFlag(group, flag, value);
        }
    }

    @Override
    public void writeEnabledFlag(String group, String flag, String value) throws DatabaseException, ConfigException {
        if (isLocalOnly()) {
            localController.writeEnabledFlag(group, flag, value);

        } else if (isWorkOnlyRemote()) {
            remoteController.writeEnabledFlag(group, flag, value);

        } else if (isRemote()) {
            remoteController.writeEnabledFlag(group, flag, value);

        } else {
            localController.writeEnabledFlag(group, flag, value);
        }

    }

    /**
     * Rejestracja listenera. Do listenera wysyłane są informacje o zmianie w
     * trybie
     */
    @Override
    public void addConnectListener(ConnectionListener listener) {
        // After registering, the current mode, write target and connection event are pushed to
        // every listener, not only the new one.
        registerListener(listener);

        ConnectionListener[] listenerArray = getConnectListeners();
        for (int i = 0; i < listenerArray.length; i++) {
            if (isRemote()) {
                listenerArray[i].setMode(ConnectionType.DbRemoteAndLocal);
            } else {
                listenerArray[i].setMode(ConnectionType.DbLocal);
            }

            if (isRemoteAvailable()) {
                listenerArray[i].setWriteTarget(WriteTarget.DbWriteOnRemote);
            } else {
                listenerArray[i].setWriteTarget(WriteTarget.DbWriteOnLocal);
            }
            // Sends DbDisconnect whenever isWorkOnlyRemote() is true and DbConnnect otherwise. The
            // attached lastError starts null.
            listenerArray[i].onConnectionEvent(isWorkOnlyRemote() ? ConnectionEvent.DbDisconnect : ConnectionEvent.DbConnnect, lastError);
        }
    }

    /**
     * Wyrejestrowanie listenera ConnectionListenera
     */
    @Override
    public void removeConnectListener(ConnectionListener listener) {
        unregisterListener(listener);
    }

    synchronized ConnectionListener[] getConnectListeners() {
        // Returns a copy taken under the lock, so callers can iterate and call listeners without
        // holding it while others register or unregister. The array is empty when no listener is
        // registered.
        ConnectionListener[] listenerArray = new ConnectionListener[listeners.size()];
        for (int i = 0; i < listeners.size(); i++) {
            listenerArray[i] = (ConnectionListener) listeners.get(i);
        }
        return listenerArray;
    }

    synchronized void registerListener(ConnectionListener listener) {
        // The contains check uses equals, so registering the same listener twice keeps one entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    synchronized void unregisterListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Zwraca status polecenia raportu okresowego dla bazy zdalnej
     */
    public Boolean getRemoteFlag() throws DatabaseException {
        // Same contract as getRemoteStatus: false in local-only mode, when no mode matches, or
        // when the remote is lost during the retries.
        if (isLocalOnly()) {
            return false;
        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    return remoteController.isPeriodReportRequested();
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        } else if (isRemoteAvailable()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    return remoteController.isPeriodReportRequested();
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            return false;
                        }
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        }
        return false;
    }

    /**
     * Zwraca dane raportu okresowego bazy zdalnej
     */
    public DataRecord getRemotePeriodReportData() throws DatabaseException {
        // Has no local source. Throws in local-only mode, when no mode matches, and when the
        // remote is lost during the retries.
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:getRemotePeriodReportData]Brak połączenia z bazą zdalną");

        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    return remoteController.getPeriodReportData();
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        } else if (isRemoteAvailable()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    return remoteController.getPeriodReportData();
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                        }
                    }
                    // This sleep also runs after the last attempt once the remote has been marked
                    // disconnected. The loop then ends and the method throws the no-connection
                    // exception below.
                    try {
                        Thread.sleep(index + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }

        }
        throw new DatabaseException("[TMainDbController:getRemotePeriodReportData]Brak połączenia z bazą zdalną");
    }

    /**
     * Zmienia status polecenia raportu okresowego dla bazy zdalnej
     */
    public void setRemotePeriodReport(RequestStatus reportStatus, String closePeriodId) throws DatabaseException, ConfigException {
        // Same contract as setRemoteFiscalReport: requires the remote and returns normally without
        // writing if the remote is lost during the retries.
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:setRemotePeriodReaport]Brak połączenia z bazą zdalną");
        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    remoteController.writePeriodReportStatus(reportStatus, closePeriodId);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
            return;

        } else if (isRemoteAvailable()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    remoteController.writePeriodReportStatus(reportStatus, closePeriodId);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            return;
                        }
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
            return;

        } else {
            throw new DatabaseException("[TMainDbController:setRemotePeriodReaport]Brak połączenia z bazą zdalną");
        }
    }

    @Override
    public void setDataHolder(DataHolder aDataHolder) {
        this.dataHolder = aDataHolder;
    }

    synchronized DataHolder getPeriodListener() {
        return dataHolder;
    }

    @Override
    public synchronized void setConnectionHolder(ConnectionHolder aListener) {
        this.listener = aListener;
    }

    public boolean hasConfigParamReload(ConfigParam flag) throws DatabaseException {
        // Same contract as getRemoteStatus: false in local-only mode, when no mode matches, or
        // when the remote is lost during the retries.
        if (isLocalOnly()) {
            return false;
        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    return remoteController.isRequested(flag);
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        } else if (isRemoteAvailable()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    return remoteController.isRequested(flag);
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            return false;
                        }
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        }
        return false;
    }

    /**
     * Zmienia status polecenia przeładowania parametru dla bazy zdalnej
     */
    public void setConfigParamReloadStatus(ConfigParam reloadFlag, RequestStatus reportStatus, String closePeriodId) throws DatabaseException, ConfigException {
        // Same contract as setRemoteFiscalReport: throws without a remote, and returns without
        // writing if the remote is lost during the retries.
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:setConfigParamReloadStatus]Brak połączenia z bazą zdalną");

        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {

                    remoteController.writeConfigParamStatus(reloadFlag, reportStatus, closePeriodId);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
            return;

        } else if (isRemoteAvailable()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {

                    remoteController.writeConfigParamStatus(reloadFlag, reportStatus, closePeriodId);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            return;
                        }
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
            return;

        } else {
            throw new DatabaseException("[TMainDbController:setConfigParamReloadStatus]Brak połączenia z bazą zdalną");
        }
    }

    /**
     * Przesyła do bazy zdalnej polecenie przeładowania parametru.
     */
    @Override
    public void writeConfigParamReload(String param, ConfigParam reloadFlag) throws DatabaseException, ConfigException {
        // Same contract as setRemoteFiscalReport: throws without a remote, and returns without
        // writing if the remote is lost during the retries.
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:writeConfigParamReload]Brak połączenia z bazą zdalną");

        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    remoteController.setConfigParamRequest(param, reloadFlag);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
            return;

        } else if (isRemoteAvailable()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    remoteController.setConfigParamRequest(param, reloadFlag);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            return;
                        }
                    } else {

                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        } else {
            throw new DatabaseException("[TMainDbController:writeConfigParamReload]Brak połączenia z bazą zdalną");
        }
    }

    public synchronized ConnectionHolder getConfigListener() {
        return listener;
    }

    @Override
    public void logOperation(ControlledOperation controlledOperation, ProductRef2 contractor, String value) throws DatabaseException, ConfigException {
        if (isLocalOnly()) {
            // Local-only operations are retried retryCount times, unlike writeSetting, which uses
            // localRetryCount.
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    localController.controlOperator(controlledOperation, contractor, value);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
            return;

        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    remoteController.controlOperator(controlledOperation, contractor, value);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
            return;

        } else if (isRemoteAvailable()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    // Remote and local run in one try block. A ConfigLoadException from the local
                    // call therefore counts as a failed attempt, and the next attempt repeats the
                    // remote call. After the last attempt, if the remote is invalid, only the
                    // local call is made.
                    remoteController.controlOperator(controlledOperation, contractor, value);
                    localController.controlOperator(controlledOperation, contractor, value);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            localController.controlOperator(controlledOperation, contractor, value);
                            return;
                        }
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }
            return;

        } else {
            // No mode matched, so the operation runs locally, once.
            localController.controlOperator(controlledOperation, contractor, value);
        }
    }

    @Override
    public DataRecord writeCardTransfer(DataRecord record) throws DatabaseException, ConfigException {
        // In fallback mode the transfer is written to one database only: the remote, or the local
        // one after the remote is lost.
        if (isLocalOnly()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    return localController.cardTransferWrite(record);
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    return remoteController.cardTransferWrite(record);
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw dbEx;
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        } else if (isRemoteAvailable()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    return remoteController.cardTransferWrite(record);
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            return localController.cardTransferWrite(record);
                        }
                    } else {
                        try {
                            Thread.sleep(index + retryDelay);
                        } catch (InterruptedException ex) {
                        }
                    }

                }
            }

        }

        // Reached when no mode matches, or when retryCount is zero or less.
        return localController.cardTransferWrite(record);
    }

    private boolean systemMessage = false;
    private Boolean stopped = false;
    /**
     * Zamknięcie zmiany wymaga połączenia z bazą zdalną.
     */
    private Boolean requireRemoteToCloseShift = false;
    private boolean paused = false;
    private boolean reconnectEnabled = true;
    private boolean syncEnabled = true;
    /**
     * Operacje logowania i wylogowania wykonywane są tylko na bazie lokalnej.
     */
    private boolean forceLocal = false;

    @Override
    public void startSyncThreads(CacheMode cacheMode, ShiftFilterParams shiftFilterParams) {
        // Controllers start in this order, and an exception from one leaves the ones after it
        // unstarted.
        remoteController.start(cacheMode, shiftFilterParams);
        localController.start(cacheMode, shiftFilterParams);
        backupController.start(cacheMode, shiftFilterParams);
    }

    @Override
    public void cashierLogOut(ProductRef2 product) throws DatabaseException, ConfigException {
        // There is no local cashier logout. Both local-only mode and the case where no remote mode
        // applies are refused.
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:cashierLogOut]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
        } else if (isWorkOnlyRemote()) {
            remoteController.cashierLogOut(product);
        } else if (isRemote()) {
            remoteController.cashierLogOut(product);
        } else {
            throw new DatabaseException("[TMainDbController:cashierLogOut]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
        }
    }

    @Override
    public boolean isCashierLoggedIn(ProductRef2 product) throws DatabaseException {
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:cashierLogInCheck]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
        } else if (isWorkOnlyRemote()) {
            return remoteController.isCashierLoggedIn(product);
        } else if (isRemote()) {
            return remoteController.isCashierLoggedIn(product);
        } else {
            throw new DatabaseException("[TMainDbController:cashierLogInCheck]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
        }
    }

    @Override
    public boolean isConnected(String terminal) throws DatabaseException {
        if (isLocalOnly()) {
            return localController.isConnected(terminal);
        } else if (isWorkOnlyRemote()) {
            try {
                return remoteController.isConnected(terminal);
            } catch (DatabaseException e) {
                // In work-only-remote mode a failure marks the connection down when it is no
                // longer valid, but it is still thrown because there is no local answer.
                if (!remoteController.isValid()) {
                    setRemoteConnection(false);
                }
                throw e;
            }
        } else if (isRemote()) {
            try {
                return remoteController.isConnected(terminal);
            } catch (DatabaseException e) {
                // An error while the remote controller is still valid goes to the caller. Only a
                // lost connection switches the answer to the local controller.
                if (remoteController.isValid()) {
                    throw e;
                } else {
                    setRemoteConnection(false);
                    return localController.isConnected(terminal);
                }
            }
        } else {
            return localController.isConnected(terminal);
        }
    }

    @Override
    public void runFirstSynchronization(Callback cache) throws DatabaseException, SynchronizationException {
        /*
         The synchronization runs on its own thread with a slightly lowered priority,
         while the calling thread waits for the connection to complete.
         */
        cache2 = cache;
        // From here on hasCache() is true for any non-null cache, even if the synchronization
        // below throws.
        try {
            if (cache != null) {
                ConnectionMonitor monitor = new ConnectionMonitor(this, config, cache, false, mode);
                Thread thread = new Thread(monitor, "Pierwsza synchronizacja danych");
                // NORM_PRIORITY - 1 is 4, one step below the default priority of 5.
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.start();
                // This blocks until the cache reports completion, and the monitor's outcome is
                // read only afterwards. error is checked before failure, so when both are set only
                // error is thrown.
                cache.waitForCompletion();

                if (monitor.error != null) {
                    throw monitor.error;
                }

                if (monitor.failure != null) {
                    throw monitor.failure;
                }
            }
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Operacja przerwana", ex);
        } finally {
            // This runs on every outcome, including a null cache and a thrown error: the monitor
            // is released and the background sync thread is started. Thread.start throws
            // IllegalThreadStateException when the same thread is started twice, so a second call
            // to this method fails here.
            ConnectionMonitor.release();
            syncThread.setPriority(Thread.NORM_PRIORITY - 1);
            syncThread.start();
        }

    }

    @Override
    public boolean isDatabaseEmpty() {
        // True once firstSynchronization has been given a non-null cache, whether or not that
        // synchronization succeeded.
        return (cache2 != null);
    }

    @Override
    public boolean runFullSynchronization(Callback cache) throws DatabaseException, SynchronizationException {
        try {
            // The connection monitor stays paused for the whole synchronization and is resumed in
            // the finally, also when the sync throws or the cache is null.
            connectionMonitor.pause();
            if (cache != null) {
                ConnectionMonitor monitor = new ConnectionMonitor(this, config, cache, true, mode);
                Thread thread = new Thread(monitor, "Pe\u0142na synchronizacja danych");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.start();
                cache.waitForCompletion();

                if (monitor.error != null) {
                    throw monitor.error;
                }
                if (monitor.failure != null) {
                    throw monitor.failure;
                }
            }
        } catch (InterruptedOperationException ex) {
            throw new DatabaseException("Operacja przerwana", ex);
        } finally {
            connectionMonitor.resume();
        }
        // Failures surface only as exceptions; a normal return is always true.
        return true;
    }

    public Amount readPointsByCard(String kont) throws DatabaseException {
        if (isLocalOnly()) {
            return remoteController.getCardPoints(kont);
        } else if (isWorkOnlyRemote()) {
            return remoteController.getCardPoints(kont);
        } else if (isRemote()) {
            return remoteController.getCardPoints(kont);
        }
        // When no remote mode applies the call is refused instead of being answered locally.
        throw new DatabaseException("[TMainDbController:readPointsByCard]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
    }

    @Override
    public DataRecord createInvoiceForReceipt(DataRecord source) throws DatabaseException {
        if (isLocalOnly()) {
            return remoteController.printInvoice(source);
        } else if (isWorkOnlyRemote()) {
            return remoteController.printInvoice(source);
        } else if (isRemoteAvailable()) {
            return remoteController.printInvoice(source);
        }
        throw new DatabaseException("[TMainDbController:createInvoiceForReceipt]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
    }

    // written on the back office, like the invoice it corrects
    @Override
    public DataRecord writeRefundInvoice(DataRecord refund) throws DatabaseException {
        if (isLocalOnly() || isWorkOnlyRemote() || isRemoteAvailable()) {
            return remoteController.writeRefundInvoice(refund);
        }
        throw new DatabaseException("[TMainDbController:writeRefundInvoice]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
    }

    @Override
    public DataRecord readShopInfo(boolean createNew) throws DatabaseException {
        if (isLocalOnly()) {
            int attempt = 0;
            // localRetryCount is 1, so the shift document is fetched once and no sleep happens.
            // With a value below 1 the loop is skipped and the local controller answers at the
            // end.
            while (attempt < localRetryCount) {
                attempt++;
                try {
                    return remoteController.getShiftDocument(false);
                } catch (DatabaseException e) {
                    if (attempt == localRetryCount) {
                        throw e;
                    }
                    try {
                        // The pause grows by one millisecond per attempt. With retryDelay 50 it is
                        // 51 ms after the first failure and 52 ms after the second. In this method
                        // the last attempt always returns or throws before reaching the sleep.
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException e2) {

                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int attempt = 0;
            while (attempt < localRetryCount) {
                attempt++;
                try {
                    return remoteController.getShiftDocument(false);
                } catch (DatabaseException e) {
                    if (attempt == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException e2) {

                    }
                }
            }
        } else if (isRemote()) {
            int attempt = 0;
            while (attempt < localRetryCount) {
                attempt++;
                try {
                    return remoteController.getShiftDocument(false);
                } catch (DatabaseException e) {
                    if (attempt == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw e;
                        } else {
                            setRemoteConnection(Boolean.valueOf(false));
                            // Only a connection that no longer reports isValid() falls back to the
                            // local shift document. An error on a valid connection reaches the
                            // caller.
                            return localController.getShiftDocument(false);
                        }
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException e2) {

                    }
                }
            }
        }
        // Reached when no remote mode applies, or when localRetryCount is below 1.
        return localController.getShiftDocument(false);
    }

    @Override
    public void shopInfoWrite(DataRecord shopInfo) throws DatabaseException {
        if (isLocalOnly()) {
            remoteController.storeDocument(shopInfo);
        } else if (isWorkOnlyRemote()) {
            remoteController.storeDocument(shopInfo);
        } else if (isRemoteAvailable()) {
            remoteController.storeDocument(shopInfo);
        } else {
            throw new DatabaseException("[TMainDbController:shopInfoWrite]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
        }
    }

    @Override
    public RecordList getOperatorShifts() throws DatabaseException {
        RecordList list = null;
        if (isLocalOnly()) {
            int attempt = 0;
            // With retryCount 3 the remote list is tried three times, sleeping 51 and 52 ms in
            // between, before the local list is used. In this method only this branch falls back
            // to local instead of rethrowing.
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.getOperators();
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        return localController.getOperators();
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.getOperators();
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.getOperators();
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        throw e;
                    } else {
                        try {
                            Thread.sleep(attempt + retryDelay);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
        } else {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    list = localController.getOperators();
                    // break keeps the local result in list. If retryCount is below 1 nothing runs
                    // and null is returned.
                    break;
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        throw e;
                    } else {
                        try {
                            Thread.sleep(attempt + retryDelay);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    public DataRecord loginOperator(ProductRef2 productRef, LoginHandler loginParams, DataRecord receipt, boolean printReceipt) throws CashierLoginException {
        DataRecord result = null;
        // forceLocal is tested before any remote mode, so while it is set the login never reaches
        // the remote controller, whatever the connection state.
        if (forceLocal) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return localController.loginOperator(productRef, loginParams, receipt, printReceipt);
                } catch (CashierLoginException e) {
                    if (attempt == retryCount) {
                        throw e;
                    } else {
                        try {
                            Thread.sleep(attempt + retryDelay);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.loginOperator(productRef, loginParams, receipt, printReceipt);
                } catch (CashierLoginException e) {
                    if (attempt == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    result = remoteController.loginOperator(productRef, loginParams, receipt, printReceipt);
                    try {
                        // The local copy of the login runs with printing suppressed. resumePrint
                        // follows whether that copy succeeded or threw CashierLoginException.
                        localController.suppressPrint(true);
                        localController.loginOperator(productRef, loginParams, receipt, printReceipt);
                    } catch (CashierLoginException ee) {
                        // a failure of the local copy does not affect the remote result
                    }
                    localController.resumePrint();
                    return result;
                } catch (CashierLoginException e) {
                    if (attempt == retryCount) {
                        if (remoteController.isValid()) {
                            throw e;
                        } else {
                            // After the last attempt an invalid connection is marked down and the
                            // login is done once on the local controller, without retries. Its
                            // exception goes straight to the caller.
                            setRemoteConnection(Boolean.valueOf(false));
                            return localController.loginOperator(productRef, loginParams, receipt, printReceipt);
                        }
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        // Reached when no branch applies, or when retryCount is below 1; the login is then made
        // locally.
        return localController.loginOperator(productRef, loginParams, receipt, printReceipt);
    }

    @Override
    public RecordCursor listOperatorChanges(DatePeriod documentDate, DatePeriod documentNumber, ProductRef2 productRef) throws DatabaseException {
        // Sent straight to the remote controller in every mode, with no retry and no fallback.
        return remoteController.loadRei(documentDate, documentNumber, productRef);
    }

    @Override
    public RecordCursor readNonCancelReceipts(DatePeriod period1, DatePeriod period2, String string1, String string2, ProductRef2 productRef, ProductRef2 productRef2) throws DatabaseException {
        return readReceiptList(21, period1, period2, string1, string2, productRef);
    }

    @Override
    public DataRecord readReceiptForPrint(ProductRef2 productRef, boolean bool) throws DatabaseException {
        DataRecord result = null;
        // Every remote mode retries the same way and never falls back to the local controller.
        // When no remote mode applies the call is refused.
        if (isLocalOnly()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.getReceipt(productRef, false);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.getReceipt(productRef, false);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.getReceipt(productRef, false);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else {
            throw new DatabaseException("[TMainDbController:receiptReadById]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
        }
        // Reachable only when retryCount is below 1, since every attempt either returns or throws
        // on the last round.
        return result;
    }

    @Override
    public DataRecord readReceiptByPos(int type, int id) throws DatabaseException {
        DataRecord result = null;
        if (isLocalOnly()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.getDocumentById(type, id);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.getDocumentById(type, id);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.getDocumentById(type, id);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else {
            throw new DatabaseException("[TMainDbController:receiptReadById]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
        }
        // Reachable only when retryCount is below 1, as in getReceipt.
        return result;
    }

    @Override
    public DataRecord closeShiftWithDocument(ProductRef2 productRef, boolean onlineRequest, DataRecord options) throws DatabaseException {
        // As in loginOperator, forceLocal wins over every remote mode, so the logout is done only
        // on the local controller.
        if (forceLocal) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return localController.logoutOperator(productRef, onlineRequest, options);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.logoutOperator(productRef, onlineRequest, options);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    DataRecord dataRecord = remoteController.logoutOperator(productRef, onlineRequest, options);
                    // A DatabaseException from the local copy is caught by the outer handler just
                    // like a remote one. The remote logout is then repeated together with it until
                    // retryCount runs out, and resumePrint still runs in the finally every time.
                    try {
                        localController.suppressPrint(true);
                        localController.logoutOperator(productRef, onlineRequest, options);
                        return dataRecord;
                    } finally {
                        localController.resumePrint();
                    }
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (remoteController.isValid()) {
                            throw e;
                        } else {
                            setRemoteConnection(Boolean.valueOf(false));
                            // With requireRemoteToCloseShift set, an online request is refused
                            // rather than done locally once the remote connection is found down.
                            if (onlineRequest && requireRemoteToCloseShift) {
                                throw new DatabaseException("Nie mo\u017cna zamkn\u0105\u0107 zmiany, poniewa\u017c nie ma po\u0142\u0105czenia z baz\u0105 zdaln\u0105");
                            }
                            return localController.logoutOperator(productRef, onlineRequest, options);
                        }
                    } else {
                        try {
                            Thread.sleep(attempt + retryDelay);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
        }
        // The same rule covers paths that never reached the remote database, such as no remote
        // mode applying.
        if (onlineRequest && requireRemoteToCloseShift) {
            throw new DatabaseException("Nie mo\u017cna zamkn\u0105\u0107 zmiany, poniewa\u017c nie ma po\u0142\u0105czenia z baz\u0105 zdaln\u0105");
        }
        return localController.logoutOperator(productRef, onlineRequest, options);
    }

    @Override
    public DataRecord readDocDescriptions(DataRequest doc) throws DatabaseException {
        if (isLocalOnly()) {
            try {
                return localController.getDocumentDefinition(doc);
            } catch (DatabaseException e) {
                throw e;
            }
        } else if (isWorkOnlyRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.getDocumentDefinition(doc);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.getDocumentDefinition(doc);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (remoteController.isValid()) {
                            throw e;
                        } else {
                            // The invalid connection is marked down, but the loop runs to its end,
                            // sleep included. The document is then created locally by the final
                            // return.
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        return localController.getDocumentDefinition(doc);
    }

    @Override
    public void writeDocDescriptions(DataRequest source, boolean onlineRequest, String[] rcptOptions) throws DatabaseException {
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:receiptReadById]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
        } else if (isWorkOnlyRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    remoteController.setDocumentDefinition(source, onlineRequest, rcptOptions);
                    return;
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            // Unlike createDocument, running out of attempts with the connection marked down does
            // not lead to a local send. Control falls through to the exception below.
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    remoteController.setDocumentDefinition(source, onlineRequest, rcptOptions);
                    return;
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (remoteController.isValid()) {
                            throw e;
                        } else {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        // Every path that does not complete a remote send ends here, including modes where no
        // remote branch applies.
        throw new DatabaseException("[TMainDbController:receiptReadById]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
    }

    @Override
    public DataRecord buildSaleResult(DataRecord sourceDoc) throws DatabaseException {
        // Only isRemote() selects the remote path here. In any other mode, and when an invalid
        // remote connection gives up, the refund is made locally.
        if (isRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.writeRefundReceipt(sourceDoc);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (remoteController.isValid()) {
                            throw e;
                        } else {
                            setRemoteConnection(Boolean.valueOf(false));
                            return localController.writeRefundReceipt(sourceDoc);
                        }
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        return localController.writeRefundReceipt(sourceDoc);
    }

    @Override
    public pl.com.galnolix.pcpos7.application.main.Display createDisplay() throws DatabaseException {
        // Only isRemote() selects the remote path here. Every other case, including a lost
        // connection after the last attempt, builds the display locally.
        if (isRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.createDisplay();
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (remoteController.isValid()) {
                            throw e;
                        } else {
                            setRemoteConnection(Boolean.valueOf(false));
                            return localController.createDisplay();
                        }
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        return localController.createDisplay();
    }

    @Override
    public RecordCursor readExternalReleases(DatePeriod period1, DatePeriod period2, String string1, String string2, ProductRef2 productRef) throws DatabaseException {
        return readReceiptList(36, period1, period2, string1, string2, productRef);
    }

    /**
     * Content selects the remote query: 8 - readDocsByDateType, 21 - getReport,
     * 36 - readDocsByDate, any other - getReport without a product.
     */
    public RecordCursor readReceiptList(int content, DatePeriod period1, DatePeriod period2, String string1, String string2, ProductRef2 productRef) throws DatabaseException {
        // Only content 21 passes productRef; the other queries run with no product. No branch
        // falls back to local, so the last remote error reaches the caller.
        if (isLocalOnly()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    switch (content) {
                        case 8:
                            return remoteController.readType8DocumentList(period1, period2, string1, string2, null);
                        case 21:
                            return remoteController.getReport(period1, period2, string1, string2, productRef, null);
                        case 36:
                            return remoteController.readInvoiceList(period1, period2, string1, string2, null);
                        default:
                            return remoteController.getReport(period1, period2, string1, string2, null, null);
                    }
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    switch (content) {
                        case 8:
                            return remoteController.readType8DocumentList(period1, period2, string1, string2, null);
                        case 21:
                            return remoteController.getReport(period1, period2, string1, string2, productRef, null);
                        case 36:
                            return remoteController.readInvoiceList(period1, period2, string1, string2, null);
                        default:
                            return remoteController.getReport(period1, period2, string1, string2, null, null);
                    }
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    switch (content) {
                        case 8:
                            return remoteController.readType8DocumentList(period1, period2, string1, string2, null);
                        case 21:
                            return remoteController.getReport(period1, period2, string1, string2, productRef, null);
                        case 36:
                            return remoteController.readInvoiceList(period1, period2, string1, string2, null);
                        default:
                            return remoteController.getReport(period1, period2, string1, string2, null, null);
                    }
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(Boolean.valueOf(false));
                        }
                        throw e;
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } else {
            throw new DatabaseException("[TMainDbController:readReceiptList]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
        }
        // Reachable only when retryCount is below 1.
        return null;
    }

    @Override
    public RecordCursor readDocsByDateType(DatePeriod documentDate, DatePeriod documentType, String string1, String string2, ProductRef2 productRef) throws DatabaseException {
        return readReceiptList(8, documentDate, documentType, string1, string2, productRef);
    }


//<editor-fold defaultstate="collapsed" desc="Zmienne i stale prywatne">

    Callback accessLatch = null;

    /**
     * <p/>
     * Odczyt paragonu o wskazanym identyfikatorze z bazy zdalnej, z ponawianiem
     * prob.
     *
     * @param transaction Identyfikator paragonu
     * @return Odczytany paragon
     * @throws ConfigLoadException Blad odczytu lub brak obslugi na bazie
     * lokalnej
     */
    @Override
    public DataRecord readReceiptById(ProductRef2 transaction) throws DatabaseException {
        // The result stays null only when retryCount is zero or less, because every attempt either
        // breaks with a value or, on the last try, throws. All three accepted branches read
        // through remoteController; the mode checks only decide whether the call is made at all.
        DataRecord result = null;

        //TUTAJ DECYDUEM GDZIE SIE POLACZYC, DO CZEGO SIE POLACZYC...
        //bo nie mozemy nigdy pewnie jestesmy na 100% ze jestesmy polaczeni...
        if (this.isLocalOnly()) {
            int i = 0;
            // This makes up to retryCount attempts. Only ConfigLoadException is retried; any other
            // exception leaves at once, with no pause and no connection check.
            while (i < retryCount) {
                //    prba polaczenia...
                try {
                    result = remoteController.findTransactionDocument(transaction);
                    break;
                } catch (DatabaseException ex) {
                    //jesli coz nie wyszlo
                    i++;
                    // The connection is checked only after the last attempt. It is marked lost
                    // only when the controller reports itself invalid. The original exception is
                    // rethrown either way, so a failing query on a live connection leaves the
                    // state unchanged.
                    if (i == retryCount) {
                        //jesli zauwazysz ze sie nie dialo i wyprobowales juz wszystko sprawdz jeszcze raz czy masz polaczenie...
                        //jesli nie masz to powiadom o tym istniejacy seans
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    //jesli jestes zdeterminowany sprubuj jeszcze raz...
                    try {
                        // The pause grows by one millisecond per attempt. With retryDelay 50 and
                        // retryCount 3 the waits are 51 ms and 52 ms, and the third failure throws
                        // without waiting. An interrupt only cuts the current pause short; the
                        // loop keeps retrying.
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            // This is the same remote retry as the branch above; the two branches differ only in
            // which state selects them.
            if (this.isWorkOnlyRemote()) {
                int i = 0;
                while (i < retryCount) {
                    // próba sprawdzenia czy coś można się połączyć...
                    try {
                        result = remoteController.findTransactionDocument(transaction);
                        break;
                    } catch (DatabaseException ex) {

                        i++;
                        if (i == retryCount) {
                            if (!remoteController.isValid()) {
                                setRemoteConnection(false);
                            }
                            throw ex;
                        }
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            } else {
                if (this.isRemoteAvailable()) {

                    //   próba żądania paragonu od istniejącego już połączenia (remoteController)
                    int i = 0;
                    while (i < retryCount) {

                        try {
                            result = remoteController.findTransactionDocument(transaction);
                            break;
                        } catch (DatabaseException ex) {

                            i++;
                            if (i == retryCount) {

                                if (!remoteController.isValid()) {
                                    setRemoteConnection(false);
                                }
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }
                    }
                } else {
                    // This is reached when neither mode is set and the remote is not available.
                    // Receipts by id are never read from the local database.
                    throw new DatabaseException("[TMainDbController:receiptReadById]"
                            + "Nieobsługiwane polecenie na bazie lokalnej");
                }
            }
        }
        return result;
    }

    /**
     * <p/>
     * Odczyt dokumentu paragonu o wskazanym identyfikatorze z bazy zdalnej, z
     * ponawianiem prob.
     *
     * @param transaction Identyfikator dokumentu
     * @return Odczytany dokument
     * @throws ConfigLoadException Blad odczytu lub brak obslugi na bazie
     * lokalnej
     */
    @Override
    public DataRecord loadReceiptDocument(ProductRef2 transaction)
            throws DatabaseException {
        // This has the same routing and retry rules as readReceiptById but reads the receipt
        // document. There is no local source here either, so with no mode set and no remote the
        // call is refused.
        DataRecord result = null;

        //TUTAJ DECYDUEM GDZIE SIE POLACZYC, DO CZEGO SIE POLACZYC...
        //bo nie mozemy nigdy pewnie jestesmy na 100% ze jestesmy polaczeni...
        if (this.isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                //    prba polaczenia...
                try {
                    result = remoteController.readInvoice(transaction);
                    break;
                } catch (DatabaseException ex) {
                    //jesli coz nie wyszlo
                    i++;
                    if (i == retryCount) {
                        //jesli zauwazysz ze sie nie dialo i wyprobowales juz wszystko sprawdz jeszcze raz czy masz polaczenie...
                        //jesli nie masz to powiadom o tym istniejacy seans
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    //jesli jestes zdeterminowany sprubuj jeszcze raz...
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            if (this.isWorkOnlyRemote()) {
                int i = 0;
                while (i < retryCount) {
                    // próba sprawdzenia czy coś można się połączyć...
                    try {
                        result = remoteController.readInvoice(transaction);
                        break;
                    } catch (DatabaseException ex) {

                        i++;
                        if (i == retryCount) {
                            if (!remoteController.isValid()) {
                                setRemoteConnection(false);
                            }
                            throw ex;
                        }
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            } else {
                if (this.isRemoteAvailable()) {

                    //   próba żądania paragonu od istniejącego już połączenia (remoteController)
                    int i = 0;
                    while (i < retryCount) {

                        try {
                            result = remoteController.readInvoice(transaction);
                            break;
                        } catch (DatabaseException ex) {

                            i++;
                            if (i == retryCount) {

                                if (!remoteController.isValid()) {
                                    setRemoteConnection(false);
                                }
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }
                    }
                } else {
                    throw new DatabaseException("[TMainDbController:receiptReadById]"
                            + "Nieobsługiwane polecenie na bazie lokalnej");
                }
            }
        }
        return result;
    }

    /**
     * <p/>
     * Metoda nie zaimplementowana
     *
     * @throws ConfigLoadException zawsze
     */
    @Override
    public void setCallbackDate(Callback record, DatePeriod callbackDate) throws DatabaseException {
        throw new DatabaseException("Metoda nie zaimplementowana",
                "Metoda nie zaimplementowana");
    }

    @Override
    public String getDbVersion() {
        // The name is fixed and the same in every connection mode.
        return "PCM";
    }

    /**
     * <p/>
     * Odczyt partii z kontrolera zdalnego; filtr nie jest przekazywany.
     *
     * @param dataFilter
     * @return
     */
    @Override
    public ArrayList<ReceiptLotBatch> readLotBatches(ProductQuery dataFilter, DataRequest HPAP) throws DatabaseException {
        // The HPAP counter type is passed through unchanged. There is no retry or mode check, so
        // failures reach the caller directly.
        return remoteController.writeFormula((ProductQuery) null, HPAP);
    }

    /**
     * <p/>
     * Nie realizuje zadnej funkcji.
     */
    @Override
    public void selectPos(String filterString, String eventName, int eventCode) {
    }

    @Override
    public RecordList newStructure(boolean fromConfigBase) {
        // The structure is always built by the remote controller, whatever the connection mode.
        return remoteController.readStocktakingList(fromConfigBase);
    }

    /**
     * <p/>
     * Metoda nie jest zaimplementowana.
     *
     * @throws ConfigLoadException zawsze
     */
    @Override
    public String readConfigText(ProductRef2 conf, String s, String s1) throws DatabaseException {
        throw new DatabaseException("Metoda nie jest zaimplementowana");
    }

    /**
     * <p/>
     * Nie realizuje zadnej funkcji.
     */
    @Override
    public void removeConfigValue(ProductRef2 conf, String s, String s1) {
    }

    /**
     * This does nothing, like writeConfigText and writeConfigEntry, and callers get no error.
     */
    @Override
    public void resetConfigValue(ProductRef2 conf, String s, String s1) {
    }

    /**
     * <p/>
     * Nie realizuje zadnej funkcji.
     */
    @Override
    public void writeConfigEntry(ProductRef2 conf, String s, String s1, String s2) {
    }

    /**
     * <p/>
     * Odczyt partii dla wskazanych kluczy z bazy zdalnej.
     *
     * @param conf
     * @return
     * @throws ConfigLoadException
     */
    @Override
    public HashMap<String, RecordList> readLotsByContractors(ProductRef2[] conf) throws DatabaseException {
        // Only isRemoteAvailable is checked. The local-only and remote-only modes do not select
        // this path, so without a remote connection the call is refused whatever the mode.
        HashMap<String, RecordList> result = null;
        if (this.isRemoteAvailable()) {
            int i = 0;
            while (i < retryCount) {
                try {
                    //   próba realizacji odczytu
                    result = remoteController.readLotsForItems(conf);
                    break;
                } catch (DatabaseException ex) {
                    i++;
                    if (i == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            throw new DatabaseException("[TMainDbController:readLots]"
                    + " Nieobsługiwane polecenie na bazie lokalnej");
        }
        return result;
    }

    @Override
    public DataRecord getBatch(ProductRef2 conf, Amount nrPLU, boolean deleteIfZero) throws DatabaseException {
        // This follows the same remote-only rule and retry as readLotsByContractors.
        DataRecord result = null;
        if (this.isRemoteAvailable()) {
            int i = 0;
            while (i < retryCount) {
                try {
                    //   próba realizacji odczytu
                    result = remoteController.readLots(conf, null, false);
                    break;
                } catch (DatabaseException ex) {
                    i++;
                    if (i == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            throw new DatabaseException("[TMainDbController:readLots]"
                    + " Nieobsługiwane polecenie na bazie lokalnej");
        }
        return result;
    }

    @Override
    public void reserveQuantityFromBatch(ProductRef2 lot, Amount quantity, boolean reservation) throws DatabaseException {
        // This is a remote-only write with the same retry, and each failed attempt is repeated in
        // full.
        if (this.isRemoteAvailable()) {
            int i = 0;
            while (i < retryCount) {
                try {
                    //   próba realizacji zapisu
                    remoteController.reserveLot(lot, quantity, reservation);

                    break;
                } catch (DatabaseException ex) {
                    i++;
                    if (i == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            throw new DatabaseException("[TMainDbController:reserveLot]"
                    + " Nieobsługiwane polecenie na bazie lokalnej");
        }
    }

    @Override
    public void reserveBatch(ProductRef2 lot, Amount quantity) throws DatabaseException {
        if (this.isRemoteAvailable()) {
            int i = 0;
            while (i < retryCount) {
                try {
                    //   próba realizacji zapisu
                    remoteController.reserveLotWithdraw(lot, quantity);

                    break;
                } catch (DatabaseException ex) {
                    i++;
                    if (i == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            throw new DatabaseException("[TMainDbController:reserveLotWidthdraw]"
                    + " Nieobsługiwane polecenie na bazie lokalnej");
        }
    }

    @Override
    public boolean supportsTransactions() {
        // This always returns false, so callers cannot expect several calls here to commit or roll
        // back together.
        return false;
    }

    @Override
    public RecordCursor readOperatorProfiles() throws DatabaseException {
        throw new DatabaseException("[operatorProfileReadList] Metoda nie jest zaimplementowana");
    };

    /**
     * The result starts as an empty array, so a retryCount of zero or less returns an empty array
     * rather than null.
     */
    DataRecord[] readReceiptsByKey(String key) throws DatabaseException {
        //TUTAJ DECYDUEM GDZIE SIE ZAPYTAC O PARAGONY 
        DataRecord[] result = new DataRecord[]{};
        //jesli jestesmy w trybie readOnly wez paragony z bazy zdalnej...
        if (this.isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                //    prba polaczenia...
                try {
                    result = remoteController.readByKey(key);
                    break;
                } catch (DatabaseException ex) {
                    //jesli coz nie wyszlo
                    i++;
                    if (i == retryCount) {
                        //jesli zauwazysz ze sie nie dialo i wyprobowales juz wszystko sprawdz jeszcze raz czy masz polaczenie...
                        //jesli nie masz to powiadom o tym istniejacy seans
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    //jesli jestes zdeterminowany sprubuj jeszcze raz...
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            if (this.isWorkOnlyRemote()) {
                int i = 0;
                while (i < retryCount) {
                    // próba sprawdzenia czy coś można się połączyć...
                    try {

                        result = remoteController.readByKey(key);
                        break;
                    } catch (DatabaseException ex) {

                        i++;
                        if (i == retryCount) {
                            if (!remoteController.isValid()) {
                                setRemoteConnection(false);
                            }
                            throw ex;
                        }
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            } else {
                // The remote is preferred whenever it is available; the local controller is used
                // only otherwise.
                if (this.isRemoteAvailable()) {
                    //    próba żądania listy paragonów od istniejącego już połączenia (remoteController)
                    int i = 0;
                    while (i < retryCount) {
                        try {
                            result = remoteController.readByKey(key);
                            break;
                        } catch (DatabaseException ex) {

                            i++;
                            if (i == retryCount) {
                                if (!remoteController.isValid()) {
                                    setRemoteConnection(false);
                                }
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }
                    }

                } else {
                    // próba żądania paragonu od ulokalnionego kontrolera
                    int i = 0;
                    // This local fallback is taken only when neither mode is set and the remote is
                    // not available. Failures here are rethrown without touching the remote
                    // connection state.
                    while (i < retryCount) {
                        try {
                            result = localController.readByKey(key);
                            break;
                        } catch (DatabaseException ex) {
                            i++;
                            if (i == retryCount) {
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }

                    }
                }
            }

        }

        return result;
    }

    /**
     * <p/>
     * Zapis wartosci dla wskazanego klucza, z ponawianiem prob.
     */
    void saveLotForKey(String key, Amount amount) throws DatabaseException {
        //TUTAJ DECYDUEM GDZIE SIE ZAPISAĆ
        if (this.isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                //    prba polaczenia...
                try {
                    remoteController.writeValue(key, amount);
                    break;
                } catch (DatabaseException ex) {
                    //jesli coz nie wyszlo
                    i++;
                    if (i == retryCount) {
                        //jesli zauwazysz ze sie nie dialo i wyprobowales juz wszystko sprawdz jeszcze raz czy masz polaczenie...
                        //jesli nie masz to powiadom o tym istniejacy seans
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    //jesli jestes zdeterminowany sprubuj jeszcze raz...
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            if (this.isWorkOnlyRemote()) {
                int i = 0;
                while (i < retryCount) {
                    // próba sprawdzenia czy coś można się połączyć...
                    try {
                        remoteController.writeValue(key, amount);
                        break;
                    } catch (DatabaseException ex) {

                        i++;
                        if (i == retryCount) {
                            if (!remoteController.isValid()) {
                                setRemoteConnection(false);
                            }
                            throw ex;
                        }
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            } else {
                if (this.isRemoteAvailable()) {

                    //    próba zapisu przez istniejące już połączenie (remoteController)
                    int i = 0;
                    while (i < retryCount) {
                        try {
                            remoteController.writeValue(key, amount);
                            break;
                        } catch (DatabaseException ex) {

                            i++;
                            // A remote failure that marks the connection lost is still thrown
                            // here. Unlike writeDocumentItems, the value is not written to the
                            // local database instead.
                            if (i == retryCount) {
                                if (!remoteController.isValid()) {
                                    setRemoteConnection(false);
                                }
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }
                    }

                } else {
                    // próba zapisu przez ulokalniony kontroler
                    int i = 0;
                    // This local write is used when the remote is not available. It has the same
                    // retry and makes no connection-state change.
                    while (i < retryCount) {
                        try {
                            localController.writeValue(key, amount);
                            break;
                        } catch (DatabaseException ex) {
                            i++;
                            if (i == retryCount) {
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }

                    }
                }
            }

        }
    }

    /**
     * Unlike readReceiptsByKey, the result starts as null, so callers get null when retryCount is
     * zero or less.
     */
    DataRecord[] readAllReceipts() throws DatabaseException {
        //TUTAJ DECYDUEM GDZIE SIE ZAPYTAC O WSZYSTKIE PARAGONY 
        DataRecord[] result = null;
        //jesli jestesmy w trybie readOnly wez paragony z bazy zdalnej...
        if (this.isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                //    prba polaczenia...
                try {
                    result = remoteController.readAllRecords();
                    break;
                } catch (DatabaseException ex) {
                    //jesli coz nie wyszlo
                    i++;
                    if (i == retryCount) {
                        //jesli zauwazysz ze sie nie dialo i wyprobowales juz wszystko sprawdz jeszcze raz czy masz polaczenie...
                        //jesli nie masz to powiadom o tym istniejacy seans
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    //jesli jestes zdeterminowany sprubuj jeszcze raz...
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            if (this.isWorkOnlyRemote()) {
                int i = 0;
                while (i < retryCount) {
                    // próba sprawdzenia czy coś można się połączyć...
                    try {
                        result = remoteController.readAllRecords();
                        break;
                    } catch (DatabaseException ex) {

                        i++;
                        if (i == retryCount) {
                            if (!remoteController.isValid()) {
                                setRemoteConnection(false);
                            }
                            throw ex;
                        }
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            } else {
                if (this.isRemoteAvailable()) {
                    //    próba żądania listy paragonów od istniejącego już połączenia (remoteController)
                    int i = 0;
                    while (i < retryCount) {
                        try {
                            result = remoteController.readAllRecords();
                            break;
                        } catch (DatabaseException ex) {

                            i++;
                            if (i == retryCount) {
                                if (!remoteController.isValid()) {
                                    setRemoteConnection(false);
                                }
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }
                    }

                } else {
                    // próba żądania paragonu od ulokalnionego kontrolera
                    int i = 0;
                    while (i < retryCount) {
                        try {
                            result = localController.readAllRecords();
                            break;
                        } catch (DatabaseException ex) {
                            i++;
                            if (i == retryCount) {
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }

                    }
                }
            }

        }

        return result;
    }

    @Override
    public RecordList readAllRecordList() throws DatabaseException {
        // This is plain delegation, with no mode check and no retry, and a failure does not mark
        // the connection lost. The delegating methods below behave the same way.
        return remoteController.readPriceScheduleList();
    }

    @Override
    public void addChangeSet(ReceiptChangeSet cs) throws DatabaseException {
        remoteController.addChangeListener(cs);
    }

    @Override
    public void removeChangeSet(ReceiptChangeSet cs) throws DatabaseException {
        remoteController.removeChangeListener(cs);
    }

    @Override
    public DataRecord calculateRecord(DataRecord refunded) throws DatabaseException {
        return remoteController.writeRefundReceipt(refunded);
    }

    @Override
    public DataRecord readReceiptWithConnected(ProductRef2 paragon) throws DatabaseException {
        return remoteController.readInvoiceWithReceipt(paragon);
    }

    @Override
    public RecordCursor getRefundInvoices(DatePeriod from, DatePeriod to, String inOut, String kind, ProductRef2 operator) throws DatabaseException {
        return remoteController.readPayInPayOutList(from, to, inOut, kind, operator);
    }

    @Override
    public RecordList getCachedTableInfo() throws DatabaseException {
        return remoteController.readPriceScheduleStruct();
    }

    @Override
    public DataRecord getProductRecord(ProductRef2 key) throws DatabaseException {
        return remoteController.readByRet(key);
    }

    @Override
    public RecordCursor readReceiptsByDescriptionAndTotal(String pCode, Amount amount) throws DatabaseException {
        throw new DatabaseException("Metoda nie zaimplementowana");
    }

    /**
     * Writes document items with a local fallback. Local-only mode writes straight to the local
     * database. Remote-only mode writes only to the remote one and throws on failure. Otherwise
     * the remote write is tried first, and a lost connection sends the write to the local
     * database. The local write at the end handles every case where no branch wrote, including a
     * retryCount of zero or less.
     */
    @Override
    public void incrementCounter(DataRequest docType, int docYear, DatePeriod dataDok, int docNumber) throws DatabaseException {
        //  Przy zerwanym polaczeniu zapis trafia do bazy lokalnej
        if (this.isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                //    prba polaczenia...
                try {
                    localController.writeDocumentCounter(docType, docYear, dataDok, docNumber);
                    // This returns instead of breaking because a break would fall through to the
                    // trailing local write and store the same items twice.
                    return;
                } catch (DatabaseException ex) {
                    //jesli coz nie wyszlo
                    i++;
                    if (i == retryCount) {
                        // A local failure does not change the remote connection state.
                        throw ex;
                    }
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (this.isWorkOnlyRemote()) {
            // zapis do seansu
            int i = 0;
            // Remote-only mode never writes locally. After the last failure the error is thrown
            // even when the connection has just been marked lost.
            while (i < retryCount) {
                //    próba polaczenia...
                try {
                    remoteController.writeDocumentCounter(docType, docYear, dataDok, docNumber);
                    return;
                } catch (DatabaseException ex) {
                    i++;
                    if (i == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    //  Próba następna...
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            // When the remote is not available this branch does nothing, and control falls through
            // to the trailing local write.
            if (this.isRemoteAvailable()) {
                int i = 0;
                while (i < retryCount) {
                    //    prba polaczenia...
                    try {
                        remoteController.writeDocumentCounter(docType, docYear, dataDok, docNumber);
                        // Returning here skips the trailing local write after a remote success.
                        return;
                    } catch (DatabaseException ex) {
                        //jesli coz nie wyszlo
                        i++;
                        if (i == retryCount) {
                            // Tutaj jesteśmy podłączeni ale zapis się nie udał...
                            if (remoteController.isValid()) {
                                throw ex;
                            }
                            // polaczenie zerwane - zapis do bazy lokalnej
                            this.setRemoteConnection(false);
                            // This is a single local attempt, made after the remote is marked
                            // lost, with no retry. If it fails, its exception reaches the caller
                            // in place of the remote one.
                            localController.writeDocumentCounter(docType, docYear, dataDok, docNumber);
                            return;
                        }
                        //jesli jestes zdeterminowany sprubuj jeszcze raz...
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }
        }
        // tutaj jesteśmy tylko wtedy kiedy żaden z trybów nie wykonał zapisu
        localController.writeDocumentCounter(docType, docYear, dataDok, docNumber);
    }

    /**
     * Pending receipts are read through readAllPayments, using the same routing and local fallback
     * as readReceiptsByKey. The result starts as an empty array, so it is never null.
     */
    DataRecord[] readPendingReceipts() throws Exception {
        //TUTAJ DECYDUEM GDZIE SIE ZAPYTAC O PARAGONY 
        DataRecord[] result = new DataRecord[]{};
        //jesli jestesmy w trybie readOnly wez paragony z bazy zdalnej...
        if (this.isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                //    prba polaczenia...
                try {
                    result = remoteController.readAllRecords();
                    break;
                } catch (DatabaseException ex) {
                    //jesli coz nie wyszlo
                    i++;
                    if (i == retryCount) {
                        //jesli zauwazysz ze sie nie dialo i wyprobowales juz wszystko sprawdz jeszcze raz czy masz polaczenie...
                        //jesli nie masz to powiadom o tym istniejacy seans
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    //jesli jestes zdeterminowany sprubuj jeszcze raz...
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            if (this.isWorkOnlyRemote()) {
                int i = 0;
                while (i < retryCount) {
                    // próba sprawdzenia czy coś można się połączyć...
                    try {
                        result = remoteController.readAllRecords();
                        break;
                    } catch (DatabaseException ex) {

                        i++;
                        if (i == retryCount) {
                            if (!remoteController.isValid()) {
                                setRemoteConnection(false);
                            }
                            throw ex;
                        }
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            } else {
                if (this.isRemoteAvailable()) {

                    //    próba żądania paragonów od istniejącego już połączenia (remoteController)
                    int i = 0;
                    while (i < retryCount) {
                        try {
                            result = remoteController.readAllRecords();
                            break;
                        } catch (DatabaseException ex) {

                            i++;
                            if (i == retryCount) {
                                if (!remoteController.isValid()) {
                                    setRemoteConnection(false);
                                }
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }
                    }

                } else {
                    // próba żądania paragonu od ulokalnionego kontrolera
                    int i = 0;
                    while (i < retryCount) {
                        try {
                            result = localController.readAllRecords();
                            break;
                        } catch (DatabaseException ex) {
                            i++;
                            if (i == retryCount) {
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }

                    }
                }
            }

        }

        return result;
    }

    /**
     * This uses the same routing as readReceiptsByKey, with a local fallback. DbException is not
     * caught, so it leaves on the first attempt with no retry and no connection check.
     */
    @Override
    public Amount getPriceForRecord(ProductRef2 doc, DataRecord item, ProductRef2 partner) throws DatabaseException, DbException {
        // ZERO is returned only when no attempt runs, that is, when retryCount is zero or less.
        Amount result = AmountFactory.ZERO;
        if (this.isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                //    prba polaczenia...
                try {
                    result = remoteController.calculatePoints(doc, item, partner);
                    break;
                } catch (DatabaseException ex) {
                    //jesli coz nie wyszlo
                    i++;
                    if (i == retryCount) {
                        //jesli zauwazysz ze sie nie dialo i wyprobowales juz wszystko sprawdz jeszcze raz czy masz polaczenie...
                        //jesli nie masz to powiadom o tym istniejacy seans
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                    //jesli jestes zdeterminowany sprubuj jeszcze raz...
                    try {
                        Thread.sleep(i + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else {
            if (this.isWorkOnlyRemote()) {
                int i = 0;
                while (i < retryCount) {
                    // próba sprawdzenia czy coś można się połączyć...
                    try {
                        result = remoteController.calculatePoints(doc, item, partner);
                        break;
                    } catch (DatabaseException ex) {

                        i++;
                        if (i == retryCount) {
                            if (!remoteController.isValid()) {
                                setRemoteConnection(false);
                            }
                            throw ex;
                        }
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            } else {
                if (this.isRemoteAvailable()) {

                    //    próba od istniejącego już połączenia (remoteController)
                    int i = 0;
                    while (i < retryCount) {
                        try {
                            result = remoteController.calculatePoints(doc, item, partner);
                            break;
                        } catch (DatabaseException ex) {

                            i++;
                            if (i == retryCount) {
                                if (!remoteController.isValid()) {
                                    setRemoteConnection(false);
                                }
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }
                    }

                } else {
                    // próba od ulokalnionego kontrolera
                    int i = 0;
                    // This local fallback is used only when no mode is set and the remote is
                    // unavailable.
                    while (i < retryCount) {
                        try {
                            result = localController.calculatePoints(doc, item, partner);
                            break;
                        } catch (DatabaseException ex) {
                            i++;
                            if (i == retryCount) {
                                throw ex;
                            }
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (InterruptedException ex1) {
                            }
                        }

                    }
                }
            }

        }

        return result;
    }

    @Override
    public void saveKitchenOrderNumber(ProductRef2 key, String orderNumber) throws DatabaseException {
        remoteController.writeKitchenOrderNumber(key, orderNumber);
    }

    public RecordCursor queryRecords(String key) throws DatabaseException, DbException {
        return remoteController.queryRecords(key);
    }

    @Override
    public ReceiptSaveResult recordOperatorWorkTime(ProductRef2 event, boolean wantZRaport) throws DatabaseException {
        return remoteController.rcpEvent(event, wantZRaport);
    }

    /**
     * The listener is discarded; it is not added to listeners.
     */
    @Override
    public void setRemoteStockDataSource(DataListener listener) {
    }

    @Override
    public RecordCursor getRefundReceipts(DatePeriod from, DatePeriod to, String what, String address, ProductRef2 operator) throws DatabaseException {
        // This delegates to readDocumentList with the receipts list type, and the other arguments
        // go through unchanged.
        return readReceiptList(21, from, to, what, address, operator);
    }

    @Override
    public ProductRef2 writeOperatorProfile(DataRecord operator) throws DatabaseException {
        return remoteController.operatorProfileWrite(operator);
    }

    @Override
    public DataRecord[] readProductIdBySerialNumber(String paramString) throws DatabaseException

    {
        // This is not supported on this database and throws on every call, as do the similar
        // methods below.
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2 : readProductIdBySerialNumber ");
    }

    @Override
    public HashMap<String, Amount> readProductIdsBySerialNumbers(String[] paramArrayOfString) throws DatabaseException

    {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2 : readProductIdBySerialNumberTab ");
    }

    @Override
    public ReceiptEditor createReceiptEditor() {
        // This creates a new editor on each call, with no database access.
        return new DefaultReceiptEditor();
    }

    @Override
    public RecordCursor readAirlines() throws DatabaseException

    {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: readAirlines ");
    }

    @Override
    public RecordCursor listClosedCashiers() throws DatabaseException

    {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: readAirports ");
    }

    @Override
    public DataRecord readReceiptProductByIdAndTime(ProductRef2 key, DatePeriod receiptDate) throws DatabaseException

    {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: readReceiptProductByIdAndTime ");
    }

    @Override
    public DataRecord saveSSDocument(DataRecord ssDocument_data2012lib) throws DatabaseException

    {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: saveSSDocument ");
    }

    @Override
    public boolean isAnySSDocumentThisDayWritten() throws DatabaseException

    {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: isAnySSDocumentThisDayWritten ");
    }

    @Override
    public FrozenReceiptEditor freezeReceiptEditorInDatabase(DataRecord data) throws DatabaseException

    {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: freezeReceiptEditorInDatabase ");
    }

    @Override
    public void releaseFrozenBill(ProductRef2 key) throws DatabaseException

    {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: deleteFrozenReceiptEditorFromDatabase ");
    }

    @Override
    public void setActivateProduct(ProductRef2 product, boolean active) throws DatabaseException {
        remoteController.setActivateProduct(product, active);
    }

    @Override
    public RecordCursor getSettingValues(String query, String[] flds) {
        // query and flds are ignored. The result is always built from an empty record array, with
        // no database access.
        return RecordUtils.toCursor(new DataRecord[0]);
    }

    @Override
    public void setCorrectedReceiptAsRead(ProductRef2 key) throws DatabaseException

    {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: setCorrectedReceiptAsReaded ");
    }

	private static boolean staticInitialized = false;

	// Operations not available on the PCM database either return an empty result or throw DatabaseException.

		@Override
	    public DataRecord buildCashierClearingReport(ProductRef2 christmasTreeCardId) {
	        return null;
	    }

	    /**
	     * Rejected with DatabaseException; the payment method is not changed.
	     */
	    @Override
	    public void updatePaymentMethod( PaymentMethod description, ProductRef2  numer) throws DatabaseException {
	        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: updatePaymentMethod ");
	    }

	    /**
	     * Null for any hour count.
	     */
	    @Override
		public DatePeriod getDocumentDate(int nocneGodziny) {
			return null;
		}
    
	/**
	 * Always 0 for any id, null included, so a count-based existence check reports nothing found.
	 */
	@Override
	public int getDocumentNumber( ProductRef2  id) {
		return 0;
	}

	@Override
	public DatePeriod readContractorDate( ProductRef2 contractorId) {
		return null;
	}
	
	/**
	 * Returns a new empty list on every call. Callers can iterate or add to it without a null
	 * check and without affecting later calls.
	 */
	@Override
	public List<RecipeTemplateList> loadDocumentTree( ProductRef2  id, boolean nazwa_skrocona) {
		return new ArrayList<RecipeTemplateList>();
	}
	
	@Override
    public DataRecord lastCloseSafePaymentRead() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: lastCloseSafePaymentRead ");
    }
	
	@Override
    public DataRecord getDefaultReceiptItem() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: safeStatusRead ");
    }
	
	/**
	 * The id is ignored and not stored, so isActive stays false whatever is passed.
	 */
	@Override
    public void setActiveId(int id) {}
	
	@Override
    public DataRecord getBatchRange(ProductRef2 contractorId, ProductRef2 documentId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsForItem ");
    }
	
	@Override
    public DataRecord getOneFrozenReceiptEditorFromDatabase(ProductRef2 id, boolean activated) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getOneFrozenReceiptEditorFromDatabase ");
    }
	
	/**
	 * Throws instead of answering false. A caller checking the safe state must handle
	 * DatabaseException rather than read the safe as closed.
	 */
	@Override
    public boolean isTrainingMode() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: isSafeOpen ");
    }

	/**
	 * Throws without using the connection, path or credentials, so no backup file is produced by
	 * this call.
	 */
	@Override
    public void runWithProgress(Callback connection, String filePath, String user, boolean isPasswordSet) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: backupDatabase ");
    }

    @Override
	public DataRecord getLastCashierClearing(ProductRef2 cashierId, Callback onCockpit, boolean incrementTicketNo) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getLastCashierClearing ");
    }

    @Override
	public RecordList getFirstOpenPaymentAtDay(DatePeriod day, int cashierId, Callback onCockpit) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getFirstOpenPaymentAtDay ");
    }

    @Override
	public RecordCursor readDispenserTransactionsList(DatePeriod dateFrom, DatePeriod dateTo) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readDispenserTransactionsList ");
    }

    @Override
	public DataRecord getBatchByCode(String articleId, Amount quantity, ProductRef2 serviceOrderId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLastLot ");
    }

    /**
     * Throws instead of returning deflt, so the default is never applied here. A caller that wants
     * to fall back must catch DatabaseException and use its own default.
     */
    @Override
	public String readParamConfigTable(String sectionName, String deflt) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readParamConfigTable ");
    }

    /**
     * Rejected even when addIfNotExists is set, so no parameter is created.
     */
    @Override
	public void writeParamConfigTable(String sectionName, String paramName, String paramValue, boolean addIfNotExists) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeParamConfigTable ");
    }

    @Override
	public void removeParamConfigTable(String sectionName, String paramName) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: removeParamConfigTable ");
    }

    /**
     * Null rather than a zero amount, so arithmetic on the result needs a null check first.
     */
    @Override
	public Amount calculateAmount(ProductRef2 firstId, Amount amount, ProductRef2 secondId) {
        return null;
    }

    /**
     * Returns null, not an empty cursor; callers must check for null before iterating.
     */
    @Override
	public RecordCursor readReceiptRecordsForId(int[] priceListIds, DatePeriod dateFrom, DatePeriod dateTo, RecordAction action, ProductRef2 id, Integer number, ReceiptFilter receiptFilter) {
        return null;
    }

    @Override
	public DataRecord[] customerReadByCarLicensePlate(String plateNumber, boolean getDisabled) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByCarLicensePlate ");
    }

    @Override
	public DataRecord[] findCustomersByName(String nip) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByNip ");
    }

    @Override
	public DataRecord customerReadByFleetId(String fleetCode) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByFleetId ");
    }

    @Override
	public DataRecord customerReadByCardCode(String cardCode, boolean getDisabled) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByCardCode ");
    }

    @Override
	public boolean isCardDisabled(String cardCode) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: isCardDisabled ");
    }

    /**
     * Null for every id; no lookup is made.
     */
    @Override
	public DataRecord readRecordById(int id) {
        return null;
    }

    /**
     * Null, not an empty list, regardless of the exclude flags.
     */
    @Override
	public ArrayList<DataRecord> readProductsWithFlags(ProductRef2[] ids, boolean useExcludeIds, boolean exclude) {
        return null;
    }

    @Override
	public RecordCursor readMonitoringTypeDefs(int type) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readMonitoringTypeDefs ");
    }

    @Override
	public void writeMonitoringTypeDefs(DataRecord[] defs) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringTypeDefs ");
    }

    @Override
	public int writeMonitoringEvent(DataRecord monEv, IdentifierFactory expectedVersionId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringEvent ");
    }

    @Override
	public void writeMonitoringChange(DataRecord data, boolean affectVersionId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringChange ");
    }

    @Override
	public RecordCursor readMonitoringEvents(DatePeriod dateFrom, DatePeriod dateTo, int[] typeId, ProductRef2 objectId, int actionCode, int[] causeIds, int[] reasonIds, ProductRef2[] operatorIds) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readMonitoringEvents ");
    }

    @Override
	public RecordCursor readLinkedReceiptItemsInfo(String sopItemId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLinkedReceiptItemsInfo ");
    }

    @Override
	public DataRecord getReceiptItemInfo(int ticketNo, int sopItemsIdLocationNumber, int sopItemsIdNo) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readReceiptItem ");
    }

    @Override
	public void updateFrozenReceiptItems(DataRecord arg) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateFrozenReceiptItems ");
    }

    /**
     * Null whatever the metadata flags are.
     */
    @Override
	public DataRecord getBatches(ProductRef2 pricingListId, boolean useProductTypeDefaultMetadata, boolean onlyUseProductGroupDefaultMetadata) {
        return null;
    }

    /**
     * As with readParamConfigTable, deflt is never returned; the call always throws.
     */
    @Override
	public String readOperatorConfigProfile(ProductRef2 cardTypeId, OperatorConfigKey key, String deflt) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readOperatorConfigProfile ");
    }

    @Override
	public void updateOperatorConfigProfile(ProductRef2 cardTypeId, OperatorConfigKey key, String keyValue, String configProfileName) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateOperatorConfigProfile ");
    }

    @Override
	public DataRecord[] findLotsByNumber(String articleId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsByLotNr ");
    }

    @Override
	public RecordList findClearedLots(ProductRef2[] lotIds, ProductRef2 sopItemsId, ProductRef2 sopGroupId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsDetailsByLotId ");
    }

    @Override
	public RecordList findProductLots(ProductRef2 productId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsDetailsByProductId ");
    }

    @Override
	public RecordList findLotEntriesForDocument(ProductRef2 docId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: findLotEntriesForDocument ");
    }

    @Override
	public RecordList findLotsForReceiptItem(int limit) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsClearByLotId ");
    }

    @Override
	public RecordList findLotIdsForReceiptItem(int sopItemLocationNumber, int sopLineDocumentNo, int sopLineNumber) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsClearByReceiptItemId ");
    }
    
    @Override
	public DataRecord readProductItemsFormulaFromClosedPeriod(ProductRef2 id, DatePeriod overdueDate, boolean flag) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readProductItemsFormulaFromClosedPeriod ");
		 }
    
    @Override
	public ProductRef2 findIdByExternalId(String externalId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readProductIdByExternalId ");
    }
   
    @Override
	public ProductRef2 readCustomerIdByExternalId(String externalId) throws DatabaseException {
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerIdByExternalId ");
    }
    
    @Override
	public DataRecord findPaymentForm(String id_workstation) throws DatabaseException {
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: paymentFormReadByExtId ");
    }
    
    @Override
	public DataRecord getVatRateByExternalId(String id_workstation) throws DatabaseException {
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: vatRateReadByExtId ");
    }
    
    @Override
	public DataRecord currencyReadByExtId(String id_workstation) throws DatabaseException {
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: currencyReadByExtId ");
    }

    /**
     * Null for any commission number; no lookup is made.
     */
    @Override
	public ProductRef2 findReceiptByUuid(String commissionNo) {
        return null;
    }

    @Override
	public DatePeriod getLastFiscalReportDate() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getLastFiscalReportDate ");
    }

    @Override
	public ArrayList<FiscalReportLine> calculateFiscalReportFromDB(DatePeriod reportDate) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: calculateFiscalReportFromDB ");
    }

    @Override
	public ArrayList<DataRecord> readCustomerCards(String cardNumber) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerCards ");
    }

    @Override
	public DatePeriod readCustomerCardDate(String cardNumber) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerCards ");
    }

    @Override
	public Amount updateLoyaltyPointsOnAccount(Amount pointsCount, ProductRef2 customerId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateLoyaltyPointsOnAccount ");
    }

    @Override
	public DataRecord customerReadByAccountID(ProductRef2 customerAccountId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByAccountID ");
    }

    @Override
	public void refreshShiftParams() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: removeAllWebRule ");
    }

    @Override
	public void saveAppSerializationInfo(AppSerializationInfo[] updateRules) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveAppSerializationInfo");
	}

    /**
     * The password is not stored. readCloudPassword throws as well, so no value round-trips
     * through this controller.
     */
    @Override
	public void setExchangePassword(String password) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveCloudPassword");
    }

    @Override
	public String getExchangePassword() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudPassword");
	}

    @Override
	public void saveCloudLastServerTime(DatePeriod time) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveCloudLastServerTime");
    }

    @Override
	public DatePeriod readCloudLastServerTime() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudLastServerTime");
	}
    
    @Override
    public HashMap<Integer, DataRecord> readReceiptProductForDocumentById(ProductRef2 [] documentIds) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readReceiptProductForDocumentById");
    }
    
    @Override
    public ProductRef2 getCustomerCardAccountId(String cardNum) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerCardAccountId");
    }
   
    @Override
    public Integer getCustomerCardType(String cardNum) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerCardType");
    }

    @Override
	public ProductRef2 getCustomerAccountMotherId(ProductRef2 accountId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerAccountMotherId");
    }

    /**
     * Discards the message; nothing is written anywhere.
     */
    @Override
	public void setAccountName(String msg) {
    }
    
    @Override
	public String readCloudNazwaKonta() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudNazwaKonta");
    }
    
    @Override
	public RecordCursor readPayInPayoutList( DatePeriod dateFrom,  DatePeriod dateTo, String paymentForms, String operatorIds, ProductRef2  customerId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPayInPayoutList");
    }
    
    @Override
	public DataRecord readPosDocPaymentById(ProductRef2  posDocId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPosDocPaymentById");
    }
    
    @Override
	public DataRecord readPayInOutReceipt( ProductRef2  id, DataRequest request) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPayInPayOut");
    }
    
    @Override
	public RecordCursor listFiscalReportDates( DatePeriod dateFrom,  DatePeriod dateTo,  ProductRef2  paymentFormId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readFiscalReporList");
    }
    
    @Override
	public DataRecord readFiscalReportDaily(ProductRef2  posDocId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readFiscalReportDaily");
    }
    
    /**
     * Null for every payment form; there is no editor to hand out.
     */
    @Override
    public FrozenReceiptEditor findFrozenReceiptByBarcode(String paymentForm){
   	 return null;
    }
    
    /**
     * Empty array, never null, so callers can check its length directly.
     */
    @Override
    public String[] getVoivodeshipNames() {
   	 return new String[0];
    }
    
    /**
     * One of the few methods that builds a real value. Each call returns a new empty DataTable of
     * STRUCT type, so lists from separate calls never share rows.
     */
    @Override
    public RecordList createEmptyRecordList() {
    		return new DataList(ValueType.STRUCT);
    }
    
    /**
     * Null; none of the arguments are read.
     */
    @Override
    public DataRecord findBatch(ProductRef2 id, Amount maxCost, String languageCode, Amount documentIdFrom) {
   	 return null;
    }
    
    @Override
    public HashMap<String, LotStock> findLots( ProductRef2 [] contractorOrItemIds) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: findLot");
   }
    
    /**
     * Null for every id.
     */
    @Override
    public DatePeriod getDocumentTimestamp(ProductRef2 id) {
   	 return null;
    }
    
    /**
     * Null, so callers must not assume a Pospremium controller sits behind this one.
     */
    @Override
	public pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController getPospremiumController(){
    		return null;
    } 
    
    @Override
	public void changeStatusForDocument( ProductRef2  posDocId, int status) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: changeStatusForDocument");
    }
    
    @Override
    public HashMap<String, String> readAttributes(int type) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: gastroServiceMapRead");
   }
    
    @Override
   	public void writeAttributes(int type, HashMap<String, String> map) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: gastroServiceMapWrite");
    }
    
    @Override
   	public void clearAndroBillerFlag( ProductRef2 posDocId) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: clearAndroBillerFlag");
    }
    
    @Override
   	public boolean readAndroBillerFlag( ProductRef2 posDocId) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readAndroBillerFlag");
    }
    
    @Override
   	public List<DataRecord> customerCentralShopsRead( boolean nfzKontrahetsTylkoProdukty) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerCentralShopsRead");
    }
    
    @Override
	public ConsentRecord[] readAvailableConsents(int[] id) throws DatabaseException{
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readAvailableConsents");
    	}	
    
    @Override
	public PersonType[] readCustomerPersonType() throws DatabaseException{
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerPersonType");
		}
	
    @Override
	public String productKompletyRead( ProductRef2 articleId) throws DatabaseException{
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productKompletyRead");
	}
	
    @Override
	public ProductRef2 findReceiptRet(int posid,int deviceId) throws DatabaseException{
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLastDocId");
	}
    
    /**
     * The value is ignored and nothing here reads it back.
     */
    @Override
    public void setCorrectingType(int correctingType) {
    }
    
    /**
     * Null, so code that displays the info text must handle a missing value.
     */
    @Override
	public String getLastReceiptDescription() {
		return null;
	}
	/**
	 * Null rather than an empty cursor, for any filter or date range.
	 */
	@Override
	public RecordCursor listReceiptsByFilter(int[] priceListIds, DatePeriod dateFrom, DatePeriod dateTo, RecordAction action, ReceiptFilter receiptFilter) {
		return null;
	}

	/**
	 * Always reports true, whatever the connection state. A caller that gates on availability will
	 * still reach the methods here that throw DatabaseException.
	 */
	@Override
	public boolean isAvailable() {
		return true;
	}
	
	/**
	 * Throws whether or not a cached value is accepted.
	 */
	@Override
	public DatePeriod getServerTime(boolean cachedIsAccepted) throws DatabaseException {
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: odczytajCzas");
	}

	/**
	 * Always false, while isAvailable is always true, so the two must not be treated as the same
	 * check.
	 */
	@Override
	public boolean isClockInSync() {
		return false;
	}

	/**
	 * Null for any list of ids, including an empty one.
	 */
	@Override
	public RecordCursor query(List<ProductRef2> productIsi) {
		return null;
	}
	
	/**
	 * Null, not an empty list.
	 */
	@Override
	public ArrayList<pl.com.galnolix.pos72db.Pos72Entry> readPos72Entries() {
		return null;
	}

	/**
	 * Null for every receipt position.
	 */
	@Override
	public Pos72ReceiptDescription readReceiptDescription(int posID, int sopId, int positionNo) {
		return null;
	}

	@Override
	public void writeExternalReceiptIssueCancellation( ProductRef2 invoiceId) throws DatabaseException{
		throw new DatabaseException(" Metoda nie obsługiwana: writeExternalReceiptIssueCancellation");
	}

	/**
	 * Null for any document.
	 */
	@Override
	public String getReceiptDescriptionText(int posID, int documentNo) {
		return null;
	}
	
	@Override
	public boolean checkDocumentExists(int documentType, ProductRef2 paragonId, DatePeriod pozycja_data) throws DatabaseException{
		throw new DatabaseException(" Metoda nie obsługiwana: checkDocumentExists");
	}

	/**
	 * Does nothing, even when updateRemotely is set. Unlike the rejected writes, it raises no
	 * exception, so the caller cannot tell the change was dropped.
	 */
	@Override
	public void setPollingState(boolean updateRemotely, int operatorId, int priceListId) {
	}
	
	/**
	 * Null, not an empty map, for every posId.
	 */
	@Override
	public HashMap<Integer, pl.com.galnolix.pos72db.Pos72PosRecord> readPosRecords(int posId) {
		return null;
	}

	/**
	 * No-op: the proof is not recorded and no error is raised.
	 */
	@Override
	public void setPollingInterval(int posId, int proofId) {
	}

	/**
	 * No-op even when updateRemotely is set: the invoice is not updated and no error is raised.
	 */
	@Override
	public void setPollingStateFor(boolean updateRemotely, int posId, int invoiceId) {
	}

	/**
	 * Null for any combination of keys; no link is ever found.
	 */
	@Override
	public pl.com.galnolix.pos72db.DocumentLink readDocumentLink(int type, int posId, int documentNo, int documentDeviceNo, int sopLineNumber) {
		return null;
	}

	/**
	 * Null rather than an empty cursor; no payment records are read.
	 */
	@Override
	public RecordCursor listReceiptsInRange( DatePeriod dateFrom,  DatePeriod dateTo, ProductRef2 paymentFormId) {
		return null;
	}

}
