package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import unnamed.AccessMode;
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
import unnamed.ConnectionListener;
import unnamed.CacheHolder;
import unnamed.DataHolder;
import unnamed.ShiftStatusInfo;
import unnamed.Callback;
import unnamed.Config;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.SyncOptions;
import unnamed.DatePeriod;
import unnamed.Amount;
import unnamed.DatabaseException;
import unnamed.Logger;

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
    private SyncOptions config = null;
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
            return remoteController.shiftGetLatestForOperator(operator);
        } else if (this.isRemoteAvailable()) {
            return remoteController.shiftGetLatestForOperator(operator);
        }

        throw new DatabaseException("[TMainDbController:shiftGetLatestForOperator]Nieobsługiwane polecenie na bazie lokalnej");
    }

    @Override
    public ShiftStatusInfo shiftGetStatusInfo(ProductRef2 operator) throws DatabaseException, ConfigException {

        if (this.isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:shiftGetStatusInfo]Nieobsługiwane polecenie na bazie lokalnej");
        } else if (this.isWorkOnlyRemote()) {
            return remoteController.shiftGetStatusInfo(operator);
        } else if (this.isRemoteAvailable()) {
            return remoteController.shiftGetStatusInfo(operator);
        }

        throw new DatabaseException("[TMainDbController:shiftGetStatusInfo]Nieobsługiwane polecenie na bazie lokalnej");
    }

    MainDbController(Config settings, PcmDbController remoteController,
            PcmDbController localController, PcmDbController backupController,
            Logger l, boolean dirty, boolean busy2,
            SyncOptions config, boolean useRemote, int mode) {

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
                s = getConfigValue(this.remoteController.getLastNumber(), "Application", "RemoteFiscalReport");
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
                s = getConfigValue(this.remoteController.getLastNumber(), "Application", "RemotePeriodReport");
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
                s = getConfigValue(this.remoteController.getLastNumber(), "Application", "ShiftCloseOnLocalAllowed");
            } catch (DatabaseException ex) {
                s = "Y";
                try {
                    this.setConfigValue(this.remoteController.getLastNumber(), "Application", "ShiftCloseOnLocalAllowed", "Y");
                } catch (DatabaseException ex1) {
                } catch (ConfigException ex1) {
                }
            }
        } else {
            s = settings.getValueOrDefault("Application", "ShiftCloseOnLocalAllowed", "Y");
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
    public int readWithRetry(DataRequest prop, int i, DatePeriod dp) throws DatabaseException, ConfigException {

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
    public AccessMode getStatus() {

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
    public boolean isOnline() {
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
    public boolean isSynchronized() {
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
    public boolean checkPermission(DataType dataType) {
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
    public ProductRef2 getCurrentOperator() {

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
    public void addDataListener(DataListener2 dataListener) {

        for (int i = 0; i < listeners2.size(); i++) {
            if (listeners2.get(i) == dataListener) {
                return;
            }
        }

        listeners2.add(dataListener);

        DataType dataType = dataListener.getDataType();
        connectionMonitor.addTask(new DataTypeNotifier(this, dataType));
    }

    @Override
    public void saveRecord(ProductRef2 prod, DataRecord record) throws DatabaseException, ConfigException {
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
                            // The fallback calls linkFiscalPrint, not updateFiscalPrintInfo.
                            // localMode then records that the last save went to the local
                            // database.
                            this.localController.linkFiscalPrint(prod, record);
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
                            this.localController.linkFiscalPrint(prod, record);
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
    public int getCount() throws DatabaseException, ConfigException {

        if (this.isLocalOnly()) {
            int k = 0;

            while (k < retryCount) {
                k++;
                try {
                    return this.localController.getCount();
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
                    return this.remoteController.getCount();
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
                    return this.remoteController.getCount();
                } catch (DatabaseException ex) {
                    if (k == retryCount) {

                        if (this.remoteController.isValid()) {
                            throw ex;
                        } else {
                            this.setRemoteConnection(false);
                            return this.localController.getCount();
                        }
                    } else {
                        try {
                            Thread.sleep(k + retryDelay);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
            }

            return this.localController.getCount();

        } else {
            return this.localController.getCount();
        }

        return this.localController.getCount();
    }

    @Override
    public Amount readRecordList(ProductRef2 product) throws DatabaseException, ConfigException {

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
    public boolean saveRecordList(ProductRef2 prod, Amount amount, boolean sequental) throws DatabaseException, ConfigException {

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
    public DataRecord getRecord(ProductRef2 product) throws DatabaseException {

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

                    result = remoteController.saveSSDocument(data);

                    // The change notice is sent only after the remote save succeeds. If the record
                    // id cannot be read, the save has already happened, but the caller gets a
                    // DatabaseException and no notice is sent.
                    this.notifyChange(RecordUtils.getRecordId(result),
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

                    result = this.remoteController.saveSSDocument(data);

                    this.notifyChange(RecordUtils.getRecordId(result),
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
                    this.notifyChange(RecordUtils.getRecordId(result),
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

                    this.notifyChange(RecordUtils.getRecordId(result),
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

}
