package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import pl.com.galnolix.pcpos7.application.main.PosApplication;
import pl.com.galnolix.pos72db.CashierClearingStore;
import pl.com.galnolix.pos72db.DbVersion;
import pl.com.galnolix.pos72db.DocumentNumberFormats;
import pl.com.galnolix.pos72db.DocumentRegistry;
import pl.com.galnolix.pos72db.ReceiptDao;
import pl.com.galnolix.pos72db.SystemOption;
import pl.com.galnolix.pos72db.UnitNameDao;
import pl.com.galnolix.pos72db.VatRateDao;
import unnamed.ConfigAccessException;
import unnamed.ClosedSessionException;
import unnamed.FiscalReportDao;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.DataAccess2;
import unnamed.DataType;
import unnamed.DataStatus;
import unnamed.ControlledOperation;
import unnamed.ConnectionHolder;
import unnamed.DataListener2;
import unnamed.ConnectionListener;
import unnamed.ShiftFilterParams;
import unnamed.CacheHolder;
import unnamed.DataHolder;
import unnamed.CacheMode;
import unnamed.CashierProfile;
import unnamed.ProgressDialog;
import unnamed.InterruptedOperationException;
import unnamed.Callback;
import unnamed.Config;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.NamedQueryParams;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.ConfigException3;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection;

class PosPremiumController implements DataAccess2 {

	ConcurrentHashMap<String, ProductRef2> retCache = null;
	ConcurrentHashMap<String, String> stringCache = null;
	StockCache helper;

	private boolean busy = false;
	private ProductRef2 currentRet;
	private ProductRef2 currentReceipt = null;

	private DbConnection lastState = null;

	private DbConnection dbSource = null;
	private DbConnection paymentQuery = null;

	DbConnection altDb = null;
	private DbConnection backupDb = null;

	private DbVersion amount = DbVersion.ZERO;
	DbVersion currentVersion = DbVersion.UNVERSION;

	private boolean autoCommit = true;

	String connectString = "";
	private int maxRetries = 15;
	private Config settings;
	private Thread pendingThread = null;
	private ConnectionListener barcodeListener = null;
	private SyncTask localListener = null;
	private UpdateTask currentSession = null;
	private Thread syncThread = null;
	private CacheHolder dbStatus;
	private DataHolder connectionMode;
	private Exception lastError = null;

	private boolean closed = false;

	/**
	 * Reads and writes of this flag share the object's lock with the other synchronized members.
	 */
	synchronized boolean isPaused() {
		return closed ;
	}

	synchronized void setPaused(boolean value) {
		this.closed = value;
	}

	@Override
	public ProductRef2[] getProductsByArticleId(Integer articleId) throws DatabaseException {
		try {
			return ProductDbAccess.findProductsByArticleId(articleId, getMainConnection(), getSettings());
		} catch (DbException e) {
			getLogger().log(Level.SEVERE, "Błąd odczytu produktów po id artykułu "+e.getMessage(), e);
			// A read failure is logged and an empty array is returned, so callers see "no
			// products" rather than an exception.
			return new ProductRef2[0];
		}
	}
	@Override
	public DataRecord[] readProducts(ProductRef2[] ids) throws DatabaseException {
		// odświeżenie stanów magazynowych przed odczytem produktów
		if (isFeatureEnabled()){
			// The stock cache is loaded on first use and reloaded on every later read. It is
			// passed on only when needsSpecialHandling is true.
			if (helper == null)
				helper = StockCache.load(getMainConnection(), getSettings(), true);
			else
				StockCache.reload(getMainConnection(), helper, getSettings(), true);
		}
		try {
			DbConnection3 conn = getMainConnection();
			return ProductDbAccess.readProductsByIds(ids, conn, needsSpecialHandling() ? helper : null, autoCommit, cachedLegacy(), PosApplication.getAppConfig().getProductReadMode(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public ArrayList<DataRecord> readProductsWithFlags(ProductRef2[] ids, boolean showFlags, boolean showSizes) throws DatabaseException {
		if (isFeatureEnabled()){
			if (helper == null)
				helper = StockCache.load(getMainConnection(), getSettings(), true);
			else
				StockCache.reload(getMainConnection(), helper, getSettings(), true);
		}
		DbConnection3 conn = getMainConnection();
		try {
			return ProductDbAccess.readProductsInBatches(ids, currentReceipt, getSettings(), conn, needsSpecialHandling() ? helper : null, autoCommit, cachedLegacy(), showFlags, showSizes, true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	@Override
	public DataRecord readProductOn(ProductRef2 id, DatePeriod date) throws DatabaseException {
		if (isFeatureEnabled()){
			if (helper == null)
				helper = StockCache.load(getMainConnection(), getSettings(), true);
			else
				StockCache.reload(getMainConnection(), helper, getSettings(), true);
		}
		DbConnection3 aPort = getMainConnection();
		try {
			StockCache aHelper = needsSpecialHandling() ? helper : null;
			return ProductDbAccess.readProductFull(id, aPort, aHelper, date, autoCommit, cachedLegacy(), PosApplication.getAppConfig().getProductReadMode(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	@Override
	public void logOperation(ControlledOperation operation, ProductRef2 user, String parameters) throws DatabaseException, ConfigException {
		String op = "";
		int i = 0;
		try {
			// The user's index becomes the first part of the logged text. If the lookup throws,
			// the failure is ignored, the index stays 0 and no index is added.
			if (user != null){
				i = getSettings().toIndex(user);
				op += Integer.toString(i);
			}
		} catch (Throwable e1) {
		}
		// For user index 3 and parameters "x" the text is "3;x". With no user it is ";x". With
		// empty parameters it is just "3".
		if (parameters != null && parameters.length() > 0){
			op += ";" + parameters;
		}
		DrawerCommands.register(getMainConnection(), operation, getStation(), i, op, getStationName(), isLocal(), true);
	}
	@Override
	public void openDrawer() throws DatabaseException, ConfigException {
		logOperation(ControlledOperation.OpenDrawer, getAltRet(), "");
	}
	@Override
	public int nextDocumentNumber() throws DatabaseException {
		try {
			return DocumentRegistry.nextNumber(getStationName(), getStation(), getDefaultRet(), getAltRet(), getMainConnection());
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	@Override
	public void saveFiscalReport(DataRecord record) throws DatabaseException, ConfigException {
		try {
			DbConnection3 conn = getMainConnection();
			FiscalReportDao.saveDailyReport(record, getStation(), conn, getStationName(), true, getSettings());
		} catch (DbException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}
	@Override
	public void setConnectionHolder(ConnectionHolder holder) {
	}
	@Override
	public synchronized void setCacheHolder(CacheHolder cacheHolder) {
		this.dbStatus = cacheHolder;
	}
	synchronized CacheHolder getCacheHolder() {
		return this.dbStatus;
	}
	DbConnection getLastState() {
		return lastState;
	}
	DbConnection getLocalDb() {
		if (dbSource != null){
			boolean alreadyConnected = dbSource.isConnected();
			reconnectIfNecessary(dbSource);
			// po nawiązaniu połączenia odczytuje wersję bazy
			if (!alreadyConnected && dbSource.isConnected()){
				try {
					currentVersion = VersionReader.read(dbSource.getConnection(), true);
				} catch (Throwable e) {
				}
			}
		}
		return dbSource;
	}
	DbConnection getRemoteDb() {
		reconnectIfNecessary(paymentQuery);
		return paymentQuery;
	}
	DbConnection getAltDb() {
		reconnectIfNecessary(altDb);
		return altDb;
	}
	DbConnection getBackupDb() {
		return backupDb;
	}
	@Override
	public synchronized void setDataHolder(DataHolder dataHolder) {
		this.connectionMode = dataHolder;
	}
	synchronized DataHolder getDataHolder() {
		return connectionMode;
	}
	@Override
	public boolean isClockInSync() throws DatabaseException {
		// Sprawdza czy czas lokalnej bazy będzie zgodny z czasem bazy serwera
		// Zwraca prawdę gdy czasy się zgadzają
		
		boolean result = true;
		try {
			// Without a local database there is nothing to compare, so the clocks count as in sync
			// and no query is run.
			if (!isLocal()) return result;
			int maxDifferenceMinutes = getMaxTimeDifferenceMinutes();
			DbConnection3 localConnection = null;
			DbConnection3 serverConnection = null;
			String query = "select getdate() as czas";
			ArrayList params = NamedQueryParams.emptyList();
			// The same query runs on the main connection and then on the active connection. Both
			// results must contain the "czas" column.
			DataRecord localTime = NamedQueryParams.selectFirst(getMainConnection(), query, params, (QueryOptions) null, true);
			if (localTime == null || (!localTime.has("czas")) ) throw new Exception("Błąd odczytu czasu bazy lokalnej");
			DatePeriod localServerDate = DateUtils.toDate(localTime.get("czas"));
			DataRecord remoteDateTime = NamedQueryParams.selectFirst(getActiveConnection(), query, params, (QueryOptions) null, true);
			if (remoteDateTime == null || (!remoteDateTime.has("czas")) ) throw new Exception("Błąd odczytu czasu bazy zdalnej");
			DatePeriod remoteDate = DateUtils.toDate(remoteDateTime.get("czas"));
			// The difference is in milliseconds. The 60L and 1000L factors keep the limit in long
			// arithmetic, so a 5 minute limit gives 300000 ms without int overflow.
			long diff = Math.abs(localServerDate.toJavaDate().getTime() - remoteDate.toJavaDate().getTime());
			if (diff > (maxDifferenceMinutes * 60L * 1000L))
				result = false;
		} catch (Throwable e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		return result;
	}
	@Override
	public DatePeriod getServerTime(boolean useMainConnection) throws DatabaseException {
		try {
			DbConnection3 con = useMainConnection ? getMainConnection() : getActiveConnection();
			String query = "select getdate() as czas";
			ArrayList params = NamedQueryParams.emptyList();
			DataRecord localTime = NamedQueryParams.selectFirst(con, query, params, (QueryOptions) null, true);
			if (localTime == null || (!localTime.has("czas")) ) throw new Exception("Błąd odczytu czasu bazy lokalnej");
			DatePeriod localServerDate = DateUtils.toDate(localTime.get("czas"));
			return localServerDate;
		} catch (Throwable e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	@Override
	public void runFirstSynchronization(ProgressDialog dialog) throws DatabaseException {
		try {
		if ( isLocal() ) {
			try {
				this.initStockUpdater(settings);
			} catch (DatabaseException e) {
				e.printStackTrace();
				// The original cause is printed but not attached to the new exception.
				throw new DatabaseException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. Spróbuj wyłączyć obsługę magazynów.");
			}
			SyncTask task = null;
			try {
				if (dialog != null){
					Thread thread = new Thread(task = SyncTask.createInitial(this, false, dialog, this.getStation()), "Pierwsza synchronizacja danych");
					// Synchronization threads run just below normal priority.
					thread.setPriority(Thread.NORM_PRIORITY - 1);
					thread.start();
					try {
						dialog.showAndWait();
						// showAndWait blocks until the dialog closes. By then the worker thread
						// has stored any failure in task.error, which is rethrown on this thread.
						if (task.error != null){
							throw task.error;
						}
						else{
							try {
								PosApplication.instance.refreshAfterSynchronization();
							} catch (Throwable e) {
								getLogger().log(Level.SEVERE, "[TRunPosPremiumSynchronized.firstSynchronization] "+e.getMessage(), e);
							}
						}
					} catch (InterruptedOperationException e) {
						throw new DatabaseException("Operacja przerwana");
					}
				}
			} finally{
				// The continuous sync thread is created here only if startSyncThreads did not
				// already create it. It is started in this finally block, so it runs even after a
				// failed or interrupted first synchronization.
				if (syncThread == null){
					syncThread = new Thread(localListener = SyncTask.createContinuous(this, maxRetries, this.getStation()), "Ciągła synchronzacja danych");
				}
				syncThread.start();
			}
		}
		} finally{
			// Runs even when the first synchronization fails or is interrupted. In local mode
			// startSyncThreads creates the update thread without starting it, so this is where it
			// starts. startSyncThreads must have run first, or pendingThread is null here.
			if ( !pendingThread.isAlive() )
				pendingThread.start();
		}
	}
	@Override
	public void startSyncThreads(CacheMode loadCacheMode, ShiftFilterParams payments){
		if ( isLocal() ){
			try {
				this.initStockUpdater(settings);
			} catch (DatabaseException e) {
				e.printStackTrace();
			}
			syncThread = new Thread(localListener = SyncTask.createContinuous(this, maxRetries, this.getStation()), "Ciągła synchronzacja danych");
			syncThread.setPriority(Thread.NORM_PRIORITY - 1);
		}
		pendingThread = new Thread(currentSession = new UpdateTask(this, maxRetries, payments), "Aktualizacja");
		pendingThread.setPriority(Thread.NORM_PRIORITY - 1);
		// Outside local mode the update thread starts at once. In local mode it waits until
		// runFirstSynchronization has run.
		if ( !isLocal() )
			pendingThread.start();
	}
	@Override
	public boolean runFullSynchronization(ProgressDialog dialog) throws DatabaseException {
		if ( isLocal() ){
			try {
				this.initStockUpdater(settings);
			} catch (DatabaseException e) {
				e.printStackTrace();
				throw new DatabaseException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. Spróbuj wyłączyć obsługę magazynów.");
			}
			try {
				// ciągła synchronizacja wstrzymana na czas pełnej synchronizacji
				localListener.pause();
				SyncTask task = null;
				if (dialog != null){
					Thread thread = new Thread(task = SyncTask.createFull(this, dialog, currentRet), "Pe\u0147\u0101na synchronizacja danych");
					thread.setPriority(Thread.NORM_PRIORITY - 1);
					thread.start();
					try {
						dialog.showAndWait();
						if (task.error != null){
							throw task.error;
						}
					} catch (InterruptedOperationException e) {
						throw new DatabaseException("Operacja przerwana");
					}
				}
			} finally{
				localListener.resume();
			}
		}
		else
			return false;
		return true;
	}
	@Override
	public DataRecord deleteUnit(ProductRef2 unitName) throws DatabaseException, ConfigException {
		DbConnection3 connection = null;
		DataRecord record = null;
		if ( isLocal() ){
			// In local mode, changes to units of measure are refused while offline and are written
			// through the local database connection.
			if (OfflineSession.isOffline())
				throw new DatabaseException("Nie można usunąć jednostki miary gdy praca w trybie offline");
			try {
				record = UnitNameDao.delete(unitName, getLocalDb().getConnection(), true);
			} catch (DbException e) {
				throw new DatabaseException(e.getLocalizedMessage(), e);
			} catch (ConnectionException e) {
				throw new DatabaseException(e.getLocalizedMessage(), e);
			}
		}
		else{
			try {
				record = UnitNameDao.delete(unitName, getMainConnection(), true);
			} catch (DbException e) {
				throw new DatabaseException(e.getLocalizedMessage(), e);
			} catch (ConnectionException e) {
				throw new ConfigException(e.getLocalizedMessage(), e);
			}
		}
		dispatchToListeners(RecordUtils.toCursor(record), DataType.UNIT_NAME, false);
		return record;
	}
	@Override
	public DataRecord getUnit(ProductRef2 unitName) throws DatabaseException {
		try {
			DataRecord record = null;
			record = UnitNameDao.read(unitName, getMainConnection(), getSettings(), true);
			return record;
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}
	public RecordCursor loadUnits() throws DatabaseException {
		try {
			return UnitNameDao.readAll(getMainConnection(), getSettings());
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}
	RecordCursor loadUnitsAt(DatePeriod date) throws DatabaseException {
		try {
			return UnitNameDao.readChanges(getMainConnection(), getSettings(), false, date);
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}
	@Override
	public DataRecord saveUnit(DataRecord unit) throws DatabaseException, ConfigException {
		DbConnection3 connection = null;
		try {
			DataRecord record = null;
			if ( isLocal() ){
				if (OfflineSession.isOffline())
					throw new DatabaseException("Nie można zapisać jednostki miary gdy praca w trybie offline");
				// Local mode writes to the local database, and other modes use the main
				// connection. In both cases the saved record is then sent to the UNIT_NAME
				// listeners.
				record = UnitNameDao.save(unit, getLocalDb().getConnection(), getStationName(), getSaveContext(), false, true);
			}
			else{
				record = UnitNameDao.save(unit, getMainConnection(), getStationName(), getSaveContext(), false, true);
			}
			dispatchToListeners(RecordUtils.toCursor(record), DataType.UNIT_NAME, false);
			return record;
			
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		} catch (ConnectionException e) {
			throw new ConfigException(e.getLocalizedMessage(), e);
		}
	}
	@Override
	public void updateFiscalPrintInfo(ProductRef2 entite, DataRecord printInfo) throws DatabaseException {
		try {
			DbConnection3 conn = getMainConnection();
			DocumentRegistry.updateFiscalPrintInfo(entite, printInfo, conn, true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	@Override
	public DataRecord deleteVatRate(ProductRef2 vatName) throws DatabaseException, ConfigException {
		try {
			DbConnection3 connection = null;
			DataRecord record = null;
			if ( isLocal() ){
				// Deleting a VAT rate follows the same offline rule as units of measure.
				if (OfflineSession.isOffline())
					throw new DatabaseException("Nie można usunąć stawki vat gdy praca w trybie offline");
				record = VatRateDao.delete(vatName, getLocalDb().getConnection());
			}
			else{
				record = VatRateDao.delete(vatName, getMainConnection());
			}
			dispatchToListeners(RecordUtils.toCursor(record), DataType.VAT_RATE, false);
			return record;
			
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		} catch (ConnectionException e) {
			throw new ConfigException(e.getLocalizedMessage(), e);
		}
	}
	@Override
	public DataRecord getVatRate(ProductRef2 vatName) throws DatabaseException {
		try {
			DataRecord record = null;
			record = VatRateDao.read(vatName, getMainConnection(), getSettings(), true);
			return record;
			
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}
	@Override
	public DataRecord getVatRateByExternalId(String externalId) throws DatabaseException {
		try {
			DataRecord record = null;
			record = VatRateDao.readByExternalId(externalId, getMainConnection(), getSettings(), true);
			return record;
			
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}
	public RecordCursor loadVatRates() throws DatabaseException {
		try {
			return VatRateDao.readAll(getMainConnection(), getSettings());
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}
	RecordCursor loadVatRatesAt(DatePeriod date) throws DatabaseException {
		try {
			return VatRateDao.readChanges(getMainConnection(), getSettings(), false, date);
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}
	@Override
	public DataRecord saveVatRate(DataRecord vatName) throws DatabaseException, ConfigException {
		DbConnection3 connection = null;
		try {
			DataRecord record = null;
			if ( isLocal() ){
				if (OfflineSession.isOffline())
					throw new DatabaseException("Nie można zapisać stawki vat gdy praca w trybie offline");
				record = VatRateDao.save(vatName, getLocalDb().getConnection(), getStationName(), getSaveContext(), false, true);
			}
			else{
				record = VatRateDao.save(vatName, getMainConnection(), getStationName(), getSaveContext(), false, true);
			}
			dispatchToListeners(RecordUtils.toCursor(record), DataType.VAT_RATE, false);
			return record;
			
		} catch (DbException e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		} catch (ConnectionException e) {
			throw new ConfigException(e.getLocalizedMessage(), e);
		}
	}
	@Override
	public boolean verifyPassword(ProductRef2 dk, String user, String password, String shiftId) throws ConfigAccessException {
		boolean sensitive = false;
		DbConnection3 conn = null;
		try {
			conn = getMainConnection();
			String s = DocumentNumberFormats.getValue(conn, SystemOption.PasswordCaseSensitive, "_pcm", false);
			// Any non-zero number turns on case-sensitive checking. A missing value, an empty
			// value or one that does not parse leaves checking case-insensitive, because the
			// exception is swallowed.
			if (s != null && s.length() > 0)
				sensitive = Integer.parseInt(s) != 0;
		} catch (Throwable e) {
		} finally {
			// The connection is released even when reading the option fails. The password check
			// itself needs no connection from here.
			if (conn != null)
				conn.release();
		}
		return OperatorShiftDb.checkShiftLookup(dk, user, password, shiftId, sensitive);
	}
	@Override
	public void onStatusChanged(String name, DataStatus status) {
	}
	/**
	 * Every listener registered for this data type receives the same cursor, and from then on the
	 * listeners own it. If no listener matches, the cursor is closed here so it is not left open.
	 */
	synchronized void dispatchToListeners(RecordCursor cursor, DataType direction, boolean isArticle) {
		Boolean wasHandled = false;
		DataListener2 listener = null;
		for (int i = 0; i < listeners.size(); i++) {
			listener = listeners.get(i);
			if (listener.getDataType() == direction){
				wasHandled = true;
				listener.onData(cursor, isArticle);
			}
		}
		// nieobsłużony kursor jest zamykany
		if (!wasHandled)
			cursor.close();
	}
	/**
	 * The error is kept so that a barcode listener registered later can still receive it.
	 */
	synchronized void reportError(Exception e) {
		lastError = e;
		if (barcodeListener != null)
			barcodeListener.onError(e);
	}
	@Override
	public void setBarcodeListener(ConnectionListener listener) {
		barcodeListener = listener;
		// The last reported error is passed on at once to the new listener, and it may be null
		// when none has occurred yet.
		barcodeListener.onError(lastError);
	}
	private ArrayList<DataListener2> listeners = new ArrayList<DataListener2>();
	synchronized int getListenerCount(){
		return listeners.size();
	}
	synchronized DataListener2 getListener(int index) throws Exception{
		// Valid indexes run from 0 to getListenerCount() - 1, and anything else throws.
		if (index >= 0 && index < listeners.size()){
			return listeners.get(index);
		}
		else
			throw new Exception("Indeks listenera spoza zakresu");
	}

	@Override
	public ProductRef2 closeShiftDocument(DataRecord shift, boolean dayEnd) throws DatabaseException {
		DataMap filter = new DataMap();
		int station = PosApplication.getPosConfig().getPosNumber();
		// The station's own POS number becomes the PosId of the shift record.
		filter.put("PosId", getSettings().fromIndex(station));
		DataRecord shiftRecord = RecordUtils.merge(shift, filter);
		CashierProfile shiftStatus = dayEnd ?
				CashierProfile.SHIFT_STATUS_DAY_CLOSED :
				CashierProfile.SHIFT_STATUS_CLEARED;
		// When offline work is not allowed, or the station is currently offline, the shift is
		// closed on the main connection only.
		if (!isOfflineAllowed() || OfflineSession.isOffline()) {
			try {
				ProductRef2 result = CashierClearingStore.closeShift(getMainConnection(), shiftRecord,
						dayEnd, getStationName(), getSettings(), true, true);
				CashierProfile newStatus = CashierProfile.SHIFT_STATUS_DAY_CLOSED;
				OperatorShiftDb.updateShiftStatus(getMainConnection(), shiftRecord.getId("shiftid"), OperatorShiftDb.shiftStatusToCode(newStatus), true);
				return result;
			} catch (RecordException e) {
				throw new DatabaseException(e.getMessage(), e);
			} catch (DbException e) {
				throw new DatabaseException(e.getMessage(), e);
			}
		}
		// Otherwise the shift is closed on the remote database, and the same status is written to
		// the remote and then the main connection so both record it.
		try {
			ProductRef2 result = CashierClearingStore.closeShift(getRemoteDb().getConnection(), shiftRecord, dayEnd, getStationName(),
					getSettings(), true, true);
			OperatorShiftDb.updateShiftStatus(getRemoteDb().getConnection(), shiftRecord.getId("shiftid"), OperatorShiftDb.shiftStatusToCode(shiftStatus), true);
			OperatorShiftDb.updateShiftStatus(getMainConnection(), shiftRecord.getId("shiftid"), OperatorShiftDb.shiftStatusToCode(shiftStatus), true);
			return result;
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	@Override
	public RecordList readShiftOpeningReceipts(DatePeriod parDate, int position, Callback callback) throws DatabaseException {
		DbConnection3 connection = null;
		// When offline work is allowed and the station is online, continuous sync runs once first
		// so the active connection returns current data.
		if (!isOfflineAllowed() || OfflineSession.isOffline()) {
			connection = getMainConnection();
		}
		else {
			localListener.synchronizeNow();
			connection = getActiveConnection();
		}
		try {
			return ReceiptDao.readOpeningPayments(parDate, position,
					connection, false);
		} catch (DbException e) {
			e.printStackTrace();
			throw new DatabaseException("Błąd podczas odczytu dokumentu płatności otwarcia zmiany", e);
		} catch (ConfigException3 e) {
			e.printStackTrace();
			throw new DatabaseException("Błąd podczas odczytu dokumentu płatności otwarcia zmiany", e);
		} catch (RecordException e){
			e.printStackTrace();
			throw new DatabaseException("Błąd podczas odczytu dokumentu płatności otwarcia zmiany", e);
		} finally {
			// The connection is released on every path, including after a read error.
			connection.release();
		}
	}

	@Override
	public DataRecord readShiftSession(ProductRef2 shiftId, Callback callback, boolean simple) throws ClosedSessionException, DatabaseException {
		DbConnection3 connection = null;
		// The same rule as for opening receipts applies: force a sync first when offline work is
		// allowed and the station is online.
		if (!isOfflineAllowed() || OfflineSession.isOffline()) {
			connection = getMainConnection();
		}
		else {
			localListener.synchronizeNow();
			connection = getActiveConnection();
		}
		try {
			return CashierClearingStore.readSession(connection, shiftId, false, simple);
		} catch (ClosedSessionException e) {
			// A new ClosedSessionException is thrown, and it carries nothing from the caught one.
			throw new ClosedSessionException();
		} catch (DbException e) {
			e.printStackTrace();
			throw new DatabaseException("Błąd podczas odczytu informacji o sesji" , e);
		} finally {
			connection.release();
		}
	}
}
