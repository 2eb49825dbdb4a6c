package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.DbType;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.NamedQueryParams;
import unnamed.Paths;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.ValueType;

public class DbLibDocument {

	static IdentifierFactory activeRefMapper = null;
	private static Integer activeId = null;
	private static ProductRef2 activeRef = null;
	private static DocumentHandler documentHandler = null;
	private static String insertReceiptBillSql = "INSERT INTO ReceiptBill(ReceiptId,PosId,Value,Interest,Fee ,Issuer,Reason,Barcode,Type) VALUES(?,?,?,?, ?,?,?,?,?)";
	private static String selectReceiptTypeSql = "SELECT Type , IsActive FROM Receipt WHERE ReceiptId = :dReceiptId AND PosId = :dPosId ";
	static String insertReceiptToReceiptSql = " INSERT INTO ReceiptToReceipt  (ReceiptId,PosId,ReceiptId2,PosId2,Type) VALUES (?,?,?,?,?)";
	static String updateDocNrSql = "UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";

	public static DatePeriod getLastRateLogDate(DbConnection3 cnx, boolean newTran) throws DbException, RecordException {
		String sql;
		RecordCursor rs;
		try {
			// The Sybase variant puts the Date column name in brackets.
			sql = "select Date from RateLog order by Date desc";
			if (cnx.getDbType() == DbType.SYBASE)
				sql = "select [Date] from RateLog order by [Date] desc";
			rs = NamedQueryParams.query(cnx, sql, NamedQueryParams.emptyParams(), null, false);
			// Only the newest RateLog row is used. An empty table gives null.
			if (rs != null && rs.next())
				return DateUtils.fromDate(rs.current().getDate("Date"));
			else
				return null;
		} catch (DbException e) {
			throw e;
		} catch (RecordException e) {
			throw e;
		} finally {
			// As in the other methods here, newTran ends the transaction whether the body
			// succeeded or threw.
			if (newTran)
				cnx.endTransaction();
		}
	}

	public static void saveReceiptRates(DbConnection3 cnx, boolean newTran, int PosId, int ReceiptId, RecordList rCurrencies)
			throws DbException, RecordException {
		try {
			// A list holding only the default currency writes nothing. An empty list also writes
			// nothing, since the loop does not run.
			if (rCurrencies.size() == 1 && ((DataRecord) rCurrencies.get(0)).getRecord("Currency")
					.getBoolean("IsDefaultCurrency")) {
				return;
			}
			for (int idx = 0; idx < rCurrencies.size(); ++idx) {
				DataRecord rCurrency = ((DataRecord) rCurrencies.get(idx))
						.getRecord("Currency");
				if (!rCurrency.getBoolean("IsDefaultCurrency")) {
					int CurrencyId = getActiveRefMapper().toId(
							rCurrency.getRef("CurrencyId"));
					BigDecimal Rate = rCurrency.getDecimal("Rate");
					Date RateLogDate = null;
					String SellTableNumber = null;
					// HasRateLog is optional. Without it the rate is stored with null date and
					// null table number.
					if (rCurrency.hasField("HasRateLog")
							&& rCurrency.getBoolean("HasRateLog")) {
						RateLogDate = rCurrency.getDate("Date");
						SellTableNumber = rCurrency.getString("SellTableNumber");
					}
					DbLibDocument.insertReceiptRateLog(cnx, false, PosId,
							ReceiptId, CurrencyId, 0, Rate, RateLogDate,
							SellTableNumber);
				}
			}
		} catch (RecordException e) {
			throw e;
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}

	/**
	 * Copies non-default currency rates from the receipt linked in ReceiptToReceipt onto the given
	 * receipt.
	 */
	public static void copyReceiptRates(DbConnection3 cnx, boolean newTran,
			boolean skipLinking, int PosId, int ReceiptId) throws DbException, RecordException {
		int srcPosId;
		int srcReceiptId;
		StringBuilder sql;
		DataRecord rs;
		ArrayList pList;
		Date srcCreation;
		RecordCursor rs2;
		RecordCursor rateRs;
		try {
			srcPosId = 0;
			srcReceiptId = 0;
			sql = new StringBuilder("");
			sql.append("select PosId2, ReceiptId2 ");
			sql.append("from ReceiptToReceipt ");
			sql.append("where PosId = :PosId and ReceiptId = :ReceiptId ");
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", PosId));
			pList.add(NamedQueryParams.param("ReceiptId", ReceiptId));
			rs = NamedQueryParams.queryFirst(cnx, sql.toString(), pList, null, false);
			// With no link row the source ids stay 0 and the later queries run with PosId 0 and
			// ReceiptId 0.
			if (rs != null) {
				srcPosId = rs.getInteger("PosId2");
				srcReceiptId = rs.getInteger("ReceiptId2");
			}
			sql = new StringBuilder("");
			sql.append("select Creation ");
			sql.append("from Receipt ");
			sql.append("where PosId = :PosId and ReceiptId = :ReceiptId ");
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", srcPosId));
			pList.add(NamedQueryParams.param("ReceiptId", srcReceiptId));
			rs = NamedQueryParams.queryRecord(cnx, sql.toString(), pList, null, "", false);
			srcCreation = null;
			if (rs != null) {
				// The cutoff date is the source creation time passed through Paths.normalize and
				// then add(1). If the source receipt is not found, the cutoff stays null.
				DatePeriod creation = DateUtils.fromDate(rs.getDate("Creation"));
				creation = Paths.normalize(creation);
				creation.add(1);
				srcCreation = creation.toDate();
			}
			sql = new StringBuilder("");
			sql.append("select RC.CurrencyId as CurrencyId, RC.CurrencyRate as CurrencyRate, C.IsDefault as IsDefault ");
			sql.append("from ReceiptCurrency RC ");
			sql.append("join Currency C on C.CurrencyId = RC.CurrencyId ");
			sql.append("where RC.PosId = :PosId and RC.ReceiptId = :ReceiptId ");
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", srcPosId));
			pList.add(NamedQueryParams.param("ReceiptId", srcReceiptId));
			rs2 = NamedQueryParams.query(cnx, sql.toString(), pList, null, false);
			String SellTableNumber;
			Date RateLogDate;
			int CurrencyId;
			BigDecimal Rate;
			int IsDefault;
			while ((rs2 != null) && rs2.next()) {
				CurrencyId = rs2.current().getInteger("CurrencyId");
				Rate = rs2.current().getDecimal("CurrencyRate");
				IsDefault = rs2.current().getInteger("IsDefault");
				sql = new StringBuilder("");
				if (cnx.getDbType() == DbType.SYBASE) {
					sql.append("select [Date], SellTableNumber ");
					sql.append("from RateLog ");
					sql.append("where CurrencyId = :CurrencyId and [Date] <= :Date ");
					sql.append("order by [Date] desc ");
				} else {
					sql.append("select Date, SellTableNumber ");
					sql.append("from RateLog ");
					sql.append("where CurrencyId = :CurrencyId and Date <= :Date ");
					sql.append("order by Date desc ");
				}
				pList = new ArrayList<>();
				pList.add(NamedQueryParams.param("CurrencyId", CurrencyId));
				pList.add(NamedQueryParams.param("Date", srcCreation));
				rateRs = NamedQueryParams.query(cnx, sql.toString(), pList, null, false);
				RateLogDate = null;
				SellTableNumber = null;
				// Only the newest RateLog entry dated at or before the cutoff is taken. Without
				// one, date and table number are null.
				if (rateRs != null && rateRs.next()) {
					RateLogDate = rateRs.current().getDate("Date");
					SellTableNumber = rateRs.current().getString("SellTableNumber");
				}
				if(IsDefault != 1){
					// For each non-default currency, linkReceiptToReceipt runs the delete from
					// buildRateLogDeleteSql for the target receipt before the insert.
					linkReceiptToReceipt(cnx, false, PosId, ReceiptId);
					insertReceiptRateLog(cnx, false, PosId, ReceiptId, CurrencyId, 0, Rate, RateLogDate, SellTableNumber);
				}
				// With skipLinking only the first currency row is processed, whether or not it was
				// the default.
				if(skipLinking)
					break;
			}
		} catch (RecordException e) {
			throw e;
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}

	/**
	 * Date and SellTableNumber may be null. SellTableNumber goes into the TableNumber column.
	 */
	public static void insertReceiptRateLog(DbConnection3 cnx, boolean newTran, int PosId, int ReceiptId, int CurrencyId,
			int Type, BigDecimal Rate, Date Date, String SellTableNumber)
			throws DbException {
		StringBuilder sql;
		ArrayList pList;
		try {
			sql = new StringBuilder("insert into ReceiptRateLog(PosId, ReceiptId, CurrencyId, Type, Rate, Date, TableNumber) ");
			sql.append("values(:PosId, :ReceiptId, :CurrencyId, :Type, :Rate, :Date, :TableNumber)");
			if (cnx.getDbType() == DbType.SYBASE) {
				sql = new StringBuilder("insert into ReceiptRateLog(PosId, ReceiptId, CurrencyId, Type, Rate, [Date], TableNumber) ");
				sql.append("values(:PosId, :ReceiptId, :CurrencyId, :Type, :Rate, :Date, :TableNumber)");
			}
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", PosId));
			pList.add(NamedQueryParams.param("ReceiptId", ReceiptId));
			pList.add(NamedQueryParams.param("CurrencyId", CurrencyId));
			pList.add(NamedQueryParams.param("Type", Type));
			pList.add(NamedQueryParams.param("Rate", Rate));
			pList.add(NamedQueryParams.param("Date", Date));
			pList.add(NamedQueryParams.param("TableNumber", SellTableNumber));
			NamedQueryParams.execute(cnx, sql.toString(), pList, "", false);
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}

	/**
	 * Same column layout as insertReceiptRateLog, keyed by CCId, CashierId and ShiftId instead of
	 * the receipt.
	 */
	public static void insertCcRateLog(DbConnection3 cnx, boolean newTran, int CCId, int CashierId, int ShiftId, int CurrencyId, int Type, 
			BigDecimal Rate, Date Date, String SellTableNumber)
			throws DbException {
		StringBuilder sql;
		ArrayList pList;
		try {
			sql = new StringBuilder("insert into CCRateLog(CCId, CashierId, ShiftId, CurrencyId, Type, Rate, Date, TableNumber) ");
			sql.append("values(:CCId, :CashierId, :ShiftId, :CurrencyId, :Type, :Rate, :Date, :TableNumber)");
			if (cnx.getDbType() == DbType.SYBASE) {
				sql = new StringBuilder("insert into CCRateLog(CCId, CashierId, ShiftId, CurrencyId, Type, Rate, [Date], TableNumber) ");
				sql.append("values(:CCId, :CashierId, :ShiftId, :CurrencyId, :Type, :Rate, :Date, :TableNumber)");
			}
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("CCId", CCId));
			pList.add(NamedQueryParams.param("CashierId", CashierId));
			pList.add(NamedQueryParams.param("ShiftId", ShiftId));
			pList.add(NamedQueryParams.param("CurrencyId", CurrencyId));
			pList.add(NamedQueryParams.param("Type", Type));
			pList.add(NamedQueryParams.param("Rate", Rate));
			pList.add(NamedQueryParams.param("Date", Date));
			pList.add(NamedQueryParams.param("TableNumber", SellTableNumber));
			NamedQueryParams.execute(cnx, sql.toString(), pList, "", false);
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}
	
	/**
	 * Runs the statement from buildRateLogDeleteSql with PosId and ReceiptId as parameters.
	 * Nothing is inserted into ReceiptToReceipt here.
	 */
	public static void linkReceiptToReceipt(DbConnection3 cnx, boolean newTran, int receiptPosId, int ReceiptId) throws DbException{
		ArrayList pList;
		try {
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", receiptPosId));
			pList.add(NamedQueryParams.param("ReceiptId", ReceiptId));
			NamedQueryParams.execute(cnx, buildRateLogDeleteSql(), pList, "", false);
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}
	
	/**
	 * Returns Type 20 receipts as ReceiptRecordSet rows. It is synchronized because a receipt with
	 * no transaction UUID gets one generated and written here, so two concurrent loads could
	 * otherwise each insert a UUID for the same receipt.
	 */
	public synchronized static RecordCursor loadReceiptList(DbConnection3 session, boolean newTran, DatePeriod dpUpd) throws DbException {
		int IlPozycji;
		int IlPozycjiStorno;
		String extra;
		
		try {
			DataList orders = new DataList(ValueType.STRUCT);
			final ArrayList PList = new ArrayList<>();
			
			StringBuilder SqlText = new StringBuilder("");
			SqlText.append("SELECT r.PosId, r.ReceiptId, r.OperatorId, r.TotalToPay, r.IsActive, r.CustomerCard,\n");
			SqlText.append("(select count(*) from ReceiptItem where r.PosId=PosId and r.ReceiptId=ReceiptId) as IlPozycji,\n");
			SqlText.append("(select count(*) from ReceiptItem where r.PosId=PosId and r.ReceiptId=ReceiptId and IsStorno=1) as IlPozycjiStorno,\n");
			SqlText.append("(select Name from Pos where r.PosId=PosId) as PosName,\n");
			SqlText.append("(select Number from Pos where r.PosId=PosId) as PosNumber\n");
			SqlText.append("FROM Receipt r\n");
			SqlText.append("WHERE r.Type = 20\n");
			// With no dpUpd only active receipts are listed. With dpUpd every receipt changed
			// after it is listed, inactive ones included, so a caller syncing changes also sees
			// deactivations.
			if (dpUpd == null) {
				SqlText.append("AND r.IsActive = 1\n");
			}
			if (dpUpd != null) {
				SqlText.append("AND r.LastUpdate > :LastUpdate\n");
				PList.add(NamedQueryParams.param("LastUpdate", dpUpd));
			}

			RecordCursor rs = NamedQueryParams.query(session, 
				SqlText.toString(), PList, (QueryOptions)null, false);
			
			if (rs != null) {
				while (rs.next()) {
					DataRecord rsLine = rs.current();
					DataMap ro = new DataMap();
					Integer PosId = rsLine.getInteger("PosId");
					Integer ReceiptId = rsLine.getInteger("ReceiptId");
					ro.put("PosId", PosId);
					// The reference key is the pair {PosId, ReceiptId}, in that order.
					ProductRef2 receiptRef = activeRefMapper.fromKey(new int[] {PosId, ReceiptId});
					ro.put("ReceiptId", receiptRef);			
					ro.put("OperatorId", activeRefMapper.fromId(rsLine.getInteger("OperatorId").intValue()));
					ro.put("TotalToPay", rsLine.getDecimal("TotalToPay"));
					ro.put("IsActive", rsLine.getInteger("IsActive"));
					ro.put("CustomerCard", rsLine.getString("CustomerCard"));
					ro.put("PosName", rsLine.getString("PosName"));
					ro.put("PosNumber", rsLine.getInteger("PosNumber"));
					HashMap textDesc = Pos72ReceiptDescription.loadTexts(session, PosId.intValue(), ReceiptId.intValue(), false);

					// Text field 46 holds the transaction UUID. When it is missing or empty, a new
					// random UUID is stored as field 46 and the receipt is saved in Pos72Receipt
					// with the current time.
					String transactionUuid = (String)textDesc.get(Integer.valueOf(46));
					
					if (transactionUuid != null && !transactionUuid.isEmpty()) {
						ro.put("TransactionUUID", transactionUuid);
					}
					else {
						// brak UUID dla zamówienia - dodaj nowy UUID
						java.util.UUID orderUuid = java.util.UUID.randomUUID();
						transactionUuid = orderUuid.toString();
						Pos72ReceiptDescription receiptTextEntity = new Pos72ReceiptDescription();
						receiptTextEntity.setFieldId(Integer.valueOf(46));
						receiptTextEntity.setReceiptId(ReceiptId);
						receiptTextEntity.setPosId(new Integer(PosId.intValue()));
						receiptTextEntity.setText(transactionUuid);
						receiptTextEntity.insert(session, "", false, new String[] { "" });
						// dodaj do rejestru dokumentów pos72
						Pos72Receipt regRecordEntity = new Pos72Receipt();
						regRecordEntity.setReceiptId(ReceiptId);
						regRecordEntity.setPosId(new Integer(PosId.intValue()));
						regRecordEntity.setTimestamp(DateUtils.now());
						regRecordEntity.save("", session, false, new String[0]);
						ro.put("TransactionUUID", transactionUuid);
						// Keeps the local map in step with what was just written.
						textDesc.put(Integer.valueOf(46), transactionUuid);
					}
										
					String gastroTableNumberText = (String)textDesc.get(Integer.valueOf(19));
					if (gastroTableNumberText != null && gastroTableNumberText.length() > 0) {
						// A non-numeric text aborts the whole load, because every Throwable is
						// rethrown as DbException.
						ro.put("GastroTableNumber", new Integer(Integer.parseInt(gastroTableNumberText)));
					}
										
					String description = (String)textDesc.get(Integer.valueOf(10));
					if (description != null) {
						ro.put("Description", description);
					}
					
					extra = (String)textDesc.get(Integer.valueOf(11));
					if (extra != null && !extra.isEmpty()) {
						ro.put("KitchenOrderNumber", extra);
					}
					else {
						// brak numeru zamówienia kuchni - zbuduj z pól 39, 40 i 41
						String numer;
						String typ;
						String nazwa;					
						
						numer = (String)textDesc.get(Integer.valueOf(39));
						typ   = (String)textDesc.get(Integer.valueOf(40));
						nazwa = (String)textDesc.get(Integer.valueOf(41));

						// The fallback is used only when all three parts are non-empty, e.g. "12",
						// "A", "Bar" give "12;A;Bar".
						if (numer != null && typ != null && nazwa != null && !numer.isEmpty() && !typ.isEmpty() && !nazwa.isEmpty()) {
							extra = String.format("%s;%s;%s", numer, typ, nazwa);
							ro.put("KitchenOrderNumber", extra);
						}	
					}
					
					// Receipts without text field 20 are logged and left out of the result.
					extra = (String)textDesc.get(Integer.valueOf(20));
					if (extra != null) {
						// String.split drops trailing empty strings, so "1;2;3;4;" gives 4 parts
						// and the receipt is skipped. "1;2;3;4;7" gives ContainerId 7.
						String[] plk = extra.split("[;]");
						if (plk.length < 5) {
						    // ignoruj dokument/zamówienie
							continue;
						}
						
						ro.put("ContainerId", new Integer(Integer.parseInt(plk[4])));
												
						String kps_type = (String)textDesc.get(Integer.valueOf(35));
						if (kps_type == null || kps_type.length() == 0) {
							// domyślnie traktuj jak PcPos
							kps_type = "PcPos";
						}
							
						ro.put("ApplicationType", kps_type);
						
						// customer tax number
						String customerTaxNumber = (String)textDesc.get(Integer.valueOf(34));
						if (customerTaxNumber != null && customerTaxNumber.length() > 0) {
							ro.put("CustomerNip", customerTaxNumber);
						}
						
						// KOS comment
						String comment = (String)textDesc.get(Integer.valueOf(18));
						if (comment != null && comment.length() > 0) {
							ro.put("KitchenComment", comment);
						}
						
						// Delivery driver
						String driverId = (String)textDesc.get(Integer.valueOf(114));
						if (driverId != null && driverId.length() > 0) {
							// The id is trimmed before parsing. Any other non-numeric text fails
							// the load.
							ro.put("DeliveryDriverId", activeRefMapper.fromId(Integer.parseInt(driverId.trim())));
						}

						// Counts default to 0 when the column is absent or null.
						IlPozycji = 0;
						if(rsLine.hasField("IlPozycji") && rsLine.getValue("IlPozycji") != null)
							IlPozycji = rsLine.getInteger("IlPozycji");					
						IlPozycjiStorno = 0;
						if(rsLine.hasField("IlPozycjiStorno") && rsLine.getValue("IlPozycjiStorno") != null)
							IlPozycjiStorno = rsLine.getInteger("IlPozycjiStorno");					
						ro.put("ItemsCounter", new Integer(IlPozycji));					
						ro.put("StornoItemsCounter", new Integer(IlPozycjiStorno));
						
						String orderStatus = (String)textDesc.get(Integer.valueOf(32));
						if (orderStatus == null || orderStatus.isEmpty()) {
							// brak statusu - zbuduj z pól 42, 43 i 44
							String opis1 = (String)textDesc.get(Integer.valueOf(42));
							String opis2 = (String)textDesc.get(Integer.valueOf(43));
							String opis3 = (String)textDesc.get(Integer.valueOf(44));
							
							// The middle part may be empty but the first and last may not.
							// "READY", "", "Done" give "READY;;Done", which splits into three
							// parts with an empty login.
							if (opis1 != null && opis2 != null && opis3 != null && !opis1.isEmpty() && !opis3.isEmpty()) {
								orderStatus = String.format("%s;%s;%s", opis1, opis2, opis3);
							}
						}
												
						if (orderStatus != null && orderStatus.length() > 0) {
							// format: status;OperatorLogin;DoneMessage, brak wartości zapisany jako NULL
							String[] orderStatusDetails = orderStatus.split("[;]");
							// Anything other than exactly three parts is ignored. Because trailing
							// empties are dropped, "READY;jan;" yields two parts and no status is
							// set. A literal "NULL" marks an absent login or message.
							if (orderStatusDetails.length == 3) {

								ro.put("KOS_OrderStatus", orderStatusDetails[0]);
								
								// Operator
								if (orderStatusDetails[1].equals("NULL") == false) {
									ro.put("KOS_OperatorLogin", orderStatusDetails[1]);
								}
								
								// Done Message
								if (orderStatusDetails[2].equals("NULL") == false) {
									ro.put("KOS_DoneMessage", orderStatusDetails[2]);
								}
							}
						}
					}
					else {
						System.out.println("Brak RecEditorInfo: PosId=" + PosId + ", ReceiptId=" + ReceiptId);
						continue;
					}
						
					orders.add(ro);
				}
				// The cursor is closed only when the loop finishes without an exception.
				rs.close();
			}			
			return new ReceiptRecordSet(orders);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (newTran)
				session.endTransaction();
		}
	}
	
	/**
	 * For "a;b;c" this returns "ab", the first two parts joined with no separator. It returns null
	 * when there are fewer than three parts.
	 */
	static public String parseReceiptKeyPrefix(String key) {
		String r = null;
		String[] rkey = key.split(";");
		if (rkey != null && rkey.length >= 3) {
			r = rkey[0]+rkey[1];
		}
		return r;
	}
	
	/**
	 * The third part is epoch milliseconds. A non-numeric value throws NumberFormatException.
	 */
	static public DatePeriod parseReceiptDate(String key) {
		DatePeriod r = null;
		String[] rkey = key.split(";");
		if (rkey != null && rkey.length >= 3) {
			long timeMiliSec = Long.parseLong(rkey[2]);
			r = DateUtils.fromMillis(timeMiliSec);
		}
		return r;
	}

	/**
	 * Returns the first active Type 10 receipt line for the product on or after dateFrom.
	 * notDelivered selects Quantity > 0, otherwise Quantity < 0, so zero quantities never match.
	 */
	public static DataRecord findProductSales(DbConnection3 cnx, int ProductId, DatePeriod dateFrom, boolean notDelivered, boolean newTran) {
		final ArrayList PList;
		StringBuilder SqlText;
		DataRecord rs = null;
		
		SqlText = new StringBuilder("");
		SqlText.append("select Receipt.DocNr, ReceiptItem.Quantity ");
		SqlText.append("  from ReceiptItem join receipt on (Receipt.ReceiptId=ReceiptItem.ReceiptId) ");
		SqlText.append("  where Receipt.type=10 and Receipt.OperationDate >= :dOperationDate and Receipt.IsActive=1 and productId=:dProductId and ReceiptItem.Quantity");
		SqlText.append( notDelivered ? ">" : "<");
		SqlText.append("0");
		PList = new ArrayList<>();
		PList.add(NamedQueryParams.param("dProductId", ProductId));
		PList.add(NamedQueryParams.param("dOperationDate", dateFrom));
		try {
			rs = NamedQueryParams.queryFirst(cnx, SqlText.toString(), PList, (QueryOptions)null, false);
		}catch (DbException dbe) {
			dbe.printStackTrace();
		}finally{
			if (newTran) {
				cnx.endTransaction();
			}
		}	
		return rs;
	}
	
	
	public static DatePeriod getReceiptLastUpdate(ProductRef2 ReceiptRef, DbConnection3 cnx, boolean newTran) throws DbException, RecordException {
		DatePeriod result;
		String sql;
		ArrayList pList;
		DataRecord rs;
		try {
			result = null;
			// key[0] is PosId and key[1] is ReceiptId.
			int[] key = getActiveRefMapper().toKey(ReceiptRef);
			sql = "select LastUpdate from Receipt where PosId = :PosId and ReceiptId = :ReceiptId";
			pList = new ArrayList<>();
			pList.add(NamedQueryParams.param("PosId", key[0]));
			pList.add(NamedQueryParams.param("ReceiptId", key[1]));
			rs = NamedQueryParams.queryFirst(cnx, sql, pList, null, false);
			// Null when the receipt does not exist.
			if (rs != null && rs.hasField("LastUpdate"))
				result = DateUtils.fromDate(rs.getDate("LastUpdate"));
			return result;
		} catch (DbException e) {
			throw e;
		} catch (RecordException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}
	
	public static void setReceiptFlag(ProductRef2 ReceiptRef, DbConnection3 cnx, boolean newTran) throws DbException {
		try {
			// Setting the flag deletes description 94 of the receipt.
			DbLibDocument.deleteReceiptDescription(cnx, ReceiptRef, 94, DbLibDocument.getActiveRefMapper(), false);
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}

	public static boolean isReceiptFlagSet(ProductRef2 receipt, DbConnection3 cnx, boolean newTran) throws DbException {
		try {
			// Only the exact text "1" in description 94 counts as set. An absent or different text
			// is false.
			return "1".equals(DbLibDocument.readReceiptDescriptionText(cnx, receipt, 94, DbLibDocument.getActiveRefMapper(), false));
		} catch (DbException e) {
			throw e;
		} finally {
			if (newTran)
				cnx.endTransaction();
		}
	}
	
}
