package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import unnamed.FormatOptions;
import unnamed.TextFormatter;
import unnamed.ConfigAccessException;
import unnamed.Logger;
import unnamed.TextMatcher;
import unnamed.ConfigReadException;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.ProductLookupException;
import unnamed.DataType;
import unnamed.DataRequest;
import unnamed.DataListener2;
import unnamed.ShiftFilterParams;
import unnamed.CacheMode;
import unnamed.AccessLevel;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DbConnectionFactory;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

class PcmDbController implements DbController {

	private DbLocation dbMode = DbLocation.REMOTE_DB;

	private boolean cacheEnabled2 = false;

	private PcmDbController delegate = null;

	private Integer defaultId = PcmDbController.NO_ID;

	private ProductRef2 operator = null;

	private String pathPrefix = "";

	private String schemaName = "";

	private CacheMode scope = CacheMode.ALL;

	private Boolean checkOnInit = true;

	private Boolean cloudFlagTwo = true;

	private Boolean printEnabled = true;

	private Boolean autoCommit = true;

	private Boolean includeHidden = false;

	private Boolean autoCommit2 = true;

	private boolean enabled = true;

	private boolean activeOnly = true;

	private Integer cashRegisterId = 0;

	private static Integer count = 0;

	private ConnectionProvider connectionProvider = null;

	private Thread workerThread = null;

	private PosGroupRowMapper dbContext = null;

	private boolean closed = false;

	private ArrayList<DataListener2> items = null;

	final int maxRetries = 12;

	private String configName;

	int counter = 0;

	int step = 1;

	IdentifierFactory idResolver = null;

	String description;

	final Integer batchSize = 2000;

	private boolean debugEnabled = false;

	private boolean extendedQueries = false;

	private boolean suppressConnectionLog = false;

	private boolean monitoringEnabled = true;

	static final Integer NO_ID = -1;

	private static Logger connectionManager = null;

	private int printState = 1;

	private boolean printStateLocked = false;

	SchedulePriceBuffer resultCache;

	private boolean forced = false;

	private boolean fullTaxFlag = true;

	private static boolean cacheEnabled = false;

	@Override
	public void start(CacheMode scope, ShiftFilterParams filter) {
		this.scope = scope;

		this.dbContext = new PosGroupRowMapper(this, this.delegate, AmountFactory.create(this.configName).asValue(), this.scope, Boolean.valueOf(this.extendedQueries), this.autoCommit, this.includeHidden, this.enabled);
		this.workerThread = new Thread(this.dbContext, "Aktualizacja");
		this.workerThread.setPriority(Thread.NORM_PRIORITY - 1);
		this.workerThread.start();
	}

	void loadConnectionInfo() throws SQLException, ConfigAccessException, DatabaseException, ConfigReadException {
		connectionProvider.setStateListener(new ConnectionStateListener(this));
		cashRegisterId = connectionProvider.readCashRegisterId();
		schemaName = connectionProvider.readSchemaName();
	}

	public boolean isValid() {
		boolean valid = false;

		valid = this.connectionProvider.isOpen();
		if (!valid && !suppressConnectionLog) {
			connectionManager.log(Level.INFO, "[TPcmConnection:isValid]" + this.describe() + " Wykryto brak połączenia z bazą danych");
		}
		return valid;
	}

	static Logger getLogger() {
		return connectionManager;
	}

	synchronized void notifyListeners(RecordCursor cursor, DataType objectTy, boolean isSubscribed) {
		DataListener2 item = null;
		Boolean matched = false;
		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			if (item.getType() == objectTy) {
				matched = true;
				item.handle(cursor, isSubscribed);
			}
		}
		if (!matched) {
			cursor.release();
		}
	}

	@Override
	public void close() {

		this.setClosing(true);
		try {
			if (this.workerThread != null)
				this.workerThread.join(); //Wait for the thread to terminate.
		} catch (InterruptedException e) {
			getLogger().log(Level.INFO, "[TPcmDbController:close]" + this.describe(), e);
		}
		try {
			this.closeShift();
		} catch (DatabaseException e) {
			getLogger().log(Level.INFO, "[TPcmDbController:close]" + this.describe(), e);
		} catch (ConfigException e) {
			getLogger().log(Level.INFO, "[TPcmDbController:close]" + this.describe(), e);
		}
		this.connectionProvider.shutdown();
		if (this.delegate != null)
			this.delegate.close();
	}

	private void beginTransaction(DbConnection3 conn) throws ConfigException {
		try {
			conn.begin();
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}

	private void commitQuietly(DbConnection3 conn) {
		try {
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}

	private void rollbackQuietly(DbConnection3 conn) {
		try {
			conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}

	@Override
	public int countDocumentItems(DataRequest request, int number, DatePeriod datePeriod) throws DatabaseException, ConfigException {
		DbConnection3 conn = this.connectionProvider.openSession();
		int res = 0;
		try {
			conn.begin();
			String whereSql = DbQueries.selectText(conn, DocumentQueries.fromClause(request, false), DocumentQueries.whereClause(request, false), DocumentQueries.orderClause(request), fullTaxFlag, DocumentQueries.groupClause(request));
			if (whereSql.trim().length() == 0) {
				res = DbQueries.countRows(conn, DocumentQueries.countSelect(request, true), DocumentQueries.whereClause(request, true), DocumentQueries.limitClause(request, cashRegisterId.intValue()), cashRegisterId.intValue());
			} else {
				res = DbQueries.countRows(conn, DocumentQueries.countSelect(request, false), DocumentQueries.whereClause(request, false), DocumentQueries.orderClause(request));
			}
			conn.commit();
		} catch (DatabaseException e) {
			rollbackQuietly(conn);
			throw e;
		} catch (SQLException e) {
			rollbackQuietly(conn);
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			return res;
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			if (conn != null) conn.close();
		}
		return res;
	}

	@Override
	public String buildReceiptText(DataRequest request, DatePeriod srvDate, int copyNum, int buyerVatId) throws DatabaseException, ConfigException {
		DbConnection3 conn = this.connectionProvider.openSession();
		boolean tieHack = false;
		String srvText = "";
		try {
			conn.begin();
			srvText = DbQueries.selectText(
					conn,
					DocumentQueries.fromClause(request, false),
					DocumentQueries.whereClause(request, false),
					DocumentQueries.orderClause(request),
					fullTaxFlag,
					DocumentQueries.groupClause(request));

			if (srvText.trim().length() == 0) {
				srvText = DbQueries.selectText(
						conn,
						DocumentQueries.fromClause(request, true),
						DocumentQueries.whereClause(request, true),
						DocumentQueries.limitClause(request, cashRegisterId.intValue()),
						fullTaxFlag,
						DocumentQueries.groupClause(request),
						cashRegisterId.intValue());
				tieHack = true;
			}
			conn.commit();
		} catch (DatabaseException e) {
			rollbackQuietly(conn);
			throw e;
		} catch (SQLException e) {
			rollbackQuietly(conn);
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {

			conn.close();
		}
		return formatDocument(srvDate, copyNum, srvText, tieHack, buyerVatId);

	}

	static String formatDocument(DatePeriod srvDate, int copyNum, String srvText, boolean tieHack, int buyerVatId) {
		if (tieHack) {
			FormatOptions formatOptions = TextFormatter.createOptions();
			formatOptions.setCopyNumber(copyNum);
			formatOptions.setDate(srvDate);
			formatOptions.setCounter(count);
			formatOptions.setBuyerVatId(buyerVatId);
			String fmtSrvText = TextFormatter.normalizeLetterTokens(srvText);
			return TextFormatter.format(fmtSrvText, formatOptions);
		} else {
			FormatOptions formatOptions = TextFormatter.createOptions();
			formatOptions.setCopyNumber(copyNum);
			formatOptions.setDate(srvDate);
			formatOptions.setCounter(count);
			formatOptions.setBuyerVatId(buyerVatId);
			return TextFormatter.format(srvText, formatOptions);
		}
	}

	@Override
	public AccessLevel getAccessMode() {

		if (this.forced) {
			return AccessLevel.NO;
		} else {
			return AccessLevel.YES;
		}

	}

	@Override
	public boolean isRemote() { return false; }

	public RecordCursor loadPriceList(Timestamp lastUpdated) throws DatabaseException {
		if (debugEnabled) System.out.println("Czekam czas customer");
		return DbQueries.openCursor(this.connectionProvider.openSession(), CustomerQueries.selectAllQuery(), lastUpdated, this.idResolver);
	}

	public RecordCursor loadProductsByScope(CacheMode scope, Timestamp lastUpdated) throws DatabaseException {
		if (cacheEnabled) {
			if (this.resultCache == null) {
				this.resultCache = SchedulePriceBuffer.loadSchedule(connectionProvider.openSession(), this.idResolver, true);
			} else {
				SchedulePriceBuffer.refreshFrom(connectionProvider.openSession(), resultCache, idResolver, true);
			}
		}

		if (debugEnabled) System.out.println("Czekam PS czas " + scope);
		String filter2 = "";
		if (cacheEnabled) {
			Date now = DateUtils.now().toDate();
			try {
				DataRecord headerRec = DbConnectionFactory.query(this.connectionProvider.openSession(), "SELECT getDate() AS Data", DbConnectionFactory.newParams(), (QueryOptions) null, "Blad przy odczycie aktualnej dady serwera", true);
				now = new Date(headerRec.getTimestamp("Data").getTime());
			} catch (DbException e) {
				e.printStackTrace();
			} catch (RecordException e) {
				e.printStackTrace();
			}
			// also take the products the buffer reports for the period since the last update
			Set<Integer> willSchedule = this.resultCache.collectChangedIds(new Date(lastUpdated.getTime()), now, this.idResolver);

			if (willSchedule.size() > 0) {
				filter2 = filter2 + "OR T.TowId IN ( ";
				Iterator<Integer> it = willSchedule.iterator();
				boolean firstFl = true;
				while (it.hasNext()) {
					if (firstFl) {
						firstFl = false;
					} else {
						filter2 = filter2 + ",";
					}
					filter2 = filter2 + it.next();
				}
				filter2 = filter2 + ")";
			}
		}

		String query = "";
		switch (scope) {
			case ALL:
				query = ProductSqlBuilder.buildProductSelectByStockFilter(this.cashRegisterId.toString(), this.schemaName, filter2, activeOnly, false);
				break;
			case ONLYPACKAGES:
				query = ProductSqlBuilder.buildProductSelectByStockFilter(this.cashRegisterId.toString(), this.schemaName, filter2, activeOnly, true);
				break;
			case NONE:
				return new EmptyRecordCursor(this);
		}
		return DbQueries.openCursor(this.connectionProvider.openSession(), query, lastUpdated, this.idResolver, this.resultCache);
	}

	@Override
	public ProductRef2 getCurrentId() {
		return idResolver.newRef();
	}

	@Override
	public void addListener(DataListener2 listener) {
		for (int i = 0; i < this.items.size(); i++) {
			if (items.get(i) == listener) {
				return;
			}
		}
		this.items.add(listener);
		DataType objectTy = listener.getType();
		dbContext.submit(new TypeListenerTask(this, objectTy));
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	synchronized boolean isClosing() {
		return closed;
	}

	synchronized void setClosing(boolean dropUpdateInfoTable) {

		this.closed = dropUpdateInfoTable;
	}

	@Override
	public boolean acceptsEvent(DataType objectTy) {
		return false;
	}

	@Override
	public boolean isMatch(ProductRef2 data, String predicate, String query, String text) throws ConfigAccessException {

		if (TextMatcher.matches(predicate, text, query, false)) {
			return true;
		}

		return false;
	}

	@Override
	public String convertText(ProductRef2 data, String source, String target) throws ConfigAccessException {
		String plainText = "";
		return TextMatcher.convert(source, target);
	}

	@Override
	public void updateFiscalPrintInfo(ProductRef2 id, DataRecord paymentInfo) throws DatabaseException, ConfigException {
		DbConnection3 conn = this.connectionProvider.openSession();

		String adjCrSql = "";
		Integer monType = 0;

		try {
			Integer itemId = new Integer(this.idResolver.toId(id));
			conn.begin();
			DatePeriod srvDate = DbQueries.readServerDate(conn);
			DatePeriod currSrvDate = srvDate;

			if (this.isAdjustTimezone() && paymentInfo.contains("LastUpdate")) {
				srvDate = DateUtils.fromTimestamp(paymentInfo.getTimestamp("LastUpdate"));
			}

			String newValsSql = DbQueries.buildSaveSql(conn, itemId, DocumentQueries.headerSql(this.extendedQueries), DocumentQueries.updateValues(itemId, paymentInfo, srvDate, currSrvDate));
			Boolean cashFull = false;
			DatePeriod cashTimeZone = DateUtils.now();
			Object toCurrent = null;
			Integer cashId = 0;
			try {
				ProductRef2 sessionRef = paymentInfo.getRef("SessionId");
				if (!sessionRef.isEmpty()) {
					cashTimeZone = DateUtils.fromTimestamp(paymentInfo.getTimestamp("zmTime"));
					cashId = new Integer(this.idResolver.toId(sessionRef));
					cashFull = true;
				}
			} catch (RecordException e) {

			}

			try {
				if (this.monitoringEnabled) {

					if (cashFull) {
						DbQueries.execute(conn,
								ChangeLogSql.insertChangeWithTabQuery((cashFull.booleanValue() ? cashId : defaultId),
										ChangeLogSql.code404,
										Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
										String.format("%s''%s''/%s/", "21(PAR_DF)/", newValsSql, cashTimeZone.format("yyyyMMdd")),
										false, itemId.toString()), cashTimeZone);
					} else {
						if (this.defaultId != NO_ID) {
							DbQueries.executeUpdate(conn,
									ChangeLogSql.insertChangeWithTabQuery((cashFull.booleanValue() ? cashId : defaultId),
											ChangeLogSql.code404,
											Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
											String.format("%s''%s''/%s/", "21(PAR_DF)/", newValsSql, cashTimeZone.format("yyyyMMdd")),
											true, itemId.toString()));
						}
					}
				}
			} catch (Throwable e) {
				getLogger().log(Level.INFO, "[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd zapisu do monitoringu", e);
			}
			conn.commit();
		} catch (DatabaseException e) {
			rollbackQuietly(conn);
			throw new DatabaseException("[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd podczas zapisu potwierdzenia wydruku paragonu", e);
		} catch (SQLException e) {
			rollbackQuietly(conn);
			throw new DatabaseException("[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd podczas zapisu potwierdzenia wydruku paragonu", e);
		} catch (ConnectionException2 e) {
			rollbackQuietly(conn);
			throw new DatabaseException("[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd podczas zapisu potwierdzenia wydruku paragonu", e);
		} catch (ConnectionException e) {
			throw new ConfigException("[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd podczas zapisu potwierdzenia wydruku paragonu", e);
		} catch (RecordException e) {
			throw new ConfigException("[TPcmDbController:updateFiscalPrintInfo]" + this.describe() + " Błąd podczas zapisu potwierdzenia wydruku paragonu", e);
		} finally {
			conn.close();
		}

		if (this.printEnabled) {
			conn = this.connectionProvider.openSession();
			try {
				conn.begin();
				DbQueries.linkPrint(conn, id, this.schemaName, CashDeskState.ONE_POSITION, null, this.idResolver);
				conn.commit();
			} catch (DatabaseException e) {
				rollbackQuietly(conn);
				throw e;
			} catch (SQLException e) {
				rollbackQuietly(conn);
				throw new DatabaseException(e.getMessage(), e);
			} catch (ConnectionException2 e) {
				rollbackQuietly(conn);
				throw new DatabaseException(e.getMessage(), e);
			} catch (ConnectionException e) {
				e.printStackTrace();
				throw new ConfigException(e.getMessage(), e);
			} finally {
				conn.close();
			}
		}

		if (this.autoCommit2) {
			this.linkFiscalPrint(id, this.operator, Boolean.valueOf(false), true);
		}
	}

	private void linkFiscalPrint(ProductRef2 toId, ProductRef2 fromId, Boolean commit, boolean localTx) throws DatabaseException, ConfigException {
		if (fromId == null) {
			return;
		}

		DbConnection3 conn = connectionProvider.openSession();

		Integer cashId;
		try {
			cashId = new Integer(idResolver.toId(fromId));
			if (localTx) conn.begin();
			ProductRef2 SessionId = DbQueries.lookupRef(conn, QueryParams.empty(), QueryParams.of(cashId, 1), Boolean.valueOf(false), idResolver);
			// only documents of kind 70 get the link
			if (DbQueries.readKind(conn, Integer.valueOf(idResolver.toId(SessionId))).code == 70) {
				DbQueries.linkPrint(conn, SessionId, toId, commit, this.schemaName, this.idResolver);
			}
			if (localTx) conn.commit();
		} catch (DatabaseException e) {
			if (localTx) rollbackQuietly(conn);
			throw e;
		} catch (ProductLookupException e) {
			if (localTx) rollbackQuietly(conn);
			return;
		} catch (SQLException e) {
			if (localTx) rollbackQuietly(conn);
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			if (localTx) rollbackQuietly(conn);
			return;
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (RecordException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			conn.close();
		}
	}

	@Override
	public int reserveReceiptSystemNumber() throws DatabaseException, ConfigException {
		DataMap rec = new DataMap();
		rec.put("DocId", idResolver.newRef());
		rec.put("DateTime", DateUtils.now().toDate());
		rec.put("DocCounter", new Integer(0));
		rec.put("DocNumber", new String(""));
		rec.put("OperatorId", this.operator.getValue());
		rec.put("TotalBrutto", BigDecimal.ZERO);
		rec.put("TotalNetto", BigDecimal.ZERO);
		rec.put("TotalVat", BigDecimal.ZERO);
		rec.put("DepositSold", BigDecimal.ZERO);
		rec.put("DepositReturned", BigDecimal.ZERO);
		rec.put("TotalToPay", BigDecimal.ZERO);
		rec.put("VatRateInfo", new DataList(ValueType.STRUCT));
		rec.put("CurrencyInfo", new DataList(ValueType.STRUCT));
		rec.put("DocItems", new DataList(ValueType.STRUCT));
		rec.put("DeletedDocItems", new DataList(ValueType.STRUCT));
		rec.put("DeletedVatRateInfo", new DataList(ValueType.STRUCT));
		DataRecord output = this.writeDocumentRecord(rec, DataRequest.NO_ACTIVE_RECEIPT);
		Integer res = 0;
		try {
			ProductRef2 createdId = output.getRef("DocId");
			res = new Integer(this.idResolver.toId(createdId));
		} catch (RecordException e) {

			throw new DatabaseException("[TPcmDbController::reserveReceiptSystemNumber]" + this.describe() + ": " + e.getMessage(), e);
		}
		return res;
	}

	private void setPrintState(int state) {
		if (this.printStateLocked) return;
		this.printState = state;
	}

	private int getPrintState() {
		return this.printState;
	}

	public void suppressPrint(boolean state) {
		this.printState = 0;
		this.printStateLocked = state;
	}

	public void resumePrint() {
		this.printState = 1;
		this.printStateLocked = false;
	}

	@Override
	public Amount getProductPrice(ProductRef2 id) throws DatabaseException, ConfigException {
		if (this.forced) return AmountFactory.zero;

		DbConnection3 conn = connectionProvider.openSession();
		Amount res = null;
		try {
			conn.begin();
			res = AmountFactory.create(DbQueries.readPrice(conn, DataRecordQueries.stockQuery(id, cashRegisterId)));
			conn.commit();
		} catch (DatabaseException e) {
			rollbackQuietly(conn);
			throw e;
		} catch (SQLException e) {
			rollbackQuietly(conn);
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			rollbackQuietly(conn);
			return res;
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			conn.close();
		}
		return res;
	}

	private boolean updateStock(DbConnection3 conn, ProductRef2 id, Amount quantity, boolean delta, int printSetting) throws DatabaseException {
		DataRecord paramRec;
		Boolean res;
		try {
			paramRec = DbQueries.changeStock(conn, new Integer(idResolver.toId(id)), quantity, printSetting, delta, this.cashRegisterId.toString());
			res = paramRec.getBoolean("result").booleanValue();
			DataMap response = new DataMap();
			response.put("quantity", paramRec.get("quantity"));
			response.put("ProdId", id.getValue());
			this.notifyListeners(RecordUtils.toCursor(response), DataType.PRODUCT_STOCK, false);
			return res;
		} catch (RecordException e) {

			e.printStackTrace();
			return true;
		}
	}

	@Override
	public boolean changeStock(ProductRef2 id, Amount quantity, boolean delta) throws DatabaseException, ConfigException {
		if (forced) return true;

		DbConnection3 conn = connectionProvider.openSession();
		boolean res = false;
		try {
			conn.begin();
			res = this.updateStock(conn, id, quantity, delta, 1);
			conn.commit();
			return res;
		} catch (DatabaseException e) {
			rollbackQuietly(conn);
			throw e;
		} catch (SQLException e) {
			rollbackQuietly(conn);
			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			conn.close();
		}
		return res;
	}

	public RecordCursor getAllProducts() throws DatabaseException {
		if (cacheEnabled) {
			if (this.resultCache == null) {
				this.resultCache = SchedulePriceBuffer.loadSchedule(connectionProvider.openSession(), this.idResolver, true);
			} else {
				SchedulePriceBuffer.refreshFrom(connectionProvider.openSession(), resultCache, idResolver, true);
			}
		}
		return getProducts(scope, true, extendedQueries, resultCache);
	}

	public RecordCursor getProducts(CacheMode scope, boolean live) throws DatabaseException {
		return getProducts(scope, live, false, null);
	}

	private RecordCursor getProducts(CacheMode scope, boolean live, boolean asOfFlag, SchedulePriceBuffer resultCache) throws DatabaseException {
		if (debugEnabled) System.out.println("Czekam PS towary");

		DbConnection3 conn = this.connectionProvider.openSession();
		if (this.isReady()) {
			return DbQueries.openCursor(conn, ProductSqlBuilder.buildActiveProductsUpToIdSelect(this.cashRegisterId.toString(), this.schemaName, this.activeOnly, this.batchSize), this.idResolver, this.resultCache);
		}
		String query = "";
		switch (scope) {
			case ALL:
				if (cacheEnabled2) {
					query = ProductSqlBuilder.buildAllProductsSelect(false, live);
					break;
				}
				query = ProductSqlBuilder.buildFilteredProductSelect(this.cashRegisterId.toString(), this.schemaName, this.activeOnly, false, live, asOfFlag);
				break;
			case ONLYPACKAGES:
				if (cacheEnabled2) {
					query = ProductSqlBuilder.buildAllProductsSelect(true, live);
					break;
				}
				query = ProductSqlBuilder.buildFilteredProductSelect(this.cashRegisterId.toString(), this.schemaName, this.activeOnly, true, live, asOfFlag);
				break;
			default:
				break;
		}
		return DbQueries.openCursor(conn, query, this.idResolver, resultCache);
	}

	@Override
	public DataRecord getUnitName(ProductRef2 id) throws DatabaseException {
		if (this.debugEnabled) {
			System.out.println("Czekam unitname by id");
		}

		DbConnection3 conn = this.connectionProvider.openSession();
		Integer unitId;
		try {
			unitId = new Integer(this.idResolver.toId(id));
		} catch (RecordException e) {

			throw new DatabaseException(e.getMessage(), e);
		}
		return DbQueries.readRecord(conn, UnitSql.unitByIdQuery(unitId), idResolver);
	}

}
