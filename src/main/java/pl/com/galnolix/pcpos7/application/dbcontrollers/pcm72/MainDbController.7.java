package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import unnamed.CacheMode;
import unnamed.CashierLoginException;
import unnamed.Config;
import unnamed.ConfigException;
import unnamed.DatabaseException;
import unnamed.DataAccess2;
import unnamed.DataListener2;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DatePeriod;
import unnamed.Callback;
import unnamed.InterruptedOperationException;
import unnamed.LoginParams;
import unnamed.Amount;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordList;
import unnamed.ShiftFilterParams;
import unnamed.SynchronizationException;

/**
 * Routes every DataAccess2 call to the local controller, the remote controller or both, according
 * to isLocalOnly(), isWorkOnlyRemote(), isRemote() and isRemoteAvailable(), tested in that order.
 * Remote calls are retried up to retryCount times. After the last failure
 * setRemoteConnection(false) is called when the remote controller no longer reports isValid().
 */
public class MainDbController implements DataAccess2 {

    Callback cache2 = null;

    private boolean systemMessage = false;
    private ArrayList<DataListener2> listeners = null;

    /**
     * Controller of the local database.
     */
    private PcmDbController localController;
    /**
     * This controller handles operations on remote database.
     */
    private PcmDbController remoteController;
    /**
     * Third database controller, started together with the other two.
     */
    private PcmDbController backupController;

    private Boolean enabled = true;

    /**
     * Opóźnienie (w milisekundach) przed ponowieniem
     * próby wykonania operacji na bazie danych.
     */
    private Integer retryDelay = 50;
    /**
     * Liczba prób wykonania operacji na bazie danych po błędzie.
     */
    private Integer retryCount = 3;

    /**
     * Liczba prób pobrania dokumentu zmiany po błędzie.
     */
    private Integer localRetryCount = 1;

    private Thread syncThread = null;
    private ConnectionMonitor connectionMonitor = null;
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
    private Config config = null;

    @Override
    public void start(CacheMode cacheMode, ShiftFilterParams shiftFilterParams) {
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

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void firstSynchronization(Callback cache) throws DatabaseException, SynchronizationException {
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
    public boolean hasCache() {
        // True once firstSynchronization has been given a non-null cache, whether or not that
        // synchronization succeeded.
        return (cache2 != null);
    }

    @Override
    public boolean fullSynchronization(Callback cache) throws DatabaseException, SynchronizationException {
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

    @Override
    public DataRecord getShiftDocument(boolean createNew) throws DatabaseException {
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
    public RecordList getOperators() throws DatabaseException {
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
    public DataRecord loginOperator(ProductRef2 productRef, LoginParams loginParams, DataRecord receipt, boolean printReceipt) throws CashierLoginException {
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
    public RecordCursor readDocsByPeriod(DatePeriod documentDate, DatePeriod documentNumber, ProductRef2 productRef) throws DatabaseException {
        // Sent straight to the remote controller in every mode, with no retry and no fallback.
        return remoteController.readDocsByPeriod(documentDate, documentNumber, productRef);
    }

    @Override
    public RecordCursor getReport(DatePeriod period1, DatePeriod period2, String string1, String string2, ProductRef2 productRef, ProductRef2 productRef2) throws DatabaseException {
        return readReceiptList(21, period1, period2, string1, string2, productRef);
    }

    @Override
    public DataRecord getReceipt(ProductRef2 productRef, boolean bool) throws DatabaseException {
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
    public DataRecord getDocumentById(int type, int id) throws DatabaseException {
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
    public DataRecord logoutOperator(ProductRef2 productRef, boolean onlineRequest, DataRecord options) throws DatabaseException {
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
    public DataRecord createDocument(DataRequest doc) throws DatabaseException {
        if (isLocalOnly()) {
            try {
                return localController.createDocument(doc);
            } catch (DatabaseException e) {
                throw e;
            }
        } else if (isWorkOnlyRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.createDocument(doc);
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
                    return remoteController.createDocument(doc);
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
        return localController.createDocument(doc);
    }

    @Override
    public void sendDocument(DataRequest source, boolean onlineRequest, String[] rcptOptions) throws DatabaseException {
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:receiptReadById]Nieobs\u0142ugiwane polecenie na bazie lokalnej");
        } else if (isWorkOnlyRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    remoteController.sendDocument(source, onlineRequest, rcptOptions);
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
                    remoteController.sendDocument(source, onlineRequest, rcptOptions);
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
    public DataRecord refundReceipt(DataRecord sourceDoc) throws DatabaseException {
        // Only isRemote() selects the remote path here. In any other mode, and when an invalid
        // remote connection gives up, the refund is made locally.
        if (isRemote()) {
            int attempt = 0;
            while (attempt < retryCount) {
                attempt++;
                try {
                    return remoteController.refundReceipt(sourceDoc);
                } catch (DatabaseException e) {
                    if (attempt == retryCount) {
                        if (remoteController.isValid()) {
                            throw e;
                        } else {
                            setRemoteConnection(Boolean.valueOf(false));
                            return localController.refundReceipt(sourceDoc);
                        }
                    }
                    try {
                        Thread.sleep(attempt + retryDelay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        return localController.refundReceipt(sourceDoc);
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
    public RecordCursor readDocsByDate(DatePeriod period1, DatePeriod period2, String string1, String string2, ProductRef2 productRef) throws DatabaseException {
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
                            return remoteController.readDocsByDateType(period1, period2, string1, string2, null);
                        case 21:
                            return remoteController.getReport(period1, period2, string1, string2, productRef, null);
                        case 36:
                            return remoteController.readDocsByDate(period1, period2, string1, string2, null);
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
                            return remoteController.readDocsByDateType(period1, period2, string1, string2, null);
                        case 21:
                            return remoteController.getReport(period1, period2, string1, string2, productRef, null);
                        case 36:
                            return remoteController.readDocsByDate(period1, period2, string1, string2, null);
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
                            return remoteController.readDocsByDateType(period1, period2, string1, string2, null);
                        case 21:
                            return remoteController.getReport(period1, period2, string1, string2, productRef, null);
                        case 36:
                            return remoteController.readDocsByDate(period1, period2, string1, string2, null);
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

    private int mode = 1;

}
