package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import unnamed.CacheHolder;
import unnamed.CacheMode;
import unnamed.ConfigException;
import unnamed.ConfigException3;
import unnamed.ConnectionHolder;
import unnamed.ConnectionListener;
import unnamed.DataHolder;
import unnamed.DataListener2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.DbHelper;
import unnamed.DbSource;
import unnamed.DbType;
import unnamed.DbWriteMode;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RequestStatus;

class PcmDbController implements DbController {

	private DbLocation dbMode = DbLocation.REMOTE_DB;
	private Integer defaultId = NO_ID;
	private ProductRef2 operator = null;
	private String schemaName = "";
	private ProductRef2 cachedPrinter = null;
	private CacheMode scope = CacheMode.ALL;
	private Boolean includeHidden = false;
	private Boolean autoCommit2 = true;
	private Boolean autoFlush = true;
	private ConnectionHolder dbSchema = null;
	
	private boolean active = false;
		
	private DatePeriod date = DateUtils.now();
	private Boolean cacheLoaded = false;
	private FilterMode filterMode = FilterMode.ALL;
	private Integer pageSize = 10;
	private CacheHolder connectionInfo = null;
	private DataHolder reportListener = null;
	private Integer cashRegisterId = 0;
	
	private static Integer count = 0;

	private ConnectionProvider connectionHolder = null;
	
	private ArrayList<DataListener2> items = null;
	
	final int maxRetries = 12;

	private String configId = "0";
	private String configName;

	int counter = 0;
	int step = 1;

	IdentifierFactory idResolver = null;

	String description;

	private boolean debugEnabled = false;

	private DbType dbVendor = DbType.SYBASE;


	static final Integer NO_ID = -1;

	private ArrayList<ConnectionListener> listeners = new ArrayList<>();
	
	private final String posSyncTable = "POSSynchronizacja";
	private final String posSyncErrorTable = "POSSynchronizacjaTowarBlad"; 
	private final String productTable = "Towar";
	private final String productMsTable = "Towar_ms";
	private final String dateTimeFormat = "yyyyMMddHHmmss";
	private final String millisFormat = "SSS";

	private boolean adjustTimezone = false;

	public DataRecord findTransactionDocument(ProductRef2 identifier) throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();
		try {
			Integer documentId = idResolver.toId(identifier);
			return DbQueries.readRecord(connection, DocumentQueries.transactionDocumentQuery(connection.getDialect(), documentId),
					new TransactionDocumentMapper(this),
					"Brak dokumentu transakcji w bazie");				
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readAllDocuments() throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();
		RecordCursor cursor = DbQueries.readRecords(connection, CashRegisterDao.selectAllQuery(), new CashRegisterMapper(idResolver));
		return cursor;
	}

	@Override
	public RecordCursor readAllDefault() throws DatabaseException {
		return readAllDocuments();
	}

	@Override
	public String readConfigValue(String section, String param, String defaultValue) throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();
		return DbQueries.readConfig(connection, section, param, defaultValue);
	}	

	@Override
	public String readConfigString(String section, String param, String defaultValue) throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();
		return DbQueries.readConfig(connection, section, param, defaultValue);
	}

	/**
	 * Write pattern used throughout: begin the transaction, write, commit; roll back on any
	 * declared failure and rethrow; always release the connection.
	 */
	@Override
	public void writeSetting(String section, String param, String defaultValue, String value)
			throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionHolder.getConnection();
		try{
			beginTransaction(connection);
			DbQueries.writeConfig(connection, section, param, defaultValue, value);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} finally {
			connection.release();
		}
	}

	public DataRecord findDailyReportDocument(ProductRef2 identifier) throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();		
		try {
			Integer documentId = idResolver.toId(identifier);
			return DbQueries.readRecord(connection, DocumentQueries.dailyReportQuery(connection.getDialect(), documentId),
					new DailyReportMapper(this),
					"Brak dokumentu raportu dobowego w bazie");				
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	public RecordCursor readCurrentDailyReport() throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();		
		RecordCursor cursor = DbQueries.readRecords(connection, CashRegisterDao.selectCurrentQuery(), new CashRegisterMapper(idResolver));
		return cursor;
	}

	public Boolean writePrinterId(DataRecord pcmPrinterRec)
			throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionHolder.getConnection();		
		try {
			beginTransaction(connection);
			ProductRef2 snapshot = pcmPrinterRec.getRef("PrinterId");
			Integer printerId = idResolver.toId(snapshot);
			// The result chooses between the insert and the update statement and their values.
			Boolean isPrinterAvailable = DbQueries.recordExists(connection, CashRegisterDao.existsQuery(), printerId, "Kasa");
			DbQueries.writeRecord(connection, pcmPrinterRec,
					CashRegisterDao.writeQuery(isPrinterAvailable),
					CashRegisterDao.writeValues(pcmPrinterRec, isPrinterAvailable, idResolver),
					"PrinterId", null, getLastIdQuery(), idResolver);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch (RecordException e) {
			rollbackQuietly(connection);
			throw new DatabaseException("[TPcmDbController:printerWrite]" + 
					describe() + "B\u0142\u0105d przy odczycie ID kasy ", e); 
		} finally {
			connection.release();
		}
		return true;
	}

	public Integer writeSessionId(DataRecord sessionRec) throws DatabaseException,
			ConfigException {
		DbConnection3 connection = connectionHolder.getConnection();		
		// Returns 0 when the SessionId reference is empty or the session already exists; nothing
		// is inserted in those cases.
		Integer sessionId = 0;
		try {			
			beginTransaction(connection);
			ProductRef2 snapshot = sessionRec.getRef("SessionId");			
			if(!snapshot.isEmpty()) {
				Integer resolvedId = idResolver.toId(snapshot);
				if(!DbQueries.recordExists(connection, ChangeLogSql.sessionExistsQuery(), resolvedId, "Zmiana")) {
					sessionId = DbQueries.insertAndGetId(connection,
							ChangeLogSql.sessionInsertQuery(sessionRec, idResolver),
							getLastIdQuery());
					// defaultId starts at NO_ID (-1), so the first positive id inserted sets it.
					// After that, only a larger id replaces it, together with the operator stored
					// with it.
					if(sessionId > defaultId) {
						defaultId = sessionId;
						operator = sessionRec.getRef("OperatorId");
					}
				}
			}

			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(RecordException e) {
			rollbackQuietly(connection);
			throw new DatabaseException("[TPcmDbController:sessionWrite]" + 
					describe() + " B\u0142\u0105d podczas odczytu Id sesji", e);
		} finally {
			connection.release();
		}
		return sessionId;
	}

	public Boolean checkConfigFlag(String section, String key, String value)
			throws DatabaseException, ConfigException {
		Boolean result = false;
		DbConnection3 connection = connectionHolder.getConnection();		
		try {
			beginTransaction(connection);

			result = DbQueries.checkConfigValue(connection, section, key, value);

			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} finally {
			connection.release();
		}
		return result;	
	}

	public String readStringValue(String key, String defValue) throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();				
		return DbQueries.readString(connection, key, defValue);
	}

	public void writeStringValue(String section, String text) throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionHolder.getConnection();
		try{
			beginTransaction(connection);
			DbQueries.writeString(connection, section, text);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} finally {
			connection.release();
		}
		
	}

	public RecordList readValueObject(String section) throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();		
		return DbQueries.readValues(connection, section);
	}


	public void writeSession(DataRecord sessionRec) throws DatabaseException,
			ConfigException {
		DbConnection3 connection = connectionHolder.getConnection();		
		try {			
			beginTransaction(connection);

			// The session row is written only when no row with the same key exists; an existing
			// one is left as is.
			boolean exists = DbQueries.exists(connection, ChangeLogSql.sessionLookupQuery(), ChangeLogSql.sessionKey(sessionRec, idResolver));
			if(!exists) {
				DbQueries.writeRecord(connection, sessionRec,
						ChangeLogSql.sessionWriteQuery(sessionRec, idResolver),
						ChangeLogSql.sessionUpdateQuery(sessionRec),
						"SessionId", null,
						getLastIdQuery(), idResolver);
			}

			commitQuietly(connection);  
		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw e;
		} finally {
			connection.release();
		}
	}

	public RecordCursor readSessionsByDate(DatePeriod date)
			throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();		
		return DbQueries.readRecordsByDate(connection,
				ChangeLogSql.sessionsQuery(connection.getDialect(), "POSSesja"),
				date,
				new SessionMapper(idResolver));
	}

	@Override
	public void enableScope(FilterMode mode) throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();
		try {
			applyScope(mode, connection);
		} finally {
			connection.release();
		}
	}

	private void applyScope(FilterMode mode, DbConnection3 connection) throws DatabaseException {
		
		// Only MS SQL Server keeps a switched-on scope that has to be turned off before another
		// one is turned on. The mode in force is remembered in filterMode.
		if(dbVendor == DbType.MS_SQL_SERVER) {			
			if(filterMode != null) { 				
				if(filterMode != null) {
					DbQueries.setScope(connection, filterMode, "OFF", pageSize);
				}
				try {				
					// If switching the new scope on fails, every scope is switched off and the
					// switch is tried once more. A second failure propagates.
					DbQueries.setScope(connection, mode, "ON", pageSize);
				} catch (DatabaseException e) {
					// Retry after switching off every scope
					DbQueries.setScope(connection, FilterMode.ALL, "OFF", pageSize);
					DbQueries.setScope(connection, mode, "ON", pageSize);
				}
			} else {
				DbQueries.setScope(connection, mode, "ON", pageSize);
			}
			filterMode = mode;
		}
		// cacheLoaded is set for every vendor, even when no SQL was sent.
		cacheLoaded = true;
	}

	@Override
	public void disableScope(FilterMode mode) throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();
		try {
			releaseScope(mode, connection);
		} finally {
			connection.release();
		}
	}

	private void releaseScope(FilterMode mode, DbConnection3 connection) throws DatabaseException {
		// PostgreSQL resets the scope for the requested mode.
		if (dbVendor == DbType.POSTGRESQL) {			
			DbQueries.resetScope(connection, mode, pageSize);
		}
		
		if(dbVendor == DbType.MS_SQL_SERVER) {
			// On MS SQL Server the scope recorded in filterMode is switched off rather than the
			// requested one. filterMode keeps its value afterwards.
			if(filterMode != null) {
				DbQueries.setScope(connection, filterMode == null ? mode : filterMode, "OFF", pageSize);
			} else {
				DbQueries.setScope(connection, mode, "OFF", pageSize);
			}
		}
		cacheLoaded = false;
	}

	public DataRecord findReceipt(ProductRef2 identifier) throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();					
		
		try {
			Integer id = idResolver.toId(identifier);
			DataRecord paymentRec = DbQueries.readRecord(connection, DocumentQueries.receiptQuery(id),
					new ReceiptMapper(this, connection),
					"Brak paragonu w bazie");
			
			// The mapped record is wrapped before it is returned; a lookup failure is rethrown as
			// DatabaseException with the same message.
			return new ReceiptRecord(paymentRec);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	public RecordCursor queryRecords(String query)
			throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();
		try {
			return DbHelper.query(connection, query, false);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}		
	}

	public Boolean writeConfigGroup(String configValueGroupKey, RecordCursor configValuesRecords)
			throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionHolder.getConnection();
		try {

			HashMap<String, ConfigValue> oldRecords = new HashMap<String, ConfigValue>();
			HashMap<String, ConfigValue> newRecords = new HashMap<String, ConfigValue>();
			ConfigValue configRecord;

			beginTransaction(connection);

			// The stored entries of the group are read before the new ones and closed before
			// writing starts.
			RecordCursor result = queryRecords(configValueGroupKey);

			while (result.next()) {
				DataRecord configRec = result.getRecord();
				String section = configRec.getString("Section");
				String param = configRec.getString("Param");
				String value = configRec.getString("Value");
				// Keys are lower-cased "section&*param", so stored and incoming entries match
				// regardless of letter case.
				oldRecords.put(section.toLowerCase() + "&*" + param.toLowerCase(), new ConfigValue(this,section, param, value));
			} 
			result.close();

			while (configValuesRecords.next()) {
				DataRecord configRec = configValuesRecords.getRecord();
				String section = configRec.getString("Section");
				String param = configRec.getString("Param");
				String value = configRec.getString("Value");

				// A subsection value is stored under its parent section, and only the first one
				// seen per parent and parameter is kept. A plain section entry overwrites any
				// earlier entry with the same key.
				if(DbHelper.isSubSection(section)) {
					String parentSect = DbHelper.getParentSection(section);
					if (!newRecords.containsKey(parentSect.toLowerCase() + "&*" + param.toLowerCase()))
						newRecords.put(parentSect.toLowerCase() + "&*" + param.toLowerCase(), new ConfigValue(this,parentSect, param, value));
				} else {
					newRecords.put(section.toLowerCase() + "&*" + param.toLowerCase(), new ConfigValue(this,section, param, value));
				}
			}
			configValuesRecords.close();

			// Nowe i zmodyfikowane rekordy
			for (Iterator<ConfigValue> iter = newRecords.values().iterator(); iter.hasNext(); ) {
				configRecord = iter.next(); 

				// Three-way diff: a key missing from the stored set is written as new, and a
				// stored key whose value differs is rewritten. Each matched key is removed from
				// oldRecords, so only the stored keys absent from the input remain afterwards.
				ConfigValue oldRecord = oldRecords.get(configRecord.section.toLowerCase() + "&*" + configRecord.param.toLowerCase());
				if (oldRecord == null)
					DbQueries.writeConfig(connection, configValueGroupKey, configRecord.section, configRecord.param, configRecord.value);	// nowy parametr
				else {
					// Values are compared ignoring case, so a change of letter case alone is never
					// written.
					if (!oldRecord.value.equalsIgnoreCase(configRecord.value)) {
						// zmieniona wartość parametru
						DbQueries.writeConfig(connection, configValueGroupKey, configRecord.section, configRecord.param, configRecord.value);
					}
					oldRecords.remove(configRecord.section.toLowerCase() + "&*" + configRecord.param.toLowerCase());
				}
			}

			// Usunięte rekordy - czyli te, które pozostały w oldRecords
			for (Iterator<ConfigValue> iter =oldRecords.values().iterator(); iter.hasNext(); ) {
				configRecord = iter.next();
				// Stored entries no longer present in the input are switched off with the flag set
				// to false; their rows are not deleted.
				DbQueries.setConfigFlag(connection, configValueGroupKey, configRecord.section, configRecord.param, false);
			}

			// Zakończ transakcję
			commitQuietly(connection);

		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw e;
		} catch (RecordException e) {
			rollbackQuietly(connection);
			throw new DatabaseException("[TPcmDbController:configValueGroupWrite[" + describe() +
					" B\u0142\u0105d podczas zapisu danych konfiguracyjnych do bazy", e); 

		} catch(Throwable t){
			rollbackQuietly(connection);
			throw new DatabaseException(t.getMessage(), t);
		}  finally {
			connection.release();
		}
		return true;		
	}

	@Override
	public String getConfigId() {
		// Returns a new String, never the field itself.
		return new String(configId);
	}

	public Boolean isCloseShiftRequested() throws DatabaseException {		
		DbConnection3 connection = connectionHolder.getConnection();
		try {
			// The parameter is read as "shiftDate;shiftNo;status[;error]". A request is pending
			// only when the third field parses as REQ. Fewer fields or a database error give
			// false.
			String text = DbQueries.readParameter(connection, "ZAMKNIJ_ZMIANE_FISKALNA", true, schemaName);
			String[] parsed = text.split(";");
			if(parsed.length >= 3) {
				RequestStatus state = parseStatus(parsed[2]);			
				return state == RequestStatus.REQ ? true : false;
			}
		} catch(DatabaseException e) {
			return false;
		}
		return false;
	}

	public void writeCloseShiftStatus(RequestStatus state, String errMsg)
			throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionHolder.getConnection();
		try{			
			beginTransaction(connection);			
			String text = DbQueries.readParameter(connection, "ZAMKNIJ_ZMIANE_FISKALNA", false, schemaName);
			// The first two fields are kept so the request stays identifiable. With fewer than two
			// fields both are written empty.
			String[] parsed = text.split(";");
			String shiftDate = new String("");
			String shiftNo = new String("");
			if(parsed.length >= 2) {
				shiftDate = parsed[0];
				shiftNo = parsed[1];
			}
			// The error text is appended only for ERR with a non-empty message. For example,
			// "D;7;REQ" with state OK becomes "D;7;OK". With ERR and "x" it becomes "D;7;ERR;x".
			String stats = state == RequestStatus.ERR && errMsg.length() > 0 ?
					String.format("%s;%s;%s;%s", shiftDate, shiftNo, statusToString(state), errMsg) :	
						String.format("%s;%s;%s", shiftDate, shiftNo, statusToString(state));
			DbQueries.writeParameter(connection, "ZAMKNIJ_ZMIANE_FISKALNA", stats, schemaName);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);			
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw e;
		} finally {
			connection.release();
		}		
	}


	/**
	 * NONE and any other unlisted value give an empty string.
	 */
	private String statusToString(RequestStatus status) {

		switch (status) {
		case ACK:
			return new String("ACK");		
		case ERR:
			return new String("ERR");
		case OK:
			return new String("OK");
		case REQ:
			return new String("REQ");
		}
		return new String("");
	}


	/**
	 * Matching ignores case; anything unrecognised, including an empty field, gives NONE.
	 */
	private RequestStatus parseStatus(String status) {

		if(status.compareToIgnoreCase("ACK")  == 0)
			return RequestStatus.ACK;
		else if(status.compareToIgnoreCase("ERR")  == 0)
			return RequestStatus.ERR;
		else if(status.compareToIgnoreCase("OK")  == 0)
			return RequestStatus.OK;
		else if(status.compareToIgnoreCase("REQ")  == 0)
			return RequestStatus.REQ;
		return RequestStatus.NONE;
	}

	@Override
	public synchronized void setSyncListener(CacheHolder listener) {
		connectionInfo = listener;
	}

	synchronized CacheHolder getSyncListener() {
		return connectionInfo;
	}

	
	@Override
	public int getCount()
	{
		return new Integer(count);		
	}

	@Override
	public ProductRef2 getPrinter() {
		
		// schemaName must hold an integer. It is parsed and resolved once, and the result is
		// cached for later calls.
		if (cachedPrinter == null)
		{
			cachedPrinter = idResolver.toRef(Integer.parseInt(schemaName));
		}
			
		return cachedPrinter;
	}

	public void writeReceiptPrintInfo(ProductRef2 printerRef, DataRecord document)
			throws DatabaseException,
			ConfigException {
		// Nothing is written until writeSessionId has recorded a session id, because the
		// confirmation and change-log entry need that id and operator.
		if(defaultId.compareTo(NO_ID) == 0)
			return;
		DbConnection3 connection = connectionHolder.getConnection();
		ProductRef2 paymentId;
		String paymentLogMessage = "";
		try {
			beginTransaction(connection);
			// The confirmation row carries the database server's time, while the change-log text
			// below uses the local date.
			DatePeriod now = DbQueries.getServerDate(connection);
			paymentId = DbQueries.insertRecord(connection, DocumentQueries.confirmationInsertSql(true),
					DocumentQueries.receiptConfirmationValues(printerRef, document, cashRegisterId.toString(), getPrintState(), operator, now, idResolver),
					getLastIdQuery(), idResolver);
			
			// Dodaj pozycję do dziennika zmian
			now = DateUtils.now();
			Integer id = idResolver.toId(paymentId);
			// With an empty message the entry text is "21(PAR_DF)/''''/yyyyMMdd/", with the date
			// filled in.
			DbQueries.writeChangeLog(connection,
					ChangeLogSql.changeLogEntry(defaultId, ChangeLogSql.LOG_OPERATION,
					Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
					String.format("%s''%s''/%s/", "21(PAR_DF)/",
					paymentLogMessage, now.format("yyyyMMdd")), true, id.toString()));

			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			// Database errors are rethrown wrapped, with the method tag and describe() prepended.
			// Configuration errors pass through unchanged.
			throw new DatabaseException("[TPcmDbController:onlyFiscalPrinterInfoWrite]" + 
					describe() + " B\u0142\u0105d podczas zapisu potwierdzenia wydruku paragonu", e);
		} catch(RecordException e) {
			rollbackQuietly(connection);
			throw new DatabaseException("[TPcmDbController:onlyFiscalPrinterInfoWrite]" + 
					describe() + " B\u0142\u0105d podczas zapisu potwierdzenia wydruku paragonu", e);
		} finally {
			connection.release();
		}
	}

	public DataRecord findConfirmation(ProductRef2 identifier)
			throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();
		
		try {
			Integer confId = idResolver.toId(identifier);
			
			return DbQueries.readSingleRecord(connection, DocumentQueries.confirmationQuery(confId),
					new ConfirmationMapper(idResolver), "Brak potwierdzenia w bazie", true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		
		
	}

	public void writeFiscalInfo(ProductRef2 id)
			throws DatabaseException, ConfigException {
		// Like writeReceiptPrintInfo, this is skipped until a session id has been recorded.
		if(defaultId.compareTo(NO_ID) == 0)
			return;
		DbConnection3 connection = connectionHolder.getConnection();
		try {
			beginTransaction(connection);
			DatePeriod now = DbQueries.getServerDate(connection);
			DbQueries.insertRecord(connection, DocumentQueries.confirmationInsertSql(true),
					DocumentQueries.fiscalConfirmationValues(id, cashRegisterId.toString(), getPrintState(), operator, now, idResolver),
					getLastIdQuery(), idResolver);			
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw new DatabaseException("[TPcmDbController:onlyFiscalPrinterInfoWrite]" +
					describe() + " B\u0142\u0105d podczas zapisu potwierdzenia wydruku paragonu", e);
		} finally { 
			connection.release();
		}
	}
	
	@Override
	public void writeDisabledFlag(String section, String key,
			String defValue) throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionHolder.getConnection();
		try{
			beginTransaction(connection);
			DbQueries.setConfigFlag(connection, section, key, defValue, false);
			commitQuietly(connection);			
		} catch(ConfigException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} finally {
			connection.release();
		}
		
	}

	@Override
	public void writeEnabledFlag(String section, String key,
			String defValue) throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionHolder.getConnection();
		try{
			beginTransaction(connection);
			DbQueries.setConfigFlag(connection, section, key, defValue, true);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);		
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);		
			throw e;
		} finally {
			connection.release();
		}
		
	}

	@Override
	public void addListener(ConnectionListener listener) {
		// Duplicates are ignored. Source and write mode are then reset on every registered
		// listener, not only on the new one.
		registerListener(listener);		
		ConnectionListener[] listeners = getListeners();
		for(int i = 0; i < listeners.length; i++) {
			listeners[i].setSource(DbSource.DbRemote);
			listeners[i].setWriteMode(DbWriteMode.DbWriteOnRemote);
		}
		
	}

	@Override
	public void removeListener(ConnectionListener listener) {
		unregisterListener(listener);
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate without holding the lock while
	 * other threads add or remove listeners.
	 */
	synchronized ConnectionListener[] getListeners() {
		ConnectionListener[] connectionListeners = new ConnectionListener[listeners.size()];
		for(int i = 0; i < listeners.size(); i++) {
			connectionListeners[i] = listeners.get(i);
		}
		return connectionListeners;
	}

	synchronized void registerListener(ConnectionListener listener) {
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
	}

	synchronized void unregisterListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	String getLastIdQuery() {
		if(dbVendor == DbType.POSTGRESQL)
			return new String("Select lastval() as LastId");
		return new String("Select @@IDENTITY as LastId");
	}

	public Boolean isPeriodReportRequested() throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();
		try {
			// The period report parameter holds at least five fields, and the status is the fifth,
			// at index 4. A missing field or a database error gives false.
			String text = DbQueries.readParameter(connection, "WYKONAJ_RAPORT_OKRESOWY", true, schemaName);
			String[] parsed = text.split(";");
			if(parsed.length >= 5) {
				RequestStatus state = parseStatus(parsed[4]);			
				return state == RequestStatus.REQ ? true : false;
			}
		} catch(DatabaseException e) {
			return false;
		}
		return false;
	}

	public void writePeriodReportStatus(RequestStatus state, String errMsg) throws DatabaseException, ConfigException {
		DbConnection3 connection = connectionHolder.getConnection();
		try{
			beginTransaction(connection);
			String text = DbQueries.readParameter(connection, "WYKONAJ_RAPORT_OKRESOWY", false, schemaName);
			String[] parsed = text.split(";");
			String dateStart = new String("");
			String dateEnd = new String("");
			String period = new String("");
			String accints = new String("");
			// The first four fields are copied only when all five are present; otherwise they are
			// written empty.
			if(parsed.length >= 5) {
				dateStart = parsed[0];
				dateEnd = parsed[1];
				period = parsed[2];
				accints = parsed[3];
			}
			String stats = state == RequestStatus.ERR && errMsg.length() > 0 ?
					String.format("%s;%s;%s;%s;%s;%s", dateStart, dateEnd, period, accints, statusToString(state), errMsg) :	
						String.format("%s;%s;%s;%s;%s", dateStart, dateEnd, period, accints, statusToString(state));
			DbQueries.writeParameter(connection, "WYKONAJ_RAPORT_OKRESOWY", stats, schemaName);
			commitQuietly(connection);
		} catch(ConfigException e) {
			rollbackQuietly(connection);			
			throw e;
		} catch(DatabaseException e) {
			rollbackQuietly(connection);
			throw e;
		} finally {
			connection.release();
		}					
	}

	@Override
	public synchronized void setReportListener(DataHolder listener) {
		reportListener = listener;
	}

	synchronized DataHolder getReportListener() {
		return reportListener;
	}

	
	public DataRecord getPeriodReportData()	throws DatabaseException {
		DbConnection3 connection = connectionHolder.getConnection();
		DataMap data = new DataMap();
		
		try {
			String text = DbQueries.readParameter(connection, "WYKONAJ_RAPORT_OKRESOWY", true, schemaName);
			String[] parsed = text.split(";");
			// Fields 1 and 2 are parsed as yyyyMMdd dates, and field 3 equal to "p" (any case)
			// means a full report. Fewer than four fields throws ArrayIndexOutOfBoundsException,
			// which is not caught here.
			DatePeriod minDate = DateUtils.parse("yyyyMMdd", parsed[1]);
			DatePeriod maxDate = DateUtils.parse("yyyyMMdd", parsed[2]);
			Boolean isFull = false;
			if(parsed[3].compareToIgnoreCase("p") == 0) {
				isFull = true;
			}
			data.setValue("FromDate", minDate.toDate());
			data.setValue("ToDate", maxDate.toDate());
			data.setValue("IsFull", isFull);					
		} catch(DatabaseException e) {
			throw e;
		} catch (ConfigException3 ce) {
			throw new DatabaseException("[TPcmDbController:getRemotePeriodReportData]" + 
					describe() + "B\u0142\u0119dny format daty", ce);
		}

		return data;
	}
}
