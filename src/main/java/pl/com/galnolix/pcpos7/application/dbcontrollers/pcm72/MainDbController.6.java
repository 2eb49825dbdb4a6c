package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import unnamed.CacheHolder;
import unnamed.Callback;
import unnamed.RecordException;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.ConfigReloadFlag;
import unnamed.ConnectionEvent;
import unnamed.ConnectionHolder;
import unnamed.ConnectionListener;
import unnamed.ControlledOperation;
import unnamed.ProductRef2;
import unnamed.DataHolder;
import unnamed.DataListener2;
import unnamed.DataRecord;
import unnamed.DataType;
import unnamed.ConnectionType;
import unnamed.RecordCursor;
import unnamed.RecordUtils;
import unnamed.DataAccess2;
import unnamed.Logger;
import unnamed.RequestStatus;
import unnamed.WriteTarget;

/**
 * Routes LotDataAccess calls to a local-only, remote-only or remote-with-local-fallback path,
 * depending on the current mode. Remote failures are retried. The connection is marked down only
 * when remoteController.isValid() turns false, and only the fallback path then switches to the
 * local controller.
 */
public class MainDbController implements DataAccess2 {

    Callback cache2 = null;
    private boolean localMode = false;
    private ArrayList<ConnectionListener> listeners = new ArrayList<>();
    private PcmDbController remoteController;
    private PcmDbController localController;
    private PcmDbController backupController;
    private ConnectionHolder listener = null;
    private Boolean autoConnect = true;
    /**
     * Base pause in milliseconds between attempts; attempt n waits n + retryDelay.
     */
    private Integer retryDelay = 50;
    /**
     * Number of attempts for report, status, operation and card-transfer calls.
     */
    private Integer retryCount = 3;
    /**
     * Number of attempts for readAll and writeSetting. With 1 there is a single try and no pause.
     */
    private Integer localRetryCount = 1;

    private static Logger logger = null;

    private boolean enabled = true;
    private boolean active = true;

    private Exception lastError = null;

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

    private final String unsupportedCommand = "Nieobsługiwane polecenie";

    private static boolean initialized = false;

    /**
     * Static and synchronized on the class, so this flag is shared by all instances.
     */
    static synchronized boolean isWriting() {
        return initialized;
    }

    static synchronized void setWriting(boolean initialized) {
        MainDbController.initialized = initialized;
    }

    private Thread syncThread = null;
    private Thread backupThread = null;
    private Thread monitorThread = null;
    /**
     * One worker thread, so notification tasks never run concurrently with each other.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ArrayList<DataListener2> listeners2 = null;

    private ConnectionMonitor connectionMonitor = null;

    private Boolean remoteConnected = false;
    private Boolean remoteConnecting = false;
    private Boolean closing = false;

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
    public RecordCursor readAllDefault() throws DatabaseException {
        // Same mode handling and retries as readAll.
        return readAll();
    }

    @Override
    public String readConfigValue(String group, String key, String defaultValue) throws DatabaseException {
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
    public String readConfigString(String group, String key, String defaultValue) throws DatabaseException {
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
    public void writeSetting(String group, String key, String value, String description) throws DatabaseException, ConfigException {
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
                    listener.update(RecordUtils.convert(RecordUtils.toRecord(record)), true);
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
                listener.update(resultSet, false);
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

    private CacheHolder cache;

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
            return localController.getLastNumber();

        } else if (isWorkOnlyRemote()) {
            return remoteController.getLastNumber();

        } else if (isRemote()) {
            return remoteController.getLastNumber();

        }

        return "lokalny";
    }

    /**
     * Podaje liczbę elementów przekazanych do zapamiętania.
     */
    @Override
    public int getPendingCount() {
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
    public ProductRef2 getContractor() {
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

    private DataHolder dataHolder = null;

    @Override
    public void setDataHolder(DataHolder aDataHolder) {
        this.dataHolder = aDataHolder;
    }

    synchronized DataHolder getPeriodListener() {
        return dataHolder;
    }

    @Override
    public synchronized void setListener(ConnectionHolder aListener) {
        this.listener = aListener;
    }

    public boolean hasConfigParamReload(ConfigReloadFlag flag) throws DatabaseException {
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
    public void setConfigParamReloadStatus(ConfigReloadFlag reloadFlag, RequestStatus reportStatus, String closePeriodId) throws DatabaseException, ConfigException {
        // Same contract as setRemoteFiscalReport: throws without a remote, and returns without
        // writing if the remote is lost during the retries.
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:setConfigParamReloadStatus]Brak połączenia z bazą zdalną");

        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {

                    remoteController.setConfigParamReloadStatus(reloadFlag, reportStatus, closePeriodId);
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

                    remoteController.setConfigParamReloadStatus(reloadFlag, reportStatus, closePeriodId);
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
    public void writeConfigParamReload(String param, ConfigReloadFlag reloadFlag) throws DatabaseException, ConfigException {
        // Same contract as setRemoteFiscalReport: throws without a remote, and returns without
        // writing if the remote is lost during the retries.
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:writeConfigParamReload]Brak połączenia z bazą zdalną");

        } else if (isWorkOnlyRemote()) {
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    remoteController.writeConfigParamReload(param, reloadFlag);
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
                    remoteController.writeConfigParamReload(param, reloadFlag);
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
    public void runControlledOperation(ControlledOperation controlledOperation, ProductRef2 contractor, String value) throws DatabaseException, ConfigException {
        if (isLocalOnly()) {
            // Local-only operations are retried retryCount times, unlike writeSetting, which uses
            // localRetryCount.
            int index = 0;
            while (index < retryCount) {
                index++;
                try {
                    localController.runControlledOperation(controlledOperation, contractor, value);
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
                    remoteController.runControlledOperation(controlledOperation, contractor, value);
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
                    remoteController.runControlledOperation(controlledOperation, contractor, value);
                    localController.runControlledOperation(controlledOperation, contractor, value);
                    return;
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            localController.runControlledOperation(controlledOperation, contractor, value);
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
            localController.runControlledOperation(controlledOperation, contractor, value);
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
                    return localController.writeCardTransfer(record);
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
                    return remoteController.writeCardTransfer(record);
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
                    return remoteController.writeCardTransfer(record);
                } catch (DatabaseException dbEx) {
                    if (index == retryCount) {
                        if (remoteController.isValid()) {
                            throw dbEx;
                        } else {
                            setRemoteConnection(false);
                            return localController.writeCardTransfer(record);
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
        return localController.writeCardTransfer(record);
    }
}
