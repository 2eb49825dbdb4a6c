/*
 * Serves the PosAdmin data-source interface by forwarding each request to static data-access
 * classes, all over sessions taken from one DbConnection held in a field. The config constructor
 * reads the driver, connect string, credentials, cursor limit and timeout, builds that connection,
 * and then registers the dialect with TaskDao. Each public method asks session() for a session,
 * calls one DAO method, and rewraps DbException, RecordException and similar failures as
 * DatabaseException. Some methods copy cursor rows into a DataList before returning. The rest hand
 * back the open RecordCursor. The no-argument constructor leaves the connection null, so the
 * config constructor must run before any database method is used.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext2;
import unnamed.Callback;
import unnamed.CashierProfile;
import unnamed.Config;
import unnamed.ConfigException2;
import unnamed.CurrencyDefinition;
import unnamed.DataConversionException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DbAction;
import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.DbException;
import unnamed.DocumentReadException;
import unnamed.FiscalReportDao;
import unnamed.PaymentForm;
import unnamed.PosAdminDataSource;
import unnamed.PosDataException;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.StorageException;
import unnamed.UnsupportedDocumentTypeException;
import unnamed.ValueType;
import unnamed.DbConnection;

class PosAdminDbController implements PosAdminDataSource {

	/**
	 * Stays null until the config constructor assigns it. readShiftReport, loadShiftSummaries,
	 * readOperator and close test it. Every other method reaches session(), which dereferences it
	 * directly.
	 */
	private DbConnection connection = null;
	/**
	 * Starts at 10000 and is overwritten from configuration before openConnection reads it. That
	 * method passes it to DbConnection.create.
	 */
	private int resourceTimeout = 10000;

	/**
	 * Leaves connection null. With this instance, the three guarded read methods throw
	 * DatabaseException, and close does nothing.
	 */
	PosAdminDbController() {
	}

	PosAdminDbController(Config conf, String configName) throws StorageException {
		String driverClass = readDrivers(conf, configName);
		String connectionString = readConnectString(conf, configName);
		String userName = readUserName(conf, configName);
		// The value stored under the "SerialNo" key is passed to openConnection as the userPass
		// argument.
		String userPass = readSerialNo(conf, configName);
		int maxCursors = readMaxCursors(conf, configName);
		// Must run before openConnection on the next line, because openConnection reads the
		// resourceTimeout field rather than a parameter. If the order were reversed, the
		// connection would be built with the 10000 default.
		resourceTimeout = readResourceTimeout(conf, configName);

		// Passes delay false and forceOpenConnection true, so a failing connect() inside
		// openConnection does not abort construction. The connection object is stored either way.
		// The label given here is the debug name.
		connection = openConnection(false, maxCursors, connectionString, userName, userPass, driverClass, "[PosAdmin-DB_REMOTE]", true);

		// Runs only after the connection field is set. It hands TaskDao the same dialect object
		// that createTask, findTasks and completeTask later use.
		pl.com.galnolix.pos72db.TaskDao.setResolver(dialect());
	}

	/**
	 * Supplies the connection label as the name argument to the save and write calls:
	 * saveCashierClearing, saveShiftClearing, writePos, writePosGroup and createTask.
	 */
	private String connectionName() {
		return connection.getLabel();
	}

	@Override
	public DataRecord readShiftReport(ProductRef2 key, DatePeriod datePeriod, Callback callback) throws DatabaseException {
		if (connection == null) {
			throw new DatabaseException("Kontroler bazodanowy dla PosAdmin nie został zainicjowany");
		}

		// The session is released in the finally block, whether the report builds or fails.
		DbConnection3 session = connection.openSession();
		try {
			return OperatorShiftDb.buildShiftClearingReport(session, key, datePeriod, callback);
		} catch (Exception e) {
			// The stack trace is printed, but the cause is not chained into the new exception, so
			// callers see only the fixed message.
			e.printStackTrace();
			throw new DatabaseException("Błąd podczas odczytu informacji o sesji");
		} finally {
			session.release();
		}
	}

	@Override
	public RecordList loadShiftSummaries() throws DatabaseException {
		if (connection == null) {
			throw new DatabaseException("Kontroler bazodanowy dla PosAdmin nie został zainicjowany");
		}

		// Passes an empty string as the second argument and true as the last one, unchanged for
		// every call.
		return OperatorShiftDb.loadShiftSummaries(
			session(), "", PremiumRegistry.getDialect(), true);
	}

	@Override
	public DataRecord readOperator(ProductRef2 key) throws DatabaseException {
		if (connection == null) {
			throw new DatabaseException("Kontroler bazodanowy dla PosAdmin nie został zainicjowany");
		}

		return PosPremiumOperatorDb.readOperator(session(), key, true);
	}

	@Override
	public DataRecord readPaymentForm(ProductRef2 key) throws DatabaseException {
		// Has no null check on connection, unlike the methods above, and converts only
		// DbException.
		try {
			return pl.com.galnolix.pos72db.PaymentFormDao.readPaymentFormById(
				PremiumRegistry.getDialect(), key, session());
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readPaymentFormsByReceipt(ProductRef2 key) throws DatabaseException {
		try {
			// The cursor is returned open, so the caller must close it.
			return pl.com.galnolix.pos72db.PaymentFormDao.readPaymentFormsByReceipt(
				PremiumRegistry.getDialect(), key, session());
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public DataRecord readCurrency(ProductRef2 key) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.CurrencyDbFactory.readById(
				PremiumRegistry.getDialect(), key, session());
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	/**
	 * Synchronized on this controller, so concurrent callers ask the connection for sessions one
	 * at a time. The DAO calls that follow are not inside this lock. Every public database method
	 * calls this afresh for each DAO call.
	 */
	synchronized DbConnection3 session() throws DatabaseException {
		return connection.openSession();
	}

	/// Close connection with database
	@Override
	public void close() {
		if (connection != null) {
			connection.close();
		}
	}

	/**
	 * Builds the connection in a fixed order: load the driver class, create the DbConnection, set
	 * the isolation level, attach the connection provider, then connect. The provider must be set
	 * before connect() is called.
	 */
	private DbConnection openConnection(boolean delay, int maxCursors, String connectString,
			String userName, String userPass, String driverClass, String debugName,
			boolean forceOpenConnection) throws StorageException {

		try {
			// Loading the driver class by name makes it available before any connection is
			// attempted. A missing class becomes an HTML-formatted StorageException that names the
			// driver library looked up for that class.
			Class.forName(driverClass);
		} catch (ClassNotFoundException e) {
			throw new StorageException(
				"<HTML>[TPosPremiumDbController:getDbConnection]" + errorPrefix() +
					"Błąd podczas łączenia się z bazą PosPremium.<br>" +
					"Nie można było wczytać biblioteki: " +
					PremiumRegistry.getDriverLibrary(driverClass) + ".<br> " + "Sprawdź czy jest w katalogu",
				e);
		}

		int isolationTransactionReadRepeatable = 2;

		// resourceTimeout is read here, which is why the constructor sets it before calling this
		// method.
		DbConnection newConnection = DbConnection.create(dialect(), maxCursors,
			delay, debugName, resourceTimeout);
		newConnection.setIsolationLevel(isolationTransactionReadRepeatable);

		// The provider receives this controller together with the connect string and credentials
		// read from configuration.
		newConnection.setConnectionProvider(new PosAdminConnectionFactory(this, connectString, userName, userPass));

		try {
			newConnection.connect();
		} catch (Exception e) {
			// When forced, a failed connection attempt is tolerated and the connection is returned anyway
			if (!forceOpenConnection) {
				// Reached only when forceOpenConnection is false. The constructor passes true, so
				// during construction a failed connect falls through to the return below.
				throw new StorageException("[TPosPremiumDbController:<init>]" +
					errorPrefix() +
					" Błąd podczas łączenia z bazą PosPremium: " +
					e.getMessage(), e);
			}
		}
		return newConnection;
	}

	private int readMaxCursors(Config conf, String configName1) throws StorageException {
		try {
			// getRequiredInt is used, and both ConfigException2 and any other exception (for
			// example a value that does not read as an int) produce the same StorageException
			// message.
			return conf.getRequiredInt(configName1, "MaxCursors");
		} catch (ConfigException2 e) {
			throw new StorageException(
				"[TPosPremiumDbController:<init>]" + errorPrefix() + " Błąd odczytu parametru konfiguracyjnego <MaxCursors>", e);
		} catch (Exception e) {
			throw new StorageException(
				"[TPosPremiumDbController:<init>]" + errorPrefix() + " Błąd odczytu parametru konfiguracyjnego <MaxCursors>", e);
		}
	}

	private String readSerialNo(Config conf, String ConfigName1) throws StorageException {
		try {
			// Only ConfigException2 is wrapped here. Any other exception from getValue propagates
			// unchanged.
			return conf.getValue(ConfigName1, "SerialNo");
		} catch (ConfigException2 e) {
			throw new StorageException(
				"[TPosPremiumDbController:<init>]" + errorPrefix() + "Baza zdalna - Błąd odczytu parametru konfiguracyjnego <SerialNo>",
				e);
		}
	}

	private String readUserName(Config conf, String configName1) throws StorageException {
		try {
			// As with SerialNo, only ConfigException2 is converted to StorageException.
			return conf.getValue(configName1, "UserName");
		} catch (ConfigException2 e) {
			throw new StorageException(
				"[TPosPremiumDbController:<init>]" + errorPrefix() + " Błąd odczytu parametru konfiguracyjnego <UserName>", e);
		}
	}

	private String readConnectString(Config conf, String configName1) throws StorageException {
		try {
			// Like readDrivers and readMaxCursors, this wraps every exception, not just
			// ConfigException2, with the same message.
			return conf.getValue(configName1, "ConnectString");
		} catch (ConfigException2 e) {
			throw new StorageException(
				"[TPosPremiumDbController:<init>]" +
					errorPrefix() + " Błąd odczytu parametru konfiguracyjnego <ConnectString>", e);
		} catch (Exception e) {
			throw new StorageException(
				"[TPosPremiumDbController:<init>]" +
					errorPrefix() + " Błąd odczytu parametru konfiguracyjnego <ConnectString>",
				e);
		}
	}

	private String readDrivers(Config conf, String configName1) throws StorageException {
		try {
			// The returned value is the class name later passed to Class.forName in
			// openConnection.
			return conf.getValue(configName1, "Drivers");
		} catch (ConfigException2 e) {
			throw new StorageException("[TPosPremiumDbController:<init>]" +
				errorPrefix() + " Błąd odczytu parametru konfiguracyjnego <Drivers>", e);
		} catch (Exception e) {
			throw new StorageException("[TPosPremiumDbController:<init>]" + errorPrefix() +
				"Błąd odczytu parametru konfiguracyjnego <Drivers>", e);
		}
	}

	private int readResourceTimeout(Config conf, String configName1) {
		// The third argument, 10000, matches the field's initial value. This reader declares no
		// exception and wraps nothing.
		return conf.getInt(configName1, "NewDbResourceTimeout", 10000);
	}

	private String errorPrefix() {
		// Inserted after the method tag in every StorageException message. Some messages add a
		// space after it and some do not.
		return "[PosAdmin]";
	}

	IdentifierFactory dialect() {
		// Returns the same object that the methods calling PremiumRegistry.getDialect() directly
		// receive, so the two forms are interchangeable.
		return PremiumRegistry.getDialect();
	}

	@Override
	public CashierProfile getShiftStatus(ProductRef2 shiftId) throws DatabaseException {
		try {
			// The dialect splits the shift identifier into an int array: element 1 becomes the
			// operator id and element 0 the POS id. For example, [3, 17] yields operator 17 and
			// POS 3. An array shorter than two elements throws ArrayIndexOutOfBoundsException,
			// which the RecordException catch does not convert.
			int[] IDs = PremiumRegistry.getDialect().getIntArrayValue(shiftId);
			ProductRef2 operatorId = PremiumRegistry.getDialect().createIntIdentifier(IDs[1]);
			ProductRef2 posId = PremiumRegistry.getDialect().createIntIdentifier(IDs[0]);

			// Only the operator id and the original shift id are passed on.
			return OperatorShiftDb.getShiftStatusForOperator(session(), operatorId, shiftId, true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordList listOperatorShifts(ProductRef2 key, CashierProfile cashierProfile) throws DatabaseException {
		// No catch block here, so exceptions from the DAO reach the caller unchanged.
		return OperatorShiftDb.listOperatorShiftsByStatus(
			session(), key, cashierProfile, true);
	}

	@Override
	public DataRecord readDatabaseInfo() throws DatabaseException {
		// Passes false as the last argument, where almost every other call in this class passes
		// true.
		return DatabaseInfoDao.readInfo(session(), false);
	}

	@Override
	public CurrencyDefinition[] getCurrencies() throws DatabaseException {
		try {
			ArrayList<CurrencyDefinition> currList = new ArrayList<>();

			// The cursor yields all currency rows. Rows flagged IsDeleted are skipped, and the
			// rest are converted by AppContext2.toCurrency. For example, three rows with one
			// deleted give an array of length 2, and no rows give an empty array.
			RecordCursor currCursor = pl.com.galnolix.pos72db.CurrencyDbFactory.readAll(
				PremiumRegistry.getDialect(), session(), true);

			while (currCursor.next()) {
				DataRecord currData = currCursor.getRecord();
				if (!currData.getBoolean("IsDeleted")) {
					currList.add(AppContext2.toCurrency(currData));
				}
			}
			// Closing happens only after the loop completes normally.
			currCursor.close();
			return currList.toArray(new CurrencyDefinition[currList.size()]);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DataConversionException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public PaymentForm[] getPaymentForms() throws DatabaseException {
		try {
			ArrayList<PaymentForm> payList = new ArrayList<>();

			RecordCursor curr = pl.com.galnolix.pos72db.PaymentFormDao.readAllPaymentForms(
				PremiumRegistry.getDialect(), session(), true);

			// Same filtering as getCurrencies: IsDeleted rows are dropped, and each remaining row
			// is converted by AppContext2.toPaymentForm.
			while (curr.next()) {
				DataRecord paymentFormData = curr.getRecord();

				if (!paymentFormData.getBoolean("IsDeleted")) {
					payList.add(AppContext2.toPaymentForm(paymentFormData));
				}
			}

			return payList.toArray(new PaymentForm[payList.size()]);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordList listPos(boolean isAll, boolean isActive) throws DatabaseException {
		RecordCursor cur;
		// The query and the row copying sit in separate try blocks, and each wraps its own
		// exception type as DatabaseException.
		try {
			cur = pl.com.galnolix.pos72db.PosDbOperator.listPos(
				session(), isAll, isActive, true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}

		// Rows are copied into an in-memory STRUCT list, so the caller gets a RecordList that does
		// not hold the cursor open.
		DataList list = new DataList(ValueType.STRUCT);
		try {
			while (cur.next()) {
				list.add(cur.getRecord());
			}
			cur.close();
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		return list;
	}

	@Override
	public RecordList listPosGroups(boolean isActive) throws DatabaseException {
		RecordCursor cur;
		try {
			// Note the argument order: isActive comes before the session here, while listPos takes
			// the session first.
			cur = pl.com.galnolix.pos72db.PosDbOperator.listPosGroups(
				isActive, session(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}

		DataList list = new DataList(ValueType.STRUCT);
		try {
			while (cur.next()) {
				list.add(cur.getRecord());
			}
			cur.close();
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		return list;
	}

	@Override
	public ProductRef2 saveCashierClearing(DataRecord clearingData) throws DatabaseException {
		try {
			// The connection label is passed along as the name argument for the save.
			return pl.com.galnolix.pos72db.CashierClearingStore.saveCashierClearing(
				clearingData, session(), connectionName(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public DataRecord loadShiftWithOperatorName(ProductRef2 key) throws DatabaseException {
		return OperatorShiftDb.loadOperatorShiftWithName(key, session(), true);
	}

	@Override
	public DataRecord readShiftClearingDoc(ProductRef2 shiftId) throws DatabaseException {
		try {
			// DocumentReadException is converted as well as DbException.
			return pl.com.galnolix.pos72db.CashierClearingStore.readShiftClearingDoc(session(),
				shiftId, true, true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DocumentReadException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public DataRecord readShiftClearingDocById(ProductRef2 key) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.CashierClearingStore.readShiftClearingDocById(
				session(), key, true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public ProductRef2 saveShiftClearing(DataRecord cashierClearingData) throws DatabaseException {
		try {

			ProductRef2 cachierClearingId;
			DataRecord shiftClearingData;
			{
				// Before saving, a PosId entry taken from the application's POS setting is merged
				// into the incoming clearing data. The merged record, not the original, is what
				// gets saved and later read for the shift id.
				DataMap dataMap = new DataMap();
				int posId = pl.com.galnolix.pcpos7.application.main.AppSettings.getInstance().getPosId();
				dataMap.put("PosId", dialect().createIntIdentifier(posId));
				shiftClearingData = RecordUtils.merge(cashierClearingData, dataMap);
				// Passes false for the third argument and true for the last two.
				cachierClearingId =
					pl.com.galnolix.pos72db.CashierClearingStore.saveShiftClearing(session(),
						shiftClearingData, false, connectionName(), dialect(), true, true);
			}

			try {
				// Reads the "shiftid" field from the merged record. Its status is then set to the
				// code for a day-closed shift.
				ProductRef2 shiftId = shiftClearingData.getRef("shiftid");
				int newStatus = OperatorShiftDb.shiftStatusToCode(CashierProfile.SHIFT_STATUS_DAY_CLOSED);
				// The save above and this status update each make their own session() call. A
				// RecordException raised here is thrown after saveShiftClearing has already
				// returned.
				OperatorShiftDb.updateShiftStatus(session(), shiftId, newStatus, true);
			} catch (RecordException e) {
				throw new DatabaseException(e.getMessage(), e);
			}

			return cachierClearingId;
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public DataRecord readFrozenReceiptSummary(ProductRef2 shiftId, DatePeriod dp, Callback progresCallbk) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readFrozenReceiptSummary(shiftId, dp, session(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordList queryClearedShifts(ProductRef2 operatorId, DatePeriod dp, DatePeriod dp1, List<ProductRef2> listShiftProfile)
			throws DatabaseException {
		DataList list = new DataList(ValueType.STRUCT);
		// The query runs outside the try block, so its exceptions propagate unchanged. The cursor
		// is closed in finally even if copying fails.
		RecordCursor cursor = OperatorShiftDb.queryClearedShifts(
			operatorId, dp, dp1, listShiftProfile, session(), true);

		try {
			while (cursor.next()) {
				list.add(cursor.getRecord());
			}
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} finally {
			cursor.close();
		}
		return list;
	}

	@Override
	public RecordList readFiscalReportDates(ProductRef2 shiftId, DatePeriod dp, DatePeriod dp1) throws DatabaseException {
		DataList list = new DataList(ValueType.STRUCT);
		// Starts as null so that the query and the copy can use separate try blocks. If the query
		// throws, the method exits before the finally block that closes the cursor.
		RecordCursor cursor = null;
		try {
			cursor = FiscalReportDao.readFiscalReportDates(
				shiftId, dp, dp1, session(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}

		try {
			while (cursor.next()) {
				list.add(cursor.getRecord());
			}
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} finally {
			cursor.close();
		}

		return list;
	}

	@Override
	public DataRecord readFiscalReportDaily(ProductRef2 key) throws DatabaseException {
		try {
			return FiscalReportDao.readFiscalReportDaily2(key, session(), true);
		} catch (DbException e) {
			// The stack trace is printed before wrapping, and the original exception is kept as
			// the cause.
			e.printStackTrace();
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordList readPartClearingDocs(ProductRef2 operatorId, DatePeriod start, DatePeriod end, List<ProductRef2> listShiftProfile)
			throws DatabaseException {
		DataList list = new DataList(ValueType.STRUCT);
		// Same two-stage pattern as readFiscalReportDates: the query's DbException is wrapped
		// first, then rows are copied and the cursor is closed in finally.
		RecordCursor recordCursor = null;
		try {
			recordCursor = pl.com.galnolix.pos72db.CashierClearingStore.readPartClearingDocs(
				session(), operatorId, start, end, listShiftProfile, true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}

		try {
			while (recordCursor.next()) {
				list.add(recordCursor.getRecord());
			}
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} finally {
			recordCursor.close();
		}
		return list;
	}

	@Override
	public DataRecord readPartClearingDoc(ProductRef2 partClearingId) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.CashierClearingStore.readPartClearingDoc(
				partClearingId, session(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordList readReceiptListByPeriod(ProductRef2 operatorId, DatePeriod start, DatePeriod end, String searchPhrase, boolean r)
			throws DatabaseException {
		try {
			// Returns the DAO's RecordList directly. The boolean r is passed through unchanged,
			// right after searchPhrase.
			return pl.com.galnolix.pos72db.ReceiptDao.readReceiptListSorted(
				operatorId, start, end, searchPhrase, r, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readVatSummary(DatePeriod dp, DatePeriod dp1, List<ProductRef2> operatorList) throws DatabaseException {
		try {
			// The cursor is returned open, and closing it falls to the caller. The same holds for
			// each cursor-returning read below.
			return pl.com.galnolix.pos72db.ReceiptDao.readDailyVatSummary(
				dp, dp1, operatorList, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readItemVatSummary(DatePeriod dp, DatePeriod dp1, List<ProductRef2> operatorList) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readDailyItemsSummary(
				dp, dp1, operatorList, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readReceiptTotals(DatePeriod dp, DatePeriod dp1, List<ProductRef2> list) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readDailySummary(
				dp, dp1, list, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readOperatorPrePaid(DatePeriod dp, DatePeriod dp1, ProductRef2 operatorId) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readDailyPrePaidSummary(
				dp, dp1, operatorId, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readOperatorBills(DatePeriod dp, DatePeriod dp1, ProductRef2 operatorId) throws DatabaseException {
		try {
			// Mirrors readOperatorPrePaid but calls the daily bills summary.
			return pl.com.galnolix.pos72db.ReceiptDao.readDailyBillsSummary(
				dp, dp1, operatorId, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readOperators() throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readOperators(session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readOperatorShifts(ProductRef2 operatorId, DatePeriod start, DatePeriod end) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readOperatorShifts(operatorId, start, end, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readOperatorShiftsByOperators(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException {
		try {
			// Takes a list of operator ids, while readOperatorShifts takes a single operator id.
			return pl.com.galnolix.pos72db.ReceiptDao.readOperatorShiftsByOperators(list, start, end, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readOperatorShiftsByPosGroup(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readOperatorShiftsByPosGroups(list, start, end, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readOperatorReceipts(ProductRef2 operatorId, DatePeriod start, DatePeriod end) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readOperatorReceipts(operatorId, start, end, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readReceiptsByOperators(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readReceiptsByOperators(list, start, end, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readReceiptsByPosGroupDetailed(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException {
		try {
			// The interface name ends in "Detailed", but the call goes to
			// ReceiptDao.readReceiptsByPosGroups with the same argument order as the other group
			// reads.
			return pl.com.galnolix.pos72db.ReceiptDao.readReceiptsByPosGroups(list, start, end, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readAddedOperatorReceipts(ProductRef2 o, DatePeriod start, DatePeriod end) throws DatabaseException {
		try {
			// Calls ReceiptDao.readAddOperatorReceipts with the single id o.
			return pl.com.galnolix.pos72db.ReceiptDao.readAddOperatorReceipts(o, start, end, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readAddedOperatorReceiptsByPosGroup(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readAddOperatorReceiptsByPosGroups(list, start, end, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readMainOperatorReceipts(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readMainOperatorReceipts(list, start, end, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readCashierReportDoc(ProductRef2 opertorShiftReportId, DatePeriod start, DatePeriod end)
			throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.CashierClearingStore.readCashierReportDoc(
				opertorShiftReportId, start, end, session(), true);
		} catch (DatabaseException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readPosGroupReportDocs(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.CashierClearingStore.readPosGroupReportDocs(
				list, start, end, session(), true);
		} catch (DatabaseException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readCashierReportDocs(List<ProductRef2> list, DatePeriod start, DatePeriod end) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.CashierClearingStore.readCashierReportDocs(
				list, start, end, session(), true);
		} catch (DatabaseException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readShiftReceipts(ProductRef2 shiftId) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readShiftReceipts(shiftId, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readShiftPayments(ProductRef2 shiftId) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readShiftPayments(shiftId, session(), true);
		} catch (RecordException e) {
			throw new DatabaseException(e.getMessage(), e);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public DataRecord readDocument(DataRequest requestType, ProductRef2 documentId) throws UnsupportedDocumentTypeException,
			DatabaseException {
		try {
			// RECEIPT and FORMULA call the same print read. PAY_IN and PAY_OUT share one reader.
			// INVOICE_FOR_CUSTUMER and RECEIPT_REFUND_INVOICE call readReceiptInvoiceInfoById with
			// true as the third argument, while INVOICE_VAT passes false. A null requestType makes
			// the switch throw NullPointerException, which the Throwable catch turns into
			// DatabaseException.
			switch (requestType) {
			case RECEIPT:
				return pl.com.galnolix.pos72db.ReceiptDao.readReceiptForPrint(
					documentId, false, session(), true);
			case FORMULA:
				return pl.com.galnolix.pos72db.ReceiptDao.readReceiptForPrint(
					documentId, false, session(), true);
			case DELETED_RECEIPT:
				// Only this case uses readReceiptById instead of readReceiptForPrint.
				return pl.com.galnolix.pos72db.ReceiptDao.readReceiptById(
					documentId, session(), true);
			case RECEIPT_REFUND:
				return RefundDb.readRefund(documentId, session(), true);
			case INVOICE_FOR_CUSTUMER:
				return pl.com.galnolix.pos72db.DbLibDocument.readReceiptInvoiceInfoById(session(), documentId, true, true);
			case RECEIPT_REFUND_INVOICE:
				return pl.com.galnolix.pos72db.DbLibDocument.readReceiptInvoiceInfoById(session(), documentId, true, true);
			case PAY_IN:
				return pl.com.galnolix.pos72db.ReceiptDao.readPayInOutReceipt(
					documentId, session(), true);
			case PAY_OUT:
				return pl.com.galnolix.pos72db.ReceiptDao.readPayInOutReceipt(
					documentId, session(), true);
			case INVOICE_VAT:
				return pl.com.galnolix.pos72db.DbLibDocument.readReceiptInvoiceInfoById(session(), documentId, false, true);
			default:
				break;
			}
		} catch (Throwable e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		// Reached only through the default branch. It is outside the try block, so this exception
		// is not rewrapped.
		throw new UnsupportedDocumentTypeException(" Nieobsługiwany typ dokumentu ");
	}

	@Override
	public DataRecord readReceiptForPrint(ProductRef2 documentId) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.ReceiptDao.readReceiptForPrint(
				documentId, false, session(), true);
		} catch (Throwable e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readVatRates() throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.VatRateDao.readAll(session(), PremiumRegistry.getDialect());
		} catch (DbException e) {
			// Uses the localized message, whereas the other methods use getMessage.
			throw new DatabaseException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void deactivatePos(ProductRef2 key) throws DatabaseException {
		try {
			// Delegates to PosDbOperator.deletePos with the given key.
			pl.com.galnolix.pos72db.PosDbOperator.deletePos(session(), key, true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}

	}

	@Override
	public DataRecord writePos(DataRecord posData) throws DatabaseException, PosDataException {
		try {
			// A PosDataException from the name-checked write is not caught and reaches the caller
			// as declared.
			return pl.com.galnolix.pos72db.PosDbOperator.writePosWithNameCheck(
				posData, session(), connectionName(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public void deletePosGroup(ProductRef2 posGroupId) throws DatabaseException {
		try {
			pl.com.galnolix.pos72db.PosDbOperator.deletePosGroup(session(), posGroupId, true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public DataRecord writePosGroup(DataRecord posGroup) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.PosDbOperator.writePosGroup(
				posGroup, session(), connectionName(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	
	@Override
	public ProductRef2 createTask(DataRecord taskData) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.TaskDao.createTask(taskData, dialect(), 
					connectionName(), session(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	
	@Override
	public RecordCursor findTasks(ProductRef2 taskId, DatePeriod period) throws DatabaseException {
		try {
			// A non-null period selects tasks for taskId within that period. A null period
			// switches to the incomplete-tasks query, which ignores time.
			if (period != null) {
				return pl.com.galnolix.pos72db.TaskDao.findTasks(taskId, period, 
					session(), true);
			} else {
				return pl.com.galnolix.pos72db.TaskDao.findIncompleteTasks(taskId, 
					session(), true);
			}
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	
	@Override
	public void completeTask(ProductRef2 taskId, ProductRef2 userId) throws DatabaseException {
		try {
			// Passes the dialect explicitly, along with the completing user id.
			pl.com.galnolix.pos72db.TaskDao.completeTask(taskId, userId, dialect(), 
				session(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	
	@Override
	public DataRecord readPaymentCounters(ProductRef2 cachierReportDocId) throws DatabaseException {

		try {
			// The dialect is passed before the session, unlike most CashierClearingStore calls
			// here.
			return pl.com.galnolix.pos72db.CashierClearingStore.readPaymentCounters(
				cachierReportDocId, dialect(), session(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}

	}

	@Override
	public DbAction createControllerAction() {
		// Each call builds a new action around this controller, so all such actions share its
		// connection.
		return new ControllerDbAction(this);
	}

	@Override
	public DbAction createControllerTask() {
		return new ControllerDbTask(this);
	}

	@Override
	public DbAction createAdaptedAction() {
		// The adapter wraps this controller, and the action wraps the adapter. A new pair is
		// created on every call.
		return new AdaptedDbAction(new PosAdminControllerAdapter(this));
	}

	@Override
	public RecordCursor selectPosProductGroups(ProductRef2 posId) throws DatabaseException {
		// No catch block: exceptions from PosProductGroupDao pass through as declared.
		return PosProductGroupDao.selectByPos(posId, session(), true);
	}

	@Override
	public void removeProductGroup(ProductRef2 groupId, ProductRef2 posId) throws DatabaseException {
		// The interface receives (groupId, posId), but the DAO is called with posId first. Keep
		// this swap if either signature changes.
		PosProductGroupDao.removeGroup(posId, groupId, session(), true);
	}

	@Override
	public void assignProductGroup(ProductRef2 groupId, ProductRef2 posId) throws DatabaseException {
		// Same argument swap as removeProductGroup: posId goes first to the DAO.
		PosProductGroupDao.assignGroup(posId, groupId, session(), true);
	}

	@Override
	public RecordCursor readPosGroups() throws DatabaseException {
		try {
			// Passes isActive false and returns the open cursor, whereas listPosGroups copies rows
			// into a list.
			return pl.com.galnolix.pos72db.PosDbOperator.listPosGroups(false, session(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor listPosJoinGroup() throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.PosDbOperator.listPosJoinGroup(session(), true);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor readOperatorReports(ProductRef2 operatorId, DatePeriod startDate, DatePeriod endDate)
			throws DatabaseException {
		try {
			// Does not use this controller's connection. The query is delegated to the report
			// source held by the application settings, and only a DbException from it is
			// converted.
			return pl.com.galnolix.pcpos7.application.main.AppSettings.getInstance()
				.getReportSource()
				.readOperatorReports(operatorId, startDate, endDate);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
}
