package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import unnamed.AmountFactory;
import unnamed.Amount;
import unnamed.CacheMode;
import unnamed.ConfigException;
import unnamed.ConfigParam;
import unnamed.ConnectionHolder;
import unnamed.ControlledOperation;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DataType;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Callback;
import unnamed.DbConnection3;
import unnamed.DbType;
import unnamed.IdentifierFactory;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.RequestStatus;

class PcmDbController implements DbController {

	private DbLocation dbMode = DbLocation.REMOTE_DB;
	private Integer defaultId = NO_ID;
	private String schemaName = "";
	private CacheMode scope = CacheMode.ALL;
	private Boolean cloudFlagTwo = true;
	private Boolean printEnabled = true;
	private Boolean autoCommit = true;
	private Boolean includeHidden = false;
	private Boolean autoCommit2 = true;
	private Boolean autoFlush = true;
	private ConnectionHolder listener = null;
	private Boolean cacheLoaded = false;
	private FilterMode filterMode = FilterMode.ALL;
	private boolean activeOnly = true;
	private Integer cashRegisterId = 0;

	private ConnectionProvider provider = null;

	final int maxRetries = 12;
	int counter = 0;
	IdentifierFactory idResolver = null;
	final Integer batchSize = 2000;

	private boolean flagAa = false;
	private boolean flagAc = false;
	static final Integer NO_ID = -1;
	SchedulePriceBuffer resultCache;

	private boolean fullTaxFlag = true;
	private int cachedCount = 0;

	private final String dateTimeFormat = "yyyyMMddHHmmss";
	private boolean adjustTimezone = false;

	public void cashierLogIn(ProductRef2 cashierId, int shiftNo, DatePeriod shiftOpenDate) throws DatabaseException, ConfigException {
		if (autoCommit2) {

			DbConnection3 db = provider.getConnection();
			try {
				beginTransaction(db);
				try {
					settleShift(db, shiftNo, cashierId, false, shiftOpenDate);
				} catch (ProductLookupException e) {
				}
				commitQuietly(db);
			} catch (ConfigException e) {
				rollbackQuietly(db);
				throw e;
			} catch (DatabaseException e) {
				rollbackQuietly(db);
				throw e;
			} finally {
				db.close();
			}
		}

	}

	public void cashierLogInWithAmount(ProductRef2 operatorId, int shiftNumber,
			Amount shiftStartAmount, DbConnection3 userDb,
			ProductRef2 shiftId, DatePeriod timestamp)
			throws DatabaseException, ConfigException {
		boolean needOpenCash = false;

		if (autoCommit2) {

			DbConnection3 db = provider.getConnection();
			try {
				beginTransaction(db);

				Integer shiftDocId = idResolver.toKey(operatorId);
				idResolver.emptyId();
				Integer sessionKey = 0;
				ShiftRecord session = new ShiftRecord();
				ProductRef2 sessionId;

				try {
					sessionId = DbQueries.findShiftId(db, QueryParams.shiftQuery(),
							QueryParams.operatorFilter(shiftDocId, 1), false, idResolver);
					sessionKey = idResolver.toKey(sessionId);
					session = DbQueries.readShift(db, sessionKey);
				} catch (ProductLookupException ex) {
					sessionId = idResolver.emptyId();
				}

				if (sessionId.isEmpty()) {
					Integer tabId = idResolver.toKey(shiftId);
					DataRecord curRec1 = DbQueries.readRecord(userDb,
							DocumentQueries.transferDocQuery(db.getDialect(), tabId),
							new TransactionLookup(this),
							"Brak dokumentu transakcji w bazie");
					Amount amount = AmountFactory.of(curRec1
							.getDecimal("TransferValue"));

					DatePeriod start = DateUtils.fromDate(curRec1.getDate("Date"));

					Integer shtCashierCode = curRec1.getInteger("Param3");
					openShiftForOperator(operatorId, amount, start,
							shtCashierCode, DateUtils.fromMillis(start
									.toDate().getTime() + 1000L * shtCashierCode.longValue()), false);
				} else {

					boolean cashIsOpen = (session.docType == 54) & (session.status == 2) & (session.mode != 3);
					if (cashIsOpen) {

						boolean checkAAIntegity = false;

						ArrayList cashMainData = DbQueries.loadRows(db, DocumentQueries.cashItemsQuery(), sessionKey);
						ArrayList cashMainData2 = DbQueries.loadLinkedRows(db, DocumentQueries.cashLinksQuery(), sessionKey);

						autoFlush = false;

						String planInfo = computeShiftText(db, DataRequest.PAY_IN, 0);

						DatePeriod debitTimestamp = DbQueries.serverTime(db);
						if (isAdjustTimezone() && timestamp != null) {
							debitTimestamp = DateUtils.copyOf(timestamp);
						}

						ArrayList debitData = DocumentQueries.payInItems(planInfo, shiftNumber, flagAc ? getPrintState() : 0, debitTimestamp);
						setPrintState(1);
						Integer documentKey = DbQueries.writeDocument(db, sessionKey,
								DocumentQueries.documentTable(), DbQueries.concat(cashMainData, debitData), checkAAIntegity,
								DocumentQueries.detailTable(), cashMainData2, schemaName, getLastIdQuery());

						if (needOpenCash) {

							DatePeriod now = DateUtils.now();

							if (defaultId.compareTo(NO_ID) != 0) {
								DbQueries.executeChange(
										db,
										ChangeLogSql.insertChangeWithTabQuery(
												defaultId,
												ChangeLogSql.code401,
												Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
												String.format(
														"%s''%s''/%s/",
														"54(PLAN_DF)/",
														planInfo,
														now.format("yyyyMMdd")),
												true, documentKey
														.toString()));
							}
						}

						DatePeriod timestamp2 = DbQueries.serverTime(db);
						if (isAdjustTimezone() && timestamp != null) {
							timestamp2 = DateUtils.copyOf(timestamp);
						}

						ArrayList fullData2 = DocumentQueries.transferItems(
								shiftStartAmount.getValue(), timestamp2);

						DbQueries.writeDocument(db,
								shiftDocId, DocumentQueries.documentTable(),
								DbQueries.concat(cashMainData, fullData2),
								true, DocumentQueries.detailTable(),
								cashMainData2, schemaName, getLastIdQuery());
						cashMainData2.clear();
						cashMainData.clear();

						if (printEnabled) {
							try {
								DataMap details = new DataMap();

								DataRecord vd1 = readPrepaidUser(operatorId);

								details.put("ShiftId", sessionId);
								details.put("OperatorId", operatorId);
								details.put("OpenTime", timestamp2.toDate());
								details.put("OperatorName", vd1
										.getString("Identifier"));
								details.put("OperatorNumber", vd1
										.getInteger("CashierNumber"));
								details.put("IsOpen", new Boolean(true));
								DbQueries.sendSyncEvent(db, null,
										schemaName, PositionFlag.SHIFT_REFRESH,
										details, idResolver);
							} catch (DatabaseException e) {
							}

						}

					}
				}
				commitQuietly(db);

			} catch (ConfigException e) {
				rollbackQuietly(db);
				throw e;
			} catch (DatabaseException e) {
				rollbackQuietly(db);
				throw e;
			} catch (RecordException exception) {
				rollbackQuietly(db);
				throw new DatabaseException(exception.getMessage(), exception);
			} finally {
				db.close();
				userDb.close();
			}
		}

	}

	public Boolean getEnabled() {
		return new Boolean(autoCommit2);
	}

	public void openShiftForOperator(ProductRef2 operatorId, Amount shiftStartAmount, DatePeriod timestamp, Integer sessionId, DatePeriod serverTimestamp, boolean refreshTxLog) throws DatabaseException, ConfigException {

		if (autoCommit2) {
			DbConnection3 db = provider.getConnection();
			try {

				DataRecord vd1 = readPrepaidUser(operatorId);
				if (refreshTxLog) {
					beginTransaction(db);
				}

				DatePeriod start = applyTimeOfDay(timestamp, sessionId);

				DataMap details = new DataMap();

				details.put("DocId", idResolver.emptyId());
				details.put("OperatorId", operatorId);
				details.put("DocCounter", new Integer(0));
				details.put("OperatorNumber", vd1
						.getInteger("CashierNumber"));
				details.put("OperatorFamilyName", vd1
						.getString("Identifier"));

				details.put("Date", start.toDate());
				details.put("DocFormattedNumber", new String(""));
				details.put("Description", new String("OTWARCIE ZMIANY"));
				details.put("TransferDirection", new String("in"));
				details.put("TransferValue", shiftStartAmount.getValue());

				details.put("CurrencyId", idResolver.emptyId());
				details.put("CurrencyRate", BigDecimal.ONE);
				details.put("CurrencyCode", new String("PLN"));
				details.put("IsDefaultCurrency", new Boolean(true));
				details.put("CurrencyValue", shiftStartAmount.getValue());

				details.put("LastUpdate", serverTimestamp.toDate());
				details = saveOpenShift(
						db, details, false);

				if (printEnabled) {

					try {
						DbQueries.sendSyncEvent(db, null, schemaName, PositionFlag.OPEN_SHIFT, details, idResolver);
					} catch (DatabaseException e) {
					}
				}

				if (refreshTxLog) {
					commitQuietly(db);
				}

			} catch (ConfigException e) {
				if (refreshTxLog) {
					rollbackQuietly(db);
				}
				throw e;
			} catch (DatabaseException e) {
				if (refreshTxLog) {
					rollbackQuietly(db);
				}
				throw e;
			} catch (RecordException exception) {
				if (refreshTxLog) {
					rollbackQuietly(db);
				}
				throw new DatabaseException(
						"[TPcmDbController:otworzZmiane]"
								+ describe()
								+ "Błąd podczas przygotowywania danych do synchronizacji otwarcia zmiany",
						exception);
			} finally {
				db.close();
			}
		}

	}

	@Override
	public synchronized void setListener(ConnectionHolder value) {
		this.listener = value;
	}

	public boolean isRequested(ConfigParam type) throws DatabaseException {

		DbConnection3 db = provider.getConnection();
		try {
			String value = DbQueries.readAppValue(db, buildKey(type), true, schemaName);
			String[] info = value.split(";");
			if (info.length >= 2) {
				RequestStatus code = parseStatus(info[1]);
				if (code == RequestStatus.REQ) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (DatabaseException e) {
			return false;
		}
	}

	public void writeConfigParamStatus(ConfigParam type, RequestStatus status, String value) throws DatabaseException, ConfigException {

		DbConnection3 db = provider.getConnection();
		try {
			beginTransaction(db);
			DatePeriod date1 = DbQueries.serverTime(db);
			String txInfo = String.format("%s;%s", date1.format("yyyyMMddhhmmss"),
					statusToString(status));
			DbQueries.writeAppValue(db, buildKey(type), txInfo, schemaName);
			commitQuietly(db);
		} catch (ConfigException e) {
			rollbackQuietly(db);
			throw e;
		} catch (DatabaseException e) {
			rollbackQuietly(db);
			throw e;
		} finally {
			db.close();
		}
	}

	@Override
	public void setConfigParamRequest(String configId, ConfigParam type) throws DatabaseException, ConfigException {
		DbConnection3 db = provider.getConnection();
		try {
			beginTransaction(db);

			DatePeriod now = DbQueries.serverTime(db);
			String status = String.format("%s;%s", now.format("yyyyMMddhhmmss"),
					statusToString(RequestStatus.REQ));

			DbQueries.writeAppRequest(db, configId,
					buildKey(type), status, cashRegisterId.toString());
			commitQuietly(db);
		} catch (ConfigException e) {
			rollbackQuietly(db);
			throw e;
		} catch (DatabaseException e) {
			rollbackQuietly(db);
			throw e;
		} catch (ProductLookupException e) {
			rollbackQuietly(db);
		} finally {
			db.close();
		}

	}

	private String buildKey(ConfigParam type) {
		String value = new String("PcPos7_" + type.toString());
		return value;
	}

	synchronized ConnectionHolder getListener() {
		return this.listener;
	}

	CacheMode getSyncMode() {
		return scope;
	}

	@Override
	public void controlOperator(ControlledOperation event, ProductRef2 operatorId, String sessionKey) throws DatabaseException, ConfigException {
		DbConnection3 db = provider.getConnection();
		if (defaultId.compareTo(NO_ID) == 0) {
			return;
		}
		try {
			beginTransaction(db);

			Integer verifiedTransactionId = idResolver.toKey(operatorId);
			DbQueries.executeChange(
					db,
					ChangeLogSql.insertChangeWithTabQuery(
							defaultId,
							ChangeLogSql.actionCodeOf(event),
							Integer.valueOf(DocumentTypeCodes.pcmtabUzytkownik.ordinal()),
							"", true,
							verifiedTransactionId.toString()));

			commitQuietly(db);
		} catch (ConfigException e) {
			rollbackQuietly(db);
			throw e;
		} catch (DatabaseException e) {
			rollbackQuietly(db);
			throw e;
		} catch (ProductLookupException e) {
			rollbackQuietly(db);
			throw new DatabaseException(e.getMessage(), e);
		} catch (RecordException e) {
			rollbackQuietly(db);
			throw new DatabaseException(e.getMessage(), e);
		} finally {
			db.close();
		}
	}

	@Override
	public DataRecord cardTransferWrite(DataRecord data)
			throws DatabaseException, ConfigException {
		DbConnection3 db = provider.getConnection();
		DataRecord data2 = null;
		try {
			DataRecord data1 = data;

			beginTransaction(db);

			// uzupelnianie brakujacych danych
			final DataMap details = new DataMap();
			if (data.getRef("DocId").isEmpty()) {
				final DataRequest code;
				if (data
						.getString("TransferDirection")
						.compareToIgnoreCase("IN") == 0) {
					code = DataRequest.PAY_IN;
				} else {
					code = DataRequest.PAY_OUT;
				}

				boolean failSafe = false;

				String txInfo = DbQueries.readNumberFormat(db,
						DocumentQueries.formatKey(code, false),
						DocumentQueries.formatSection(code, false),
						DocumentQueries.defaultFormat(code), fullTaxFlag,
						DocumentQueries.formatParam(code));

				if (txInfo.trim().length() == 0) {
					failSafe = true;
					txInfo = DbQueries.readStationNumberFormat(db, DocumentQueries.formatKey(code,
							true), DocumentQueries.formatSection(code, true),
							DocumentQueries.stationFormat(code, cashRegisterId.intValue()), fullTaxFlag,
							DocumentQueries.formatParam(code), cashRegisterId.intValue());
				}
				int documentNumber;
				if (fullTaxFlag) {
					documentNumber = cachedCount;
				} else {
					if (failSafe) {
						documentNumber = DbQueries.nextStationNumber(db,
								DocumentQueries.counterKey(code, true),
								DocumentQueries.formatSection(code, true),
								DocumentQueries.stationFormat(code, cashRegisterId.intValue()),
								DocumentQueries.counterParam(code),
								cashRegisterId.intValue());
					} else {
						documentNumber = DbQueries.nextNumber(db,
								DocumentQueries.counterKey(code, false),
								DocumentQueries.formatSection(code, false),
								DocumentQueries.defaultFormat(code),
								DocumentQueries.counterParam(code));
					}
				}

				DatePeriod dc = DbQueries.serverTime(db);
				if (isAdjustTimezone() && (data.hasValue("LastUpdate"))) {
					dc = DateUtils.fromDate(data.getDate("LastUpdate"));
				}
				details.put("DocCounter", new Integer(documentNumber));
				String v = formatDocument(
						dc,
						documentNumber, txInfo, failSafe, 0);
				details.put("DocFormattedNumber", new String(v));
				data1 = RecordUtils.merge(data, details);
			}

			DatePeriod dc = DbQueries.serverTime(db);
			if (isAdjustTimezone() && (data.hasValue("LastUpdate"))) {
				dc = DateUtils.fromDate(data.getDate("LastUpdate"));
			}

			data2 = DbQueries.writeRecord(db,
					data1, DocumentQueries.tableOf(data1),
					DocumentQueries.headerValues(data1, cashRegisterId.toString(), 0, flagAc ? getPrintState() : 0, dc, idResolver),
					DocumentQueries.headerTable(), DocumentQueries.itemValues(data1,
							0, idResolver), DocumentQueries.detailTable(),
					DocumentQueries.extraValues(data1, idResolver), schemaName,
					getLastIdQuery(), idResolver);

			setPrintState(1);

			Integer v;
			String fmtDocNumber2;

			try {
				ProductRef2 k1 = data2.getRef("DocId");
				v = idResolver.toKey(k1);

				fmtDocNumber2 = data1
						.getString("DocFormattedNumber");

			} catch (RecordException exception) {
				rollbackQuietly(db);
				throw new DatabaseException(
						"[TPcmDbController:cardTransferWrite]"
								+ describe()
								+ " Bład tworzenia numeru dokumentu",
						exception);
			}

			DatePeriod timestamp = DateUtils.now(); // domyslna wartosc na wypadek bledu przy
												// odczycie daty otwarcia sesji
			boolean flagD1 = false;
			Integer sessionId = 0;
			try {
				ProductRef2 shtId = data1.getRef("SessionId");
				if (!shtId.isEmpty()) {
					timestamp = DateUtils.fromDate(data1.getDate("zmTime"));
					flagD1 = true;
					sessionId = idResolver.toKey(shtId);
				}
			} catch (RecordException e) {
			}
			if (flagD1) {
				DbQueries.executeChangeAt(
						db,
						ChangeLogSql.insertChangeWithTabQuery(
								flagD1 ? sessionId : defaultId,
								ChangeLogSql.code401,
								Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
								String.format(
										"%s''%s''/%s/",
										"54(PLAN_DF)/",
										fmtDocNumber2,
										timestamp.format("yyyyMMdd")),
								false, v.toString()),
						timestamp);

			} else {

				if (defaultId.compareTo(NO_ID) != 0) {
					DbQueries.executeChange(db,
							ChangeLogSql.insertChangeWithTabQuery(
									flagD1 ? sessionId : defaultId,
									ChangeLogSql.code401,
									Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
									String.format(
											"%s''%s''/%s/",
											"54(PLAN_DF)/",
											fmtDocNumber2, timestamp
													.format("yyyyMMdd")), true,
									v.toString()));
				}
			}

			notifyListeners(RecordUtils
					.toCursor(data2), DataType.DOCUMENT, false);

			commitQuietly(db);

		} catch (ConfigException e) {
			rollbackQuietly(db);

			throw e;
		} catch (DatabaseException e) {

			rollbackQuietly(db);
			throw e;
		} catch (RecordException exception) {
			rollbackQuietly(db);

			throw new DatabaseException(
					"[TPcmDbController:cardTransferWrite]" + describe()
							+ " Bład podczas odczytu danych", exception);
		} finally {
			db.close();
		}
		return data2;
	}

	private boolean isAdjustTimezone() {
		return adjustTimezone;
	}

	public Boolean isReady() {

		if (flagAc) {
			return false;
		}
		return provider.isOnline();
	}

	public String getSessionKey() {
		return schemaName == null ? null : new String(schemaName);
	}

	@Override
	public void setSessionKey(String value) {
		if (schemaName == null) {
			schemaName = value;
		}
	}

	public String getStationNumber() {
		return cashRegisterId == null ? null : cashRegisterId.toString();
	}

	@Override
	public void setStationNumber(String value) {
		if (cashRegisterId == null) {
			cashRegisterId = new Integer(value);
		}
	}

	@Override
	public void cashierLogOut(ProductRef2 cashierId) throws DatabaseException, ConfigException {

		DbConnection3 db = provider.getConnection();
		int shiftNo = 1; // wylogowywanie awaryjne - nie ma wartosci
		try {
			beginTransaction(db);
			settleShift(db, shiftNo, cashierId, true, null);
			commitQuietly(db);
		} catch (DatabaseException e) {
			rollbackQuietly(db);
			throw e;
		} catch (ConfigException e) {
			rollbackQuietly(db);
			throw e;
		} catch (ProductLookupException ex) {
			rollbackQuietly(db);

			throw new DatabaseException(
					"[TPcmDbController:cashierLogOut]"
							+ describe()
							+ " Błąd podczas awaryjnego wylogowywania kasjera. Brak dokumentu statusu kasjera",
					ex);
		} finally {
			db.close();
		}

	}

	@Override
	public boolean isCashierLoggedIn(ProductRef2 cashierId) throws DatabaseException {
		boolean isLoggedIn = false;

		DbConnection3 db = provider.getConnection();
		try {

			Integer userId = idResolver.toKey(cashierId);

			ProductRef2 cashierShift = DbQueries.findShiftId(db,
					QueryParams.shiftQuery(),
					QueryParams.operatorFilter(userId, 1),
					false, idResolver);
			Integer id = idResolver.toKey(cashierShift);
			ShiftRecord session = DbQueries.readShift(db, id);

			if (session.docType == 70) {
				isLoggedIn = true;
			}

		} catch (DatabaseException e) {
			throw e;
		} catch (ProductLookupException e) {
		} catch (RecordException exception) {
			throw new DatabaseException(exception.getMessage(), exception);
		} finally {
			db.close();
		}

		return isLoggedIn;
	}

	public RecordCursor getDeviceList() throws DatabaseException {
		DbConnection3 dbconn = provider.getConnection();

		return DbQueries.selectCursor(dbconn, WarehouseQueries.listQuery(), new DeviceListMapper(idResolver));

	}

	public void printerWrite(DataRecord device) throws DatabaseException, ConfigException {
		DbConnection3 db = provider.getConnection();

		try {
			beginTransaction(db);

			ProductRef2 warehouseId = device
					.getRef("StockId");

			Integer warehouseCode = idResolver.toKey(warehouseId);
			Boolean vc = DbQueries.exists(
					db, WarehouseQueries.existsQuery(), warehouseCode,
					"Magazyn");

			DbQueries.saveRecord(db, device, WarehouseQueries.writeQuery(vc),
					WarehouseQueries.writeValues(device, vc, idResolver),
					"StockId", null, getLastIdQuery(), idResolver);

			commitQuietly(db);
		} catch (DatabaseException e) {
			rollbackQuietly(db);
			throw e;
		} catch (ConfigException e) {
			rollbackQuietly(db);
			throw e;
		} catch (RecordException exception) {
			rollbackQuietly(db);

			throw new DatabaseException(
					"[TPcmDbController:printerWrite]" + describe()
							+ "Błąd przy odczycie ID kasy ", exception);
		} finally {
			db.close();
		}
	}

	public DataRecord getSession(ProductRef2 cashierId)
			throws DatabaseException {
		DbConnection3 db = provider.getConnection();
		try {
			Integer cashierCode = idResolver.toKey(cashierId);
			DataRecord data1 = DbQueries.readSingleRecord(db,
					ChangeLogSql.sessionByIdQuery(cashierCode),
					new SessionMapper(idResolver), "Brak sesji o podanym Id", true);
			db.close();
			return data1;

		} catch (RecordException e) {
			throw new DatabaseException(
					e.getMessage(), e);
		}
	}

	public RecordList getCurrentUser() throws DatabaseException {
		DbConnection3 db = provider.getConnection();
		RecordList res = DbQueries.readList(db,
				ChangeLogSql.unsetSessionKeyQuery(), idResolver);
		db.close();
		return res;
	}

	@Override
	public boolean isConnected(String sessionId) throws DatabaseException {
		return DbQueries.isSessionActive(provider.getConnection(), sessionId);
	}

	@Override
	public void onBackup(Callback connection) {

	}

	@Override
	public boolean isBackupRunning() {
		return false;
	}

	@Override
	public boolean canBackup(Callback connection) {
		return false;
	}

	public int countCustomers() throws DatabaseException {
		int res = 0;

		DbConnection3 db = provider.getConnection();
		try {
			res = DbQueries.queryInt(db,
					"Select count(KontrId) From Kontrahent");
		} finally {
			db.close();
		}

		return res;
	}

	public int countFilteredCustomers() throws DatabaseException {
		int res = 0;

		DbConnection3 db = provider.getConnection();
		try {
			res = DbQueries
					.queryInt(db,
							ProductSqlBuilder.buildProductCountQuery(
									schemaName, activeOnly, isReady(),
									batchSize.intValue()));
		} finally {
			db.close();
		}

		return res;

	}

	public Amount getCardPoints(String kodKarty) throws DatabaseException {

		DbConnection3 db = provider.getConnection();
		// quotes are doubled so that the card code cannot break out of the SQL literal
		String k = kodKarty != null ? kodKarty.replace("'", "''") : null;
		try {
			k = new BigInteger(kodKarty).toString();
		} catch (RuntimeException e) {
		}

		DataRecord curRec1 = DbQueries.readSingleRecord(db,
				"select Rezerwa1 from " + " Kontrahent Where Aktywny=1 and KodKarty='"
						+ k + "'",
				new CardPointsLookup(this),
				"Błąd przy pobieraniu punktów dla kontrahenta o numerze karty: "
						+ kodKarty, true);

		try {
			return AmountFactory.of(curRec1
					.getDecimal("Points"));
		} catch (RecordException e) {
			e.printStackTrace();
			return AmountFactory.ZERO;
		}
	}

	public Boolean hasProducts() throws DatabaseException {
		if (provider.getDbType() == DbType.POSTGRESQL) {
			int count = DbQueries.queryInt(provider.getConnection(),
					"Select count(TowId) From Towar");
			if (count > 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public Boolean hasCustomers() throws DatabaseException {
		if (provider.getDbType() == DbType.POSTGRESQL) {
			int count = DbQueries.queryInt(provider.getConnection(),
					"Select count(KontrId) From Kontrahent");
			if (count > 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

}
