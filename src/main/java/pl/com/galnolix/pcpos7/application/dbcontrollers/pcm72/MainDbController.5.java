package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import unnamed.ConfigException;
import unnamed.ConfigException3;
import unnamed.ConnectionConfig;
import unnamed.ConnectionListener;
import unnamed.ConnectionType;
import unnamed.DataAccess2;
import unnamed.DataChangeListener;
import unnamed.DataRecord;
import unnamed.DataType;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbEnvironment;
import unnamed.Logger;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.RecordUtils;

/**
 * Routes data access between a remote and a local DatabaseController according to the mode flags.
 * Writes and deletes go only to the remote database and are refused when it is not in use. Reads
 * and synchronize can fall back to the local database.
 */
public class MainDbController implements DataAccess2 {

    DbEnvironment environment = null;
    private boolean localMode = false;
    private PcmDbController remoteController;
    private PcmDbController localController;
    private Thread syncThread = null;
    private Thread backupThread = null;
    private Thread monitorThread = null;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ArrayList<DataChangeListener> changeListeners = null;
    private ConnectionMonitor connectionMonitor = null;
    private Boolean remoteWrite = false;
    private ConnectionConfig config = null;
    /**
     * Holds the time in milliseconds when the missing-connection message was last logged, or 0
     * after a reconnect. It throttles that message in setRemoteConnection.
     */
    private long lastSyncTime = 0L;

    private final String localUpdateError = "B\u0142\u0105d podczas aktualizacji danych lokalnych";
    private final String unsupportedCommand = "Nieobs\u0142ugiwane polecenie";

    private static Logger logger = null;
    private static boolean loggerInitialized = false;
    
    /**
     * The remote-link flag read by isRemote. It starts true, so the remote side is tried first
     * until a failure on an invalid connection clears it.
     */
    private Boolean autoCommit = true;
    private Boolean autoConnect = true;
    private Integer retryDelay = 50; // milisekundy
    /**
     * Used only by synchronize.
     */
    private Integer retryCount = 3;

    /**
     * Shared by every write, delete and read here. At 1, the first failure is final.
     */
    private Integer localRetryCount = 1;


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
                    result = remoteController.writeCategory(category);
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
                        result = remoteController.writeCategory(category);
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
                    result = remoteController.deleteCategory(category);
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
                        result = remoteController.deleteCategory(category);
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
                    result = remoteController.writeBarcodeFormat(barcodeFormat);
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
                        result = remoteController.writeBarcodeFormat(barcodeFormat);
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
                    result = remoteController.deleteBarcodeFormat(barcodeFormat);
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
                        result = remoteController.deleteBarcodeFormat(barcodeFormat);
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
                    result = remoteController.writeCustomerCardFormat(customerCardFormat);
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
                        result = remoteController.writeCustomerCardFormat(customerCardFormat);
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
                    result = remoteController.deleteCustomerCardFormat(customerCardFormat);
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
                        result = remoteController.deleteCustomerCardFormat(customerCardFormat);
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
    public DataRecord findById(ProductRef2 discountLevel) throws DatabaseException {
        if (isLocalOnly()) {
            int count = 0;
            while (count < localRetryCount) {
                count++;
                try {
                    return localController.findById(discountLevel);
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
                        return remoteController.findById(discountLevel);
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
                            return remoteController.findById(discountLevel);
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
                                    return localController.findById(discountLevel);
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
        return localController.findById(discountLevel);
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
                    result = remoteController.writeDiscountLevel(discountLevel);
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
                        result = remoteController.writeDiscountLevel(discountLevel);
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
                    result = remoteController.deleteDiscountLevel(discountLevel);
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
                        result = remoteController.deleteDiscountLevel(discountLevel);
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
                    remoteController.synchronize();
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
                        remoteController.synchronize();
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
                                localController.synchronize();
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
                localController.synchronize();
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

}
