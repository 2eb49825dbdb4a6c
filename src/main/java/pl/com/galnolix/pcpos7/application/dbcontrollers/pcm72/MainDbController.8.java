package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.HashMap;
import unnamed.Config;
import unnamed.ConnectionListener;
import unnamed.CacheHolder;
import unnamed.Callback;
import unnamed.Callback;
import unnamed.DatabaseException;
import unnamed.ProductRef2;
import unnamed.DataHolder;
import unnamed.DataListener2;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbException;
import unnamed.RecordCursor;
import unnamed.DefaultReceiptEditor;
import unnamed.DataRequest;
import unnamed.FrozenReceiptEditor;
import unnamed.RecordUtils;
import unnamed.DataAccess2;
import unnamed.ProductQuery;
import unnamed.ReceiptChangeSet;
import unnamed.ReceiptEditor;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSaveResult;
import unnamed.RecordList;
import unnamed.Amount;
import unnamed.AmountFactory;

/**
 * <p/>
 * Glowny kontroler polaczenia z baza danych. Obsluguje baze lokalna i zdalna.
 */
public class MainDbController implements DataAccess2 {

//<editor-fold defaultstate="collapsed" desc="Zmienne i stale prywatne">

    Callback accessLatch = null;

    private boolean localMode = false;

    private ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    /**
     * <p/>
     * Kontroler bazy zdalnej.
     */
    private PcmDbController remoteController;
    /**
     * <p/>
     * Kontroler bazy lokalnej.
     */
    private PcmDbController localController;

    private Boolean autoConnect = true;
    /**
     * <p/>
     * Czas przerwy miedzy kolejnymi probami (dodawany do numeru proby).
     * Podawana w milisekundach
     */
    private Integer retryDelay = 50;
    /**
     * <p/>
     * Liczba prob wykonania polecenia: 3
     */
    private Integer retryCount = 3;

    private Boolean offline = false;

    private Boolean busy = false;

    private Boolean failed = false;

    private CacheHolder cache;

    private DataHolder dataHolder;

    private boolean enabled = true;

    private boolean active = true;

    private boolean dirty = false;

    private boolean closing = false;

    private Exception lastError = null;

    private boolean busy2 = false;

//</editor-fold>

    private Config config = null;

    private int mode = 1;

    private long lastSyncTime = 0;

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
                    result = remoteController.readTransaction(transaction);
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
                        result = remoteController.readTransaction(transaction);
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
                            result = remoteController.readTransaction(transaction);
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
    public DataRecord readReceiptDocById(ProductRef2 transaction)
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
                    result = remoteController.readReceiptDoc(transaction);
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
                        result = remoteController.readReceiptDoc(transaction);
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
                            result = remoteController.readReceiptDoc(transaction);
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
    public String getDbName() {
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
        return remoteController.readLotBatches((ProductQuery) null, HPAP);
    }

    /**
     * <p/>
     * Nie realizuje zadnej funkcji.
     */
    @Override
    public void logEvent(String filterString, String eventName, int eventCode) {
    }

    @Override
    public RecordList newStructure(boolean fromConfigBase) {
        // The structure is always built by the remote controller, whatever the connection mode.
        return remoteController.newStructure(fromConfigBase);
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
    public void writeConfigText(ProductRef2 conf, String s, String s1) {
    }

    /**
     * This does nothing, like writeConfigText and writeConfigEntry, and callers get no error.
     */
    @Override
    public void clearConfigText(ProductRef2 conf, String s, String s1) {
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
                    result = remoteController.readLotsByContractors(conf);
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
    public DataRecord readLotByContractor(ProductRef2 conf, Amount nrPLU, boolean deleteIfZero) throws DatabaseException {
        // This follows the same remote-only rule and retry as readLotsByContractors.
        DataRecord result = null;
        if (this.isRemoteAvailable()) {
            int i = 0;
            while (i < retryCount) {
                try {
                    //   próba realizacji odczytu
                    result = remoteController.readLot(conf, null, false);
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
    public void reserveLot(ProductRef2 lot, Amount quantity, boolean reservation) throws DatabaseException {
        // This is a remote-only write with the same retry, and each failed attempt is repeated in
        // full.
        if (this.isRemoteAvailable()) {
            int i = 0;
            while (i < retryCount) {
                try {
                    //   próba realizacji zapisu
                    remoteController.reserveLot(lot, quantity, true);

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
    public void reserveLotWithdraw(ProductRef2 lot, Amount quantity) throws DatabaseException {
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
    public RecordCursor readOperatorProfileList() throws DatabaseException {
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
                    result = remoteController.readRecordsByKey(key);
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

                        result = remoteController.readRecordsByKey(key);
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
                            result = remoteController.readRecordsByKey(key);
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
                            result = localController.readRecordsByKey(key);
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
                    remoteController.writeRecord(key, amount);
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
                        remoteController.writeRecord(key, amount);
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
                            remoteController.writeRecord(key, amount);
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
                            localController.writeRecord(key, amount);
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
        return remoteController.readAllRecordList();
    }

    @Override
    public void addChangeSet(ReceiptChangeSet cs) throws DatabaseException {
        remoteController.addToCache(cs);
    }

    @Override
    public void removeChangeSet(ReceiptChangeSet cs) throws DatabaseException {
        remoteController.removeFromCache(cs);
    }

    @Override
    public DataRecord refundReceipt(DataRecord refunded) throws DatabaseException {
        return remoteController.refundReceipt(refunded);
    }

    @Override
    public DataRecord readReceiptWithConnected(ProductRef2 paragon) throws DatabaseException {
        return remoteController.readReceiptWithConnected(paragon);
    }

    @Override
    public RecordCursor readCashDocs(DatePeriod from, DatePeriod to, String inOut, String kind, ProductRef2 operator) throws DatabaseException {
        return remoteController.readCashDocs(from, to, inOut, kind, operator);
    }

    @Override
    public RecordList getCachedTableInfo() throws DatabaseException {
        return remoteController.getCachedTableInfo();
    }

    @Override
    public DataRecord readByRet(ProductRef2 key) throws DatabaseException {
        return remoteController.readByRet(key);
    }

    @Override
    public RecordCursor readByNameAndAmount(String pCode, Amount amount) throws DatabaseException {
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
    public void writeDocumentItems(DataRequest docType, int docYear, DatePeriod dataDok, int docNumber) throws DatabaseException {
        //  Przy zerwanym polaczeniu zapis trafia do bazy lokalnej
        if (this.isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                //    prba polaczenia...
                try {
                    localController.writeDocumentItems(docType, docYear, dataDok, docNumber);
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
                    remoteController.writeDocumentItems(docType, docYear, dataDok, docNumber);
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
                        remoteController.writeDocumentItems(docType, docYear, dataDok, docNumber);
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
                            localController.writeDocumentItems(docType, docYear, dataDok, docNumber);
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
        localController.writeDocumentItems(docType, docYear, dataDok, docNumber);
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
                    result = remoteController.readAllPayments();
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
                        result = remoteController.readAllPayments();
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
                            result = remoteController.readAllPayments();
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
                            result = localController.readAllPayments();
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
    public Amount createLot(ProductRef2 doc, DataRecord item, ProductRef2 partner) throws DatabaseException, DbException {
        // ZERO is returned only when no attempt runs, that is, when retryCount is zero or less.
        Amount result = AmountFactory.ZERO;
        if (this.isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                //    prba polaczenia...
                try {
                    result = remoteController.createLot(doc, item, partner);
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
                        result = remoteController.createLot(doc, item, partner);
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
                            result = remoteController.createLot(doc, item, partner);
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
                            result = localController.createLot(doc, item, partner);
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
        remoteController.saveKitchenOrderNumber(key, orderNumber);
    }

    public RecordCursor queryRecords(String key) throws DatabaseException, DbException {
        return remoteController.queryRecords(key);
    }

    @Override
    public ReceiptSaveResult readRcpEvent(ProductRef2 event, boolean wantZRaport) throws DatabaseException {
        return remoteController.readRcpEvent(event, wantZRaport);
    }

    /**
     * The listener is discarded; it is not added to listeners.
     */
    @Override
    public void addDataListener(DataListener2 listener) {
    }

    @Override
    public RecordCursor readReceiptList(DatePeriod from, DatePeriod to, String what, String address, ProductRef2 operator) throws DatabaseException {
        // This delegates to readDocumentList with the receipts list type, and the other arguments
        // go through unchanged.
        return readDocumentList(DocListType.RECEIPTS, from, to, what, address, operator);
    }

    @Override
    public ProductRef2 writeOperatorProfile(DataRecord operator) throws DatabaseException {
        return remoteController.writeOperatorProfile(operator);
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
    public RecordCursor readAirports() throws DatabaseException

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
    public void deleteFrozenReceiptEditorFromDatabase(ProductRef2 key) throws DatabaseException

    {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: deleteFrozenReceiptEditorFromDatabase ");
    }

    @Override
    public void setActivateProduct(ProductRef2 product, boolean active) throws DatabaseException {
        remoteController.setActivateProduct(product, active);
    }

    @Override
    public RecordCursor readEmptyList(String query, String[] flds) {
        // query and flds are ignored. The result is always built from an empty record array, with
        // no database access.
        return RecordUtils.convert(new DataRecord[0]);
    }

    @Override
    public void setCorrectedReceiptAsRead(ProductRef2 key) throws DatabaseException

    {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: setCorrectedReceiptAsReaded ");
    }

}
