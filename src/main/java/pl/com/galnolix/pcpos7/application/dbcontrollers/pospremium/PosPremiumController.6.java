package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;
import java.util.concurrent.ConcurrentHashMap;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.DocumentFormulaType;
import pl.com.galnolix.pos72db.ExternalReceipt;
import pl.com.galnolix.pos72db.DbVersion;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.PosDbOperator;
import pl.com.galnolix.pos72db.ReceiptDao;
import pl.com.galnolix.pos72db.TableInfo;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.CashierLoginException;
import unnamed.LoginErrorCode;
import unnamed.DataAccess2;
import unnamed.ConnectionListener;
import unnamed.FrozenReceiptEditor;
import unnamed.LoginHandler;
import unnamed.LoginResult;
import unnamed.LoginOutcome;
import unnamed.CashierProfile;
import unnamed.Callback;
import unnamed.Config;
import unnamed.BarcodeType;
import unnamed.DbException;
import unnamed.DbType;
import unnamed.DbConnection3;
import unnamed.Barcode;
import unnamed.DbCommitException;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.DatePeriod;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DbConnection;

/**
 * Implements LotDataAccess over the main database connection and, when offline work or local mode
 * applies, over a local database. Several reads try the local database first and then fall back to
 * the main connection.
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

	private DbVersion amount = DbVersion.ZERO;
	PospremiumDbController controller = null;
	private boolean autoCommit = true;
	private String message = "";
	
	
	
	String connectString = "";
	private String dbUser = "";
	private int maxRetries = 15;
	private ConnectionListener barcodeListener = null;
	private SyncTask localListener = null;
	private DataRecord currentDoc;
	private Exception lastError = null;
	private Integer cachedId = null;
	
	
	
	/**
	 * Reads the shift clearing report. The local source is used only when offline work is allowed
	 * and the shift flag is not set, and the local listener is refreshed before that connection is
	 * taken.
	 */
	@Override
	public DataRecord readSessionInfo(ProductRef2 ret, DatePeriod date,
			Callback completion) throws DatabaseException {
		DbConnection3 session = null;
		if (isOfflineAllowed() && !OperatorShiftDb.isShiftFlag()) {
			localListener.refresh();
			session = getActiveConnection();
		} else {
			session = this.getMainConnection();
		}
		try {
			return OperatorShiftDb.buildShiftClearingReport(session, ret, date, completion);
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new DatabaseException("Błąd podczas odczytu informacji o sesji", ex);
		}finally {
			// The session is released whichever branch produced it.
			session.release();
		}
	}

	@Override
	public CashierProfile getCashierProfile(ProductRef2 shiftId)
			throws DatabaseException {
		// Tries the local database first. Any exception there retries the same query on the main
		// connection.
		if (isOfflineAllowed()){
			try {
				return OperatorShiftDb.getShiftStatus(getLocalDb().getSession(), shiftId, true);
			} catch (Exception ex) {
				ex.printStackTrace();
				return OperatorShiftDb.getShiftStatus(getMainConnection(), shiftId, true);
			}
		}
		return OperatorShiftDb.getShiftStatus(getMainConnection(), shiftId, true);
	}

	
	
	@Override
	public FrozenReceiptEditor buildFrozenReceipt(DataRecord document)
			throws DatabaseException {
		QueryParams info = null;
		try {
			/*odczytaj dokument*/ 
			DataRecord lastDoc = DbLibDocument.prepareDocument(document, controller.getContext());
			// Returns null when no last receipt is found.
			DataRecord lastReceipt = DbLibDocument.findLastReceipt(getStationName(), getStation(), lastDoc, this.getMainConnection(), true, true);
			
			if(lastReceipt != null)
			{
				info = new QueryParams(this);
				
				int posNumber = lastReceipt.getInteger("PosId");
				int receiptNumber = lastReceipt.getInteger("ReceiptId");
	
				info.info = getSettings().buildId(new int[] {posNumber, receiptNumber});
				
				// podejmij proba utworzenia EAN-a 13
				info.name = String.format("991%03d%06d", posNumber, receiptNumber);
	
				info.name = Barcode.create(BarcodeType.ID_EAN_13, info.name).getCode();
	
				info.description = lastReceipt.getString("DocNumber");
				info.count = lastReceipt.getInteger("DocCounter");
			}
		} catch (Throwable ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
		return info;
	}
	@Override
	public FrozenReceiptEditor findFrozenReceiptByBarcode(String number) {
		QueryParams info = new QueryParams(this);
		try {
			// sprawdz czy to jest piekny numer PCPOS 7
			if (number.startsWith("991") && number.length()==13) {
				
				String posStr = number.substring(3,6);
				String receiptStr = number.substring(6,12);
				
				int posNumber = Integer.parseInt(posStr);
				int cancelReceiptNumber = Integer.parseInt(receiptStr);


				ExternalReceipt externalReceipt = ExternalReceipt.read(getMainConnection(), posNumber,  cancelReceiptNumber, true);
				
				//jesli bez problemu odczytano kolejny dokument paragonu
				//to zwroc ze jest paragonem...
				if (externalReceipt.getDocumentType().equals(20) && 
						externalReceipt.getDocumentSubType().equals(1)) {

					
					info.info = getSettings().buildId(posNumber, cancelReceiptNumber);
					info.name = number;
					info.filter = externalReceipt.getFilter();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return info;
	}

	@Override
	public void deleteReceiptDocument(ProductRef2 shiftId)
			throws DatabaseException {
		try {
			DbLibDocument.deleteDocument(getMainConnection(), getStation(), shiftId, true, true);
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} catch (DbCommitException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}
	@Override
	public DataRecord loadReceiptByRet(ProductRef2 ret, boolean silent)
			throws DatabaseException {
		try {
			// splitId yields the pair [POS number, receipt number] used below.
			int[] rcptId = getSettings().splitId(ret);
			DbConnection3 session = this.getMainConnection();
			return DbLibDocument.readReceipt(
					session,
					true,
					rcptId[0],
					rcptId[1],
					silent);
		} catch (Throwable ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}
	@Override
	public DataRecord buildInvoiceForReceipt(DataRecord receipt)
			throws DatabaseException {
		try {
			DataRecord preparedReceipt = DbLibDocument.prepareDocument(receipt, controller.getContext());

			DataMap invoiceForReceipt = RecordUtils.toDataMap(DbLibDocument.createDocument(
							preparedReceipt, 
							getMainConnection(), 
							getStationName(), 
							getStation(), 
							getAltRet(), 
							getDefaultRet(),  
							true, 
							DocumentFormulaType.INVOICEFORRECEIPT, 
							true));
			
			// pozycje opakowan zapisywane jako osobny dokument obrotu opakowaniami
			if (receipt.hasField("DocPackageItems")) {
				try {
					
					DataMap payloadDoc = RecordUtils.toDataMap(preparedReceipt);
					payloadDoc.put("DocItems", payloadDoc.getList("DocPackageItems"));
					
					RecordList payloadItems = payloadDoc.getList("DocItems");
					Amount payloadValue = AmountFactory.of(0); 
					for (int i = 0; i < payloadItems.size(); i++) {
						DataRecord itm = (DataRecord) payloadItems.get(i);
						Amount itmValue = AmountFactory.of(itm.get("TotalNetto"));

						// Items with isReturn equal to 1 are subtracted and all others are added.
						// For example, 10.00 and a 3.00 return give 7.00. The sum uses TotalNetto
						// only.
						if (itm.hasField("isReturn") && itm.getInteger("isReturn") == 1) {
							payloadValue = payloadValue.subtract(itmValue);
						} else {
							payloadValue = payloadValue.add(itmValue);
						}
					}
					// All gross and net totals take the same net sum, while VAT and the amount to
					// pay are set to zero.
					payloadDoc.put("TotalRetailBrutto", payloadValue.toValue());
					payloadDoc.put("TotalBrutto", payloadValue.toValue());
					payloadDoc.put("TotalRetailNetto", payloadValue.toValue());
					payloadDoc.put("TotalNetto", payloadValue.toValue());
					payloadDoc.put("TotalRetailVat", AmountFactory.ZERO.toValue());
					payloadDoc.put("TotalToPay", AmountFactory.ZERO.toValue());
					// Marks the package document so it does not change stock during
					// synchronization.
					payloadDoc.put("NotChangeStockOnPcmSynchronization", true);
					
					invoiceForReceipt.put("obrotOpakowaniami", DbLibDocument.createDocument(
							payloadDoc, 
							getMainConnection(), 
							getStationName(), 
							getStation(), 
							getAltRet(), 
							getDefaultRet(),  
							true, 
							DocumentFormulaType.OBROT_OPAKOWANIAMI, 
							true,
							invoiceForReceipt.getId("docId")));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}			
			return invoiceForReceipt;
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} catch (DbCommitException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}
	@Override
	public DataRecord readShopInfo(boolean fromDb) throws DatabaseException {
		return ShopInfoStore.read(getMainConnection(), fromDb);
	}

	@Override
	public String getReceiptDescriptionText(int productId, int packageId)
			throws DatabaseException {
		Pos72ReceiptDescription rd = null;
		try {
			DbConnection3 session = getMainConnection();
			rd = Pos72ReceiptDescription.read(session, productId,
						packageId, 34, true);
		} catch (DbException ex) {
			ex.printStackTrace();
			return "";
		} catch (RecordException e) 
		{
			e.printStackTrace();
			return "";	
		}
		// Database and configuration errors, and a missing description, all give an empty string
		// instead of an exception.
		if (rd == null)
			return "";
		return rd.getText();

	}
	/**
	 * Besides storing the id, this pushes it and currentReceipt into DbLibDocument.
	 */
	@Override
	public void setCachedId(int newCurrentId) {
		cachedId = new Integer(newCurrentId);
		DbLibDocument.setCurrentId(cachedId.intValue());
		DbLibDocument.setCurrentReceipt(currentReceipt);

	}
	@Override
	public void saveShopInfo(DataRecord shopInfo) throws DatabaseException {
		// In local mode, shop data cannot be written while the shift flag is set.
		if (isLocal()) {
			if (OperatorShiftDb.isShiftFlag()) {
				throw new DatabaseException("Nie można zapisać informacji o sklepie gdy praca w trybie offline");
			} else {
				ShopInfoStore.saveShop(getLocalDb().getSession(), shopInfo);
			}
			
		} else {
		
			try {
				// In remote mode nothing is saved unless isShop is present and non-null.
				// Configuration errors are printed and not rethrown.
				if (shopInfo.containsKey("isShop") && shopInfo.getValue("isShop")!=null) {
					if (shopInfo.getBoolean("isShop")) {
						ShopInfoStore.saveShop(getMainConnection(), shopInfo);
					} else {
						ShopInfoStore.saveNonShop(getMainConnection(), shopInfo);
					}
				}
			} catch (RecordException ex) {
				ex.printStackTrace();
			} 
		}
	}

	@Override
	public RecordList getOperatorShifts() throws DatabaseException {
		// Tries the local source first. Any exception falls back to the main connection.
		if (isOfflineAllowed() && !OperatorShiftDb.isShiftFlag()) {
			try {
				return OperatorShiftDb.loadSessionSummaries(this.dbSource.getSession(), 
						this.message, 
						this.getSettings(), true);
			} catch (Exception ex) {
				return OperatorShiftDb.loadSessionSummaries(this.getMainConnection(), 
						this.message, 
						this.getSettings(), true);
			}
		} 
		return OperatorShiftDb.loadSessionSummaries(this.getMainConnection(), 
				this.message, this.getSettings(), true);
	}

	@Override
	public DataRecord loginOperator(ProductRef2 user, LoginHandler loginHandlerImpl,
			DataRecord customerData, boolean openDrawer)
			throws CashierLoginException {
		DataRecord shiftData = null;
		DataMap invoice = new DataMap();
		DataMap header = new DataMap();

		if (isOfflineAllowed()) {
			 try {
				// Copies the status of the operator's latest local shift to the main database
				// before logging in, so both databases agree on that shift.
				ProductRef2 shiftId = OperatorShiftDb.findLatestShiftId(
						getLocalDb().getSession(), user, true);
				if (shiftId != null && !shiftId.isEmpty()) {
					CashierProfile cp = OperatorShiftDb.getShiftStatusForOperator(getLocalDb().getSession(), user, shiftId, true);
					try {
						OperatorShiftDb.setShiftStatus(getMainConnection(), user, shiftId, cp, true);
					} catch (DbException ex) {
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, ex.getMessage(), ex);
					}
				} 
				
				RecordList shifts = OperatorShiftDb.loadSessionSummaries(
						this.getLocalDb().getSession(), 
						this.message, 
						this.getSettings(), true);

				DataRecord operator = PosPremiumOperatorDb.readOperator(this.getLocalDb().getSession(), user, true);
				
				LoginResult loginResult = loginHandlerImpl.login(user, 
						PremiumTypeMapper.toTypeCode(operator.getString("RoleKey")), shifts);

				if (loginResult.getOutcome() == LoginOutcome.AbortLogin) {
					throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, 
							"Nie można się zalogować... \n" + loginResult.getMessage());
				}
				// The dialect flag is true only when the local database runs on MS SQL Server.
				boolean msSqlServerDialect = false;
				if (getLocalDb().getDialect()==DbType.MS_SQL_SERVER) {
					msSqlServerDialect = true;
				}
				shiftData = OperatorShiftDb.openShiftForLoginRemote(
						this.getLocalDb().getSession(), 
						this.getMainConnection(),  
						operator, loginResult, 
						this.getStation(), 
						this.getStationName(), 
						msSqlServerDialect, 
						openDrawer, 
						true);
				this.currentDoc = shiftData;
				this.busy = true;
				
				// Merges documents from the local database into the main one after the shift is
				// opened. It receives the same dialect flag as the shift opening.
				DocumentMerger.merge(
						this.getLocalDb().getSession(), 
						this.getMainConnection(), 
						getStation(),
						getStationName(), 
						msSqlServerDialect, 
						true);

				//
				// Wydruk wpłaty
				//
				if (openDrawer) {
					try {

						boolean avoidePrintingDeposit = AppSettings.getInstance().getPrintSettings()
								.isAvoidPrintingDeposit();

						DbLibDocument.saveOpeningDocument(
								customerData,
								DocumentFormulaType.DOCUMENT_ON_OPEN, 
								invoice,
								user, 
								header, 
								getStationName(), 
								getStation(), 
								getDefaultRet(), 
								this.getMainConnection(), 
								true, 
								true, 
								avoidePrintingDeposit);
					} catch (DbException ex) {
						throw new DatabaseException(ex.getMessage(), ex);
					} catch (DbCommitException ex) {
						throw new DatabaseException(ex.getMessage(), ex);
					}
				}
			} catch (DatabaseException ex) {
				ex.printStackTrace();
				// When the local database is reachable, a failure here is final. The fallback
				// below runs only when the local database is unavailable.
				if (getLocalDb().isAvailable()) { 
					throw new CashierLoginException(LoginErrorCode.OFFLINE_OPERATOR_CANOT_LOGIN, 
						ex.getMessage());
				} else {
					// tutaj sprawdzamy czy nie jest to operator online -
					// jesli jest logujemy starym trybem
					try {
						RecordList shifts = getOperatorShifts();
						
						DataRecord operator = PosPremiumOperatorDb.readOperator(this.getMainConnection(), 
								user, true);
						
						boolean isOff = operator.getBoolean("IsOffline");
						
						boolean error = (0==PremiumTypeMapper.toTypeCode(
								operator.getString("RoleKey")));
								
						// In the fallback, the login handler runs with type code 1 and before the
						// IsOffline check. An operator without IsOffline is therefore rejected
						// only after the handler has accepted the login.
						LoginResult loginResult = loginHandlerImpl.login(user,
								1, shifts);
						if (loginResult.getOutcome() == LoginOutcome.AbortLogin) {
							throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, 
								"Nie można się zalogować...");
						}
						if (!isOff) {
							throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, 
									ex.getMessage());
						}
						DataRecord sd = OperatorShiftDb.openShiftForLogin(
								this.getMainConnection(), 
								operator, 
								loginResult, 
								this.getStation(), 
								this.getStationName(), 
								true, 
								openDrawer, 
								true);

						TableInfo.assignShift(getMainConnection(), user, 
								 sd.getId("ShiftId"));
						TableInfo.assignSession(getMainConnection(), user, 
								 sd.getId("ShiftId"), sd.getId("SessionId"));
						this.currentDoc = sd;
						this.busy = true;
						// Setting the shift flag switches readSessionInfo and getOperatorShifts to
						// the main connection, and makes saveShopInfo refuse to write in local
						// mode.
						OperatorShiftDb.setShiftFlag(true);						
						if (openDrawer) {
							try {
								
								
								boolean avoidePrintingDeposit = AppSettings
										.getInstance().getPrintSettings().isAvoidPrintingDeposit();
								DbLibDocument.saveOpeningDocument(customerData, 
										DocumentFormulaType.DOCUMENT_ON_OPEN, 
										invoice, 
										user, 
										header, 
										this.getStationName(), 
										this.getStation(), 
										getDefaultRet(), 
										this.getMainConnection(), 
										true, 
										true,
										avoidePrintingDeposit);
							} catch (DbCommitException e2) {
								throw new DatabaseException(ex.getMessage(), ex);
							}
						}
						shiftData = sd;
					} catch (CashierLoginException ex2) {
						ex2.printStackTrace();
						throw ex2;
					} catch (DatabaseException ex2) {
						ex2.printStackTrace();
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, ex2.getMessage());
					} catch (RecordException ex2) {
						ex2.printStackTrace();
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, ex2.getMessage());
					} catch (DbException e) {
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, e.getMessage());
					}
				}
			} catch (ConfigException ex) {
				throw new CashierLoginException(LoginErrorCode.CASH_IN_ERROR, ex.getMessage());
			} catch (RecordException e) {
				e.printStackTrace();
				throw new CashierLoginException(LoginErrorCode.CASH_IN_ERROR, e.getMessage());
			}
		} else {
			try {
				RecordList shifts = null;
				try {
					shifts = getOperatorShifts();
				} catch (DatabaseException ex) {
					throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, 
						"Wystąpił błąd podczas pobierania informacji o zmianie" + 
						" dla operatora");
				} 

				DataRecord operator = null;
				try {
					operator = PosPremiumOperatorDb.readOperator(this.getMainConnection(), 
							user, true);
				} catch (DatabaseException ex) {
					throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, 
						"Wystąpił błąd podczas pobierania informacji o operatorze");
				}

				LoginResult loginResult = loginHandlerImpl.login(user, 
						PremiumTypeMapper.toTypeCode(operator.getString("RoleKey")), shifts);
				if (loginResult.getOutcome() == LoginOutcome.AbortLogin) {
					throw new CashierLoginException(LoginErrorCode.LOGIN_IMPOSSIBLE, 
							"Logowanie nie powiodło się " + loginResult.getMessage());
				}
				try {
					shiftData = OperatorShiftDb.openShiftForLogin(
							this.getMainConnection(), 
							operator, loginResult, 
							this.getStation(), 
							this.getStationName(), 
							false, 
							openDrawer, 
							true);
				} catch (DatabaseException ex) {
					throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, 
							"Błąd wystąpił przy logowaniu. Nie można pobrać" + 
							" zasobu bazodanowego");
				} 
				// currentDoc and busy are set before the merge below. If the merge fails, the
				// shift stays open and these fields stay set, even though the login throws.
				this.currentDoc = shiftData;
				this.busy = true;
				// The local-to-main merge runs only in local mode with the local database
				// reachable. Otherwise the login ends after the shift opens and the optional
				// deposit document is saved.
				if (isLocal() && this.getLocalDb().isAvailable()) { 
					try {
						boolean msSqlServerDialect = false;
						if (getLocalDb().getDialect()==DbType.MS_SQL_SERVER) {
							msSqlServerDialect = true;
						}
						DocumentMerger.merge(
								this.getLocalDb().getSession(), 
								this.getMainConnection(), 
								getStation(), 
								getStationName(), 
								msSqlServerDialect,
								true);
							
					} catch (Throwable ex) {
						ex.printStackTrace();
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, ex.getMessage());
					} 
				}
				//
				// Wydruk wpłaty
				//
				if (openDrawer) {
					try {
						boolean avoidePrintingDeposit = AppSettings.getInstance().getPrintSettings()
								.isAvoidPrintingDeposit();
						DbLibDocument.saveOpeningDocument(
								customerData, 
								DocumentFormulaType.DOCUMENT_ON_OPEN, 
								invoice, 
								user, 
								header, 
								this.getStationName(), 
								this.getStation(), 
								getDefaultRet(),
								this.getMainConnection(), 
								true, 
								true, 
								avoidePrintingDeposit);
					} catch (DbException ex) {
						throw new CashierLoginException(LoginErrorCode.CASH_IN_ERROR, 
								ex.getDetails(), ex);
					} catch (DbCommitException ex) {
						throw new CashierLoginException(LoginErrorCode.OPEN_TRANZACTION_ERROR, 
								"Błąd wystąpił przy zapisie wpłat" + ex.getLocalizedMessage(), ex);
					} catch (DatabaseException ex) {
						throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, 
								"Błąd wystąpił przy zapisie wpłat. Nie można pobrać" + 
								" zasobu bazodanowego", ex);
					}
				}
			} catch (RecordException ex) {
				ex.printStackTrace();
				throw new CashierLoginException(LoginErrorCode.OTHER_ERROR, ex.getMessage());
			}
		}
		return shiftData;
	}

	@Override
	public RecordCursor readNonCancelReceipts(DatePeriod dateFrom, DatePeriod dateTo, 
			String group, String tag, 
			ProductRef2 lastReceipt, ProductRef2 sessionId)
			throws DatabaseException {
		RecordCursor rs = null;
		try {
			if (isLocal()) {
				rs = ReceiptDao.findDocuments(this
						.getLocalDb().getSession(), 
						DocumentFormulaType.NON_CANCEL_RECEIPT, dateFrom,
						dateTo, group, tag, lastReceipt, sessionId);

			} else {
				DbConnection3 session = this.getMainConnection();
				rs = ReceiptDao.findDocuments(
						session, 
						DocumentFormulaType.NON_CANCEL_RECEIPT, 
						dateFrom,
						dateTo, 
						group, 
						tag, 
						lastReceipt, 
						sessionId);

			}
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
		return rs;
	}

	@Override
	public RecordCursor readExternalReleases(DatePeriod dateFrom, DatePeriod dateTo,
			String transVal, String externalProperty, ProductRef2 contrId)
			throws DatabaseException {
		RecordCursor reslt = null;
		try {
			// A null contractor falls back to currentRet.
			if (contrId == null) {
				contrId = this.currentRet;
			}

			if (isLocal()) {
				reslt = ReceiptDao.findDocuments(this
						.getLocalDb().getSession(), 
						DocumentFormulaType.EXTERNALRELEASE, 
						dateFrom,
						dateTo, 
						transVal, 
						externalProperty, 
						contrId, 
						null);

			} else {
				DbConnection3 session = this.getMainConnection();
				reslt = ReceiptDao.findDocuments(
						session, 
						DocumentFormulaType.EXTERNALRELEASE, 
						dateFrom,
						dateTo, 
						transVal, 
						externalProperty, 
						contrId, 
						null);
			}

		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
		return reslt;
	}

	@Override
	public DataRecord readReceiptForPrint(ProductRef2 strid, boolean copy)
			throws DatabaseException {
		try {
			return ReceiptDao.readForPrint(
					strid, 
					copy, 
					this.getMainConnection(), 
					true);
		} catch (Throwable ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} 
	}

	@Override
	public ProductRef2 findReceiptRet(int posId, int receiptId)
			throws DatabaseException {
		try {
			return ReceiptDao.findReceiptRet(posId, receiptId, 
			this.getMainConnection(), 
			true);
		} catch (Throwable ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} 
	}

	@Override
	public RecordCursor readReceiptsByDescriptionAndTotal(String productId,
			Amount total) throws DatabaseException {
		DbConnection3 session = null;
		if (isLocal()) {
			session = this.getLocalDb().getSession();
		} else {
			session = this.getMainConnection();
		}

		try {
			return ReceiptDao.findByDescriptionAndTotal(session, productId, 
					total, 
					this.getSettings());
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}

	@Override
	public DataRecord readReceiptByPos(int posNum, int receiptNumber)
			throws DatabaseException {
		DbConnection3 session = null;

		if (isLocal()) {
			session = this.getLocalDb().getSession();
		} else {
			session = this.getMainConnection();
		}
		try {
			// The POS lookup and readForPrint always use the main connection, even when the type
			// check uses the local session.
			ProductRef2 posId = PosDbOperator.findPos(this.getSettings(), 
					this.getMainConnection(), 
					Integer.toString(posNum), 
					true).getId("PosId");

			int posGroupId = this.getSettings().getPosNumber(posId);
			ProductRef2 rcpt = this.getSettings().buildId(posGroupId, 
					receiptNumber);

			DocumentFormulaType docType = DbLibDocument.readDocumentType(
					session, rcpt, false);
			// Only non-cancel receipts are returned. Any other type, like every other error here,
			// ends as ConfigLoadException.
			if (!docType.equals(DocumentFormulaType.NON_CANCEL_RECEIPT)) {
				throw new DatabaseException("Dokument odczytany nie jest paragonem");
			}
			
			return ReceiptDao.readForPrint(
					rcpt,
					false, 
					this.getMainConnection(), 
					true);
		} catch (Throwable ex) {
			throw new DatabaseException(ex.getLocalizedMessage(), ex);
		} finally {
			// Releases whichever session was chosen above, local or main.
			session.release();
		}
	}

	@Override
	public boolean isUnlinked() throws DatabaseException {
		try {
			return DbLibDocument.checkUnlinked(this.getMainConnection(), true);
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}

}
