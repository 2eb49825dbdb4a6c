package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.CashRegister;
import pl.com.galnolix.pos72db.CategoryDb;
import pl.com.galnolix.pos72db.ConfigDb;
import pl.com.galnolix.pos72db.CurrencyDb;
import pl.com.galnolix.pos72db.DbVersion;
import pl.com.galnolix.pos72db.ItemCodeDb;
import pl.com.galnolix.pos72db.LotQueries;
import pl.com.galnolix.pos72db.PeriodQueries;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.PosDocument;
import pl.com.galnolix.pos72db.CurrencyWriteMode;
import pl.com.galnolix.pos72db.ReceiptItemDb;
import pl.com.galnolix.pos72db.ReceiptItemSearch;
import pl.com.galnolix.pos72db.RegisterGroup;
import unnamed.Config;
import unnamed.ConfigException;
import unnamed.ConnectionException;
import unnamed.ConnectionListener;
import unnamed.ConnectionObserver;
import unnamed.DataAccess2;
import unnamed.DataListener2;
import unnamed.DataRecord;
import unnamed.DataType;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.ChangeNotifier;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.StorageException;
import unnamed.DbConnection;

/**
 * Data access for the PosPremium database. Reads always go to the main connection. When the
 * station works locally, writes go to the local database instead and are refused while the session
 * is offline. Every change is then reported to the registered listeners.
 */
class PosPremiumController implements DataAccess2 {

    ConcurrentHashMap<String, ProductRef2> retCache = null;
    ConcurrentHashMap<String, String> stringCache = null;
    StockCache helper;
    private Config settings;
    private boolean busy = false;
    private ProductRef2 currentRet;
    private ProductRef2 currentReceipt = null;
    private DbConnection dbSource = null;
    private DbConnection paymentQuery = null;
    private ArrayList<DataListener2> listeners = new ArrayList<>();
    private DbConnection backupDb = null;
    private DbConnection posDb = null;
    private ChangeNotifier listener = null;
    private DbVersion amount = DbVersion.ZERO;
    DbVersion currentVersion = DbVersion.UNVERSION;
    PospremiumDbController controller = null;
    private String drivers = "";
    private boolean closing;
    private String message = "";
    String connectString = "";
    private String dbUser = "";
    private String dbPassword = "";
    private int batchSize = 1;
    private int timeoutMs = 10000;
    private ConnectionListener barcodeListener = null;
    private SyncTask localListener = null;
    private Thread workerThread = null;
    private Boolean cachedLegacyFlag = null;
    private Boolean cachedHbaFlag = null;

    /**
     * Odczyt ustawień połączenia i inicjalizacja połączenia
     */
    private void initLocalConnection(boolean read, boolean connect, ConnectionObserver source) throws StorageException {
        try {
            // lets the compiler accept the catch of the checked exception below
            if (false) {
                throw (RecordException) null;
            }
            // Opened with connect set to false, so a failed connect throws StorageException here
            // instead of returning an unconnected handle.
            posDb = openConnection(read, batchSize, connectString, dbUser, dbPassword, drivers, "[PosPremium-DB_UPDATE]", false, null);
            try {
                DataRecord record = posDb.loadRecord(message);
                // A station record whose PosPremiumType is 2 is rejected as a misconfigured
                // register. A missing record (null) is accepted.
                if (record != null && record.getNumber("PosPremiumType").intValue() == 2) {
                    throw new StorageException("Nieprawidłowo skonfigurowane stanowisko kasowe");
                }
            } catch (DatabaseException ex) {
                throw new StorageException("Brak numeru stanowiska w bazie", ex);
            }
        } catch (UnsatisfiedLinkError e) {
            throw new StorageException("[TPosPremiumDbController:initLocalConnection]" + getLogPrefix() + " Błąd  podczas łączenia z bazą PosPremium: " + e.getMessage(), e);
        } catch (RecordException ex) {
            // A RecordException is swallowed only when connect is true. Otherwise it is rethrown
            // as StorageException.
            if (!connect) {
                throw new StorageException("[TPosPremiumDbController:<init>]" + getLogPrefix() + " Błąd podczas pobierania stanowiska kasowego z bazy PosPremium: " + ex.getMessage(), ex);
            }
        }
    }

    private void initDatabase() throws DatabaseException {
        LotQueries.repairInvalidLots(getStation(), getSettings(), getLogger(), getMainConnection(), true);
    }

    /**
     * Odczyt ustawień połączenia z bazą sklepu i utworzenie połączenia
     */
    private DbConnection openConnection(boolean loadParams, int batchSize, String url, String user, String pass, String libraryKey, String identifier, boolean connect, ShiftController listener)
            throws StorageException {

        // libraryKey names the JDBC driver class and must be loadable before DbConnection is
        // created. The error message reports the driver library taken from the drivers field, not
        // libraryKey.
        try {
            Class.forName(libraryKey);
        } catch (ClassNotFoundException e) {
            throw new StorageException("\nBłąd podczas łączenia się z bazą PosPremium.\nNie można było wczytać biblioteki:  " + PremiumRegistry.getDriverLibrary(this.drivers) + ".\nSprawdź czy jest w katalogu", e);
        }
        // The connection makes up to 2 retries.
        int retrys = 2;
        DbConnection db = DbConnection.create(getSettings(), batchSize, loadParams, identifier, timeoutMs);
        if (listener != null) {
            db.setShiftController(listener);
        }
        db.setRetryCount(retrys);
        // The connect callback carries the URL and credentials, so they are not set on the
        // connection directly.
        db.setCallback(new ConnectCallback(this, url, user, pass));
        try {
            db.connect();
        } catch (Exception e) {
            // With connect set to true, a failed connect is ignored and the unconnected
            // DbConnection is still returned.
            if (!connect) {
                throw new StorageException("[TPosPremiumDbController:<init>]" + getLogPrefix() + " Błąd podczas łączenia z bazą PosPremium: " + e.getMessage(), e);
            }
        }
        return db;
    }

    final String getStationName() {
        return backupDb.getName();
    }

    @Override
    public ProductRef2 getStation() {
        return currentRet;
    }

    @Override
    public void setRegisterCount(int count) throws DatabaseException {
        // Does nothing for a local station. Otherwise it brings the number of active type 5
        // registers to exactly count, e.g. count 5 with 2 active and 1 inactive reactivates one
        // and creates registers numbered 4 and 5.
        if (!isLocal()) {
            DbConnection3 db = null;
            try {
                db = getMainConnection();
                ArrayList<CashRegister> all = CashRegister.loadByType(db, 5, false);
                int realCount = 0;
                // First pass keeps the first count active registers in list order and deactivates
                // every active one after them. realCount therefore never ends above count.
                for (int i = 0; i < all.size(); i++) {
                    CashRegister reg = all.get(i);
                    if (reg.getActive().intValue() == 1) {
                        if (realCount >= count) {
                            reg.setActive(Integer.valueOf(0));
                            reg.save(true, db, false);
                        } else {
                            realCount++;
                        }
                    }
                }
                // The register group is needed only when registers must be added, so an exact
                // match returns before loading it.
                if (realCount == count) {
                    return;
                }
                RegisterGroup manager = RegisterGroup.load(db, false);
                if (manager == null) {
                    throw new DatabaseException("Brak zdefiniowanej grupy kas");
                }
                if (realCount < count) {
                    for (int i = 0; i < all.size(); i++) {
                        CashRegister reg = all.get(i);
                        if (reg.getActive().intValue() == 0) {
                            reg.setActive(Integer.valueOf(1));
                            reg.save(true, db, false);
                            realCount++;
                        }
                    }
                    // New registers continue numbering after those already active, so their
                    // numbers and "Bonownik n" names run from realCount + 1 up to count.
                    for (int i = realCount; i < count; i++) {
                        CashRegister reg = new CashRegister();
                        reg.setActive(Integer.valueOf(1));
                        reg.setNumber(Integer.valueOf(i + 1));
                        reg.setName("Bonownik " + (i + 1));
                        reg.setType(5);
                        reg.setGroupId(manager.getId().intValue());
                        reg.save(true, db, false);
                    }
                }
            } catch (Throwable e) {
                throw new DatabaseException(e.getMessage(), e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    private CurrencyWriteMode getPrintMode() {
        return CurrencyWriteMode.NORMAL;
    }

    public ProductRef2 getDefaultRet() {
        return OfflineSession.getDefaultRet();
    }

    public ProductRef2 getAltRet() {
        return OfflineSession.getAltRet();
    }

    @Override
    public void addListener(DataListener2 listener) {
        // Listeners are compared by identity, and adding the same instance twice is a no-op.
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == listener) {
                return;
            }
        }
        listeners.add(listener);
        DataType source = listener.getType();
        // A local station also queues a DataTypeTask for the listener's data type on
        // localListener, so it must exist in local mode.
        if (isLocal()) {
            localListener.submit(new DataTypeTask(this, source));
        }
    }

    @Override
    public DataRecord deleteBarcode(ProductRef2 id) throws DatabaseException {
        DataRecord rec;
        if (isLocal() == true) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie można usunąć kodu gdy praca w trybie offline");
            }
            rec = BarcodeDb.delete(id, getLocalDb().getConnection(), true);
        } else {
            rec = BarcodeDb.delete(id, getMainConnection(), true);
        }
        // Listeners receive the record returned by the delete, wrapped as a cursor.
        notifyListeners(RecordUtils.toCursor(rec), DataType.BARCODE_FORMAT, false);
        return rec;
    }

    @Override
    public void printReceiptLine(boolean end, int receiptRef, int receiptItemRef) {
        // One description row of type 127 is saved per call. end is stored as "1" and any other
        // case as "0".
        Pos72ReceiptDescription pos72ReceiptDescription = new Pos72ReceiptDescription();
        pos72ReceiptDescription.setReceiptId(receiptRef);
        pos72ReceiptDescription.setItemId(receiptItemRef);
        pos72ReceiptDescription.setType(127);
        if (end) {
            pos72ReceiptDescription.setValue("1");
        } else {
            pos72ReceiptDescription.setValue("0");
        }
        DbConnection3 db = null;
        try {
            db = getMainConnection();
            // Save errors are only printed, never thrown, so callers cannot tell whether the row
            // was written.
            pos72ReceiptDescription.save(db, "", false, new String[0]);
        } catch (DbException | DatabaseException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void printReceiptFooter(boolean end, int receiptRef, int receiptItemRef) {
        // Same as printReceiptLine but with description type 140.
        Pos72ReceiptDescription pos72ReceiptDescription = new Pos72ReceiptDescription();
        pos72ReceiptDescription.setReceiptId(receiptRef);
        pos72ReceiptDescription.setItemId(receiptItemRef);
        pos72ReceiptDescription.setType(140);
        if (end) {
            pos72ReceiptDescription.setValue("1");
        } else {
            pos72ReceiptDescription.setValue("0");
        }
        DbConnection3 db = null;
        try {
            db = getMainConnection();
            pos72ReceiptDescription.save(db, "", false, new String[0]);
        } catch (DbException | DatabaseException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void printReceiptDate(int receiptRef, int receiptItemRef) {
        Pos72ReceiptDescription pos72ReceiptDescription = new Pos72ReceiptDescription();
        pos72ReceiptDescription.setReceiptId(receiptRef);
        pos72ReceiptDescription.setItemId(receiptItemRef);
        pos72ReceiptDescription.setType(129);
        // The value is "0;" followed by two 14-digit yyyyMMddHHmmss timestamps separated by ";".
        pos72ReceiptDescription.setValue("0;" + DateUtils.getFormatter().format("yyyyMMddHHmmss") + ";" + DateUtils.getFormatter().format("yyyyMMddHHmmss"));
        DbConnection3 db = null;
        try {
            db = getMainConnection();
            pos72ReceiptDescription.save(db, "", false, new String[0]);
        } catch (DbException | DatabaseException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public RecordCursor getRegisterList() throws DatabaseException {
        return BarcodeDb.list(getMainConnection());
    }

    RecordCursor getRegisterByKey(DatePeriod key) throws DatabaseException {
        return BarcodeDb.listByPeriod(getMainConnection(), key);
    }

    public RecordCursor getRegisterByKeyChecked(DatePeriod key) throws DatabaseException, DbException {
        return PeriodQueries.list(getMainConnection(), key, true);
    }

    @Override
    public DataRecord saveBarcodeFormat(DataRecord rec) throws DatabaseException {
        if (isLocal() == true) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie można zapisać formatu kodu gdy praca w trybie offline");
            }
            rec = BarcodeDb.save(rec, getLocalDb().getConnection(), getStationName(), getPrintMode(), false, true);
        } else {
            rec = BarcodeDb.save(rec, getMainConnection(), getStationName(), getPrintMode(), false, true);
        }
        notifyListeners(RecordUtils.toCursor(rec), DataType.BARCODE_FORMAT, false);
        return rec;
    }

    @Override
    public DataRecord updateReceiptItem(DataRecord line) throws DatabaseException {
        try {
            line = ReceiptItemDb.update(getMainConnection(), getStation(), getDefaultRet(), line, getStationName(), true, true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        return line;
    }

    @Override
    public DataRecord getReceiptSettings() throws DatabaseException {
        try {
            return ReceiptItemDb.loadSettings(getMainConnection(), true, true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord findReceiptItem(DataRecord key) throws DatabaseException {
        try {
            // The release-groups option is read on every call, so a changed setting applies
            // without a restart.
            boolean releaseGroups = AppSettings.getInstance().getPosOptions().getEnableReleaseGroups();
            DataRecord record = ReceiptItemSearch.find(key, getStationName(), getStation(), getDefaultRet(), getMainConnection(), true, true, true, releaseGroups);
            return record;
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord getDefaultReceiptItem() throws DatabaseException {
        try {
            // lets the compiler accept the catch of the checked exception below
            if (false) {
                throw (ConnectionException) null;
            }
            return ReceiptItemSearch.loadDefault(getMainConnection(), 22, true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord getItemByCode(DataRecord item) throws DatabaseException {
        try {
            return ItemCodeDb.findByCode(item, getStation(), getAltRet(), getDefaultRet(), getStationName(), getMainConnection(), true, true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isTrainingMode() throws DatabaseException {
        try {
            // lets the compiler accept the catch of the checked exception below
            if (false) {
                throw (ConnectionException) null;
            }
            return ItemCodeDb.isTrainingMode(getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    private boolean isOfflineAllowed() {
        // True for a local station with synchronisation disabled, or a local station with
        // synchronisation enabled whose local database reports offline.
        return isSynchDisabled() && isLocal()
                || (isSynchEnabled() && isLocal() && getLocalDb().isOffline());
    }

    @Override
    public boolean checkRet(ProductRef2 ret) throws DatabaseException {
        // While offline work is allowed and the session is still online, the check runs against
        // dbSource rather than the main connection.
        if (isOfflineAllowed() && !OfflineSession.isOffline()) {
            return OfflineSession.checkRet(dbSource.getConnection(), ret, getSettings());
        }
        return OfflineSession.checkRet(getMainConnection(), ret, getSettings());
    }

    @Override
    public void removeRet(ProductRef2 ret) throws DatabaseException,
            ConfigException {
        // The ret is removed from dbSource under the same condition as in checkRet, and then
        // always from the main connection as well.
        if (isOfflineAllowed() && !OfflineSession.isOffline()) {
            OfflineSession.removeRet(dbSource.getConnection(), ret);
        }
        OfflineSession.removeRet(getMainConnection(), ret);
    }

    @Override
    public DataRecord deleteCategory(ProductRef2 id) throws DatabaseException, ConfigException {
        DataRecord rec;
        if (isLocal() == true) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie można usunąć kategorii gdy praca w trybie offline");
            }
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (ConnectionException) null;
                }
                rec = CategoryDb.delete(id, getLocalDb().getConnection(), getSettings(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (ConnectionException ex) {
                throw new ConfigException(ex.getMessage(), ex);
            }
        } else {
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (ConnectionException) null;
                }
                rec = CategoryDb.delete(id, getMainConnection(), getSettings(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (ConnectionException ex) {
                throw new ConfigException(ex.getMessage(), ex);
            }
        }
        notifyListeners(RecordUtils.toCursor(rec), DataType.CATEGORY, false);
        return rec;
    }

    @Override
    public DataRecord getCategory(ProductRef2 ref) throws DatabaseException {
        try {
            DataRecord category = CategoryDb.load(ref, getMainConnection(), getSettings(), true);
            return category;
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    public RecordCursor getCategoryList() throws DatabaseException {
        try {
            return CategoryDb.list(getSettings(), getMainConnection());
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    RecordCursor getCategoryByKey(DatePeriod key) throws DatabaseException {
        try {
            return CategoryDb.listByPeriod(getMainConnection(), false, key, getSettings());
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord saveCategory(DataRecord rec) throws DatabaseException, ConfigException {
        if (isLocal() == true) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie można zapisać kategorii gdy praca w trybie offline");
            }
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (ConnectionException) null;
                }
                rec = CategoryDb.save(rec, getLocalDb().getConnection(), getStationName(), getPrintMode(), false, getSettings(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (ConnectionException ex) {
                throw new ConfigException(ex.getMessage(), ex);
            }
        } else {
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (ConnectionException) null;
                }
                rec = CategoryDb.save(rec, getMainConnection(), getStationName(), getPrintMode(), false, getSettings(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (ConnectionException ex) {
                throw new ConfigException(ex.getMessage(), ex);
            }
        }
        notifyListeners(RecordUtils.toCursor(rec), DataType.CATEGORY, false);
        return rec;
    }

    @Override
    public boolean hasSetting(String block) throws DatabaseException {
        return PosConfigDb.hasConfigForName(getMainConnection(), block, true);
    }

    @Override
    public void clearBarcodeListener(ConnectionListener listener) {
        // Cleared only when the same instance is passed, so a stale caller cannot remove a newer
        // listener.
        if (barcodeListener == listener) {
            barcodeListener = null;
        }
    }

    /**
     * Zamkniecie sesji kaidego rodzaju
     */
    @Override
    public void close() {
        // Pausing comes before the commit. Commit errors are logged at INFO so the disconnects
        // below still run.
        setPaused(true);
        try {
            commitPending();
        } catch (DatabaseException ex) {
            getLogger().log(Level.INFO, "[TPosPremiumDbController:close]" + getLogPrefix() + "Wystąpił błąd podczas zamykania sesji", ex);
        } catch (ConfigException ex) {
            getLogger().log(Level.INFO, "[TPosPremiumDbController:close]" + getLogPrefix() + "Wystąpił błąd podczas zamykania sesji", ex);
        }
        // backupDb is disconnected unconditionally and must be set before close. posDb may never
        // have been opened, hence its null check.
        backupDb.disconnect();
        if (isLocal() && !OfflineSession.isOffline()) {
            dbSource.disconnect();
        }
        if (posDb != null) {
            posDb.disconnect();
        }
    }

    private void commitPending() throws DatabaseException, ConfigException {
        // Runs only while busy is set. busy is cleared only after both commits succeed, so a
        // failed commit leaves it set.
        if (busy) {
            // The dbSource connection is committed first, and only when offline work is allowed
            // and the session is online. The main connection is always committed afterwards.
            if (isOfflineAllowed() && !OfflineSession.isOffline()) {
                OfflineSession.commit(dbSource.getConnection());
            }
            OfflineSession.commit(getMainConnection());
            busy = false;
        }
    }

    @Override
    public String getSetting(String keyGroup, String keyName, String defaultKey) throws DatabaseException {
        // The caches are consulted only when both maps exist. A named group resolves its
        // ProductRef2 through retCache, and an empty group uses the default key form.
        if (stringCache != null && retCache != null) {
            String result = null;
            if (!keyGroup.equals(new String(""))) {
                ProductRef2 ref = retCache.get(keyGroup);
                result = stringCache.get(buildCacheKey(ref, keyName, defaultKey));
            } else {
                result = stringCache.get(buildDefaultCacheKey(keyName, defaultKey));
            }
            // A miss falls through to the database, and the value read there is not put into the
            // cache.
            if (result != null) {
                return result;
            }
        }
        // A named group is read from the POS config table. An empty group reads the "config" block
        // through ConfigDb.
        if (!keyGroup.equals(new String(""))) {
            return PosConfigDb.configValueRead(getMainConnection(), keyGroup, keyName, defaultKey);
        } else {
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (RecordException) null;
                }
                return ConfigDb.readValue(getMainConnection(), "config", keyName, defaultKey, true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (RecordException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public String getSettingOrDefault(String keyGroup, String keyName, String defaultVal) throws DatabaseException {
        // Same lookup order as getSetting, but the database branch uses the OrNull readers.
        if (stringCache != null && retCache != null) {
            String result = null;
            if (!keyGroup.equals(new String(""))) {
                ProductRef2 ref = retCache.get(keyGroup);
                result = stringCache.get(buildCacheKey(ref, keyName, defaultVal));
            } else {
                result = stringCache.get(buildDefaultCacheKey(keyName, defaultVal));
            }
            if (result != null) {
                return result;
            }
        }
        if (!keyGroup.equals(new String(""))) {
            return PosConfigDb.configValueReadOrNull(getMainConnection(), keyGroup, keyName, defaultVal);
        } else {
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (RecordException) null;
                }
                return ConfigDb.readValueOrNull(getMainConnection(), "config", keyName, defaultVal, true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (RecordException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public RecordCursor getSettingValues(String keyGroup, String[] values) throws DatabaseException {
        if (!keyGroup.equals(new String(""))) {
            return PosConfigDb.configValuesRead(getMainConnection(), keyGroup, values);
        } else {
            try {
                return ConfigDb.readValues(getMainConnection(), "config", values, true);
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void removeSetting(String keyGroup, String keyName, String defaultKey) throws DatabaseException {
        // The cache entry is removed before the database delete. The next read therefore goes to
        // the database even if the delete throws.
        if (stringCache != null && retCache != null) {
            if (!keyGroup.equals(new String(""))) {
                ProductRef2 ref = retCache.get(keyGroup);
                stringCache.remove(buildCacheKey(ref, keyName, defaultKey));
            } else {
                stringCache.remove(buildDefaultCacheKey(keyName, defaultKey));
            }
        }
        if (!keyGroup.equals(new String(""))) {
            PosConfigDb.configValueDelete(getMainConnection(), keyGroup, keyName, defaultKey);
        } else {
            try {
                ConfigDb.deleteValue(getMainConnection(), "config", keyName, defaultKey, true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void deleteSetting(String path, String group, String name) throws DatabaseException {
        // An empty path deletes from the "config" block by group and name. A named path uses a
        // LIKE-style delete in the POS config table. The string cache is not touched in either
        // case.
        if (!path.equals(new String(""))) {
            PosConfigDb.configValueDeleteLike(getMainConnection(), path, group, name);
        } else {
            try {
                // lets the compiler accept the catch of the checked exception below
                if (false) {
                    throw (ConnectionException) null;
                }
                ConfigDb.removeValue(getMainConnection(), "config", group, name);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } catch (ConnectionException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
        // When closing is set, the stock updater is initialised again after the delete.
        if (closing == true) {
            initStockUpdater();
        }
    }

    @Override
    public void putSetting(String keyGroup, String keyName, String keyVal, String valueVal) throws DatabaseException, ConfigException {
        // The cache is written before the database. Readers see valueVal even if the write below
        // throws. ConcurrentHashMap rejects null, so a null valueVal throws here while the caches
        // exist.
        if (stringCache != null && retCache != null) {
            if (!keyGroup.equals(new String(""))) {
                ProductRef2 ref = retCache.get(keyGroup);
                stringCache.put(buildCacheKey(ref, keyName, keyVal), valueVal);
            } else {
                stringCache.put(buildDefaultCacheKey(keyName, keyVal), valueVal);
            }
        }
        // Only the empty-group branch assigns db, so only that connection is closed in finally.
        DbConnection3 db = null;
        if (!keyGroup.equals(new String(""))) {
            PosConfigDb.configValueWrite(getMainConnection(), keyGroup, keyName, keyVal, valueVal, true);
        } else {
            try {
                db = getMainConnection();
                ConfigDb.writeValue(db, "config", keyName, keyVal, valueVal);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    @Override
    public ProductRef2 getCurrency() {
        // The currency comes from settings, not from the database.
        return getSettings().getCurrency();
    }

    @Override
    public DataRecord deleteCurrency(ProductRef2 id) throws DatabaseException {
        DataRecord rec;
        if (isLocal() == true) {
            if (OfflineSession.isOffline()) {
                throw new DatabaseException("Nie można usunąć waluty gdy praca w trybie offline");
            }
            try {
                rec = CurrencyDb.delete(id, getLocalDb().getConnection(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        } else {
            try {
                rec = CurrencyDb.delete(id, getMainConnection(), true);
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        }
        notifyListeners(RecordUtils.toCursor(rec), DataType.CURRENCY, false);
        return rec;
    }

    @Override
    public DataRecord getCurrencyByRet(ProductRef2 ref) throws DatabaseException {
        try {
            // Currency queries take the SQL dialect from PremiumRegistry.
            return CurrencyDb.loadByRef(PremiumRegistry.getDialect(), ref, getMainConnection());
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public ArrayList<PosDocument> getDocumentList() throws DatabaseException, DbException {
        return PosDocument.loadAll(getMainConnection(), true);
    }

    @Override
    public DataRecord getCurrencyByName(String name) throws DatabaseException {
        try {
            return CurrencyDb.loadByName(PremiumRegistry.getDialect(), name, getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    public RecordCursor getCurrencyList() throws DatabaseException {
        try {
            return CurrencyDb.list(PremiumRegistry.getDialect(), getMainConnection(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

}
