/*
 * Keeps per-store, per-product rows of a Stock table holding Quantity, Blocked, Reserved and
 * Price. Most public methods first read the current row with findStock or findStockQuantity,
 * compute the new amounts in memory, and then write them with updateStock or insertStock, or with
 * the quantity-only SQL in setQuantityInStock and changeQuantityInStock. Each of those writes also
 * calls ProductDbLib.touchLastUpdate on the same connection. Receipt and document methods load
 * items through getReceiptItems and send each item to removeLockedQuantity, lockQuantity or
 * updateQuantity, flipping the sign by document type, return flag or sale flag. The
 * inTransaksja/inTransaction flags make single writes begin and commit their own transaction,
 * updateQuantities and updateDocumentState wrap a whole batch, and closeConnection releases the
 * shared connection in a finally block.
 */
package pl.com.galnolix.pos72db;

import static unnamed.NamedQueryParams.execute;
import static unnamed.NamedQueryParams.param;
import static unnamed.NamedQueryParams.query;
import static unnamed.NamedQueryParams.querySingle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import unnamed.AmountFactory;
import unnamed.Amount;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DbCommitException;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.ProductRef2;
import unnamed.ProductType;
import unnamed.ProductViewFactory;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.ValueType;

public class StockDbLib {
	/**
	 * Shared by every caller of the class; while it is null, log() drops all messages.
	 */
	private static Logger logger=null;

	public static void setLogger(Logger logger) {
		StockDbLib.logger = logger;
	}

	/**
	 * Messages go out at FINEST only, so they appear only when the configured logger lets that
	 * level through.
	 */
	private static void log(String message) {
		if (logger!=null) {
			logger.log(Level.FINEST, message);
		}

	}

	/**
	 * Used by setQuantityInStock and changeQuantityInStock, which change only Quantity, so the
	 * line shows just the old (Q0) and new (Q1) quantity.
	 */
	protected static void logStockState(String transactionSource, ProductRef2 storeId, ProductRef2 productId, Amount quantity0, Amount quantity) {

		String productCode = "";


		log("[" + transactionSource + "] S=" + storeId.toString()
			+ ", P=" + productId.toString()
			+ ", Q0=" + quantity0.toString()
			+ ", Q1=" + quantity.toString());

	}
	
	/**
	 * A null stockOld means a new row is about to be inserted, so Q0 and B0 print as "null". A
	 * RecordException while reading fields becomes the logged message instead of being thrown, so
	 * logging cannot abort a stock write.
	 */
	private static void logQuantityChange(String source, DataRecord stockOld, DataRecord stockNew) {
		String message = "";
		try {

			if (stockOld==null) {
				message =  "[" + source + "] S=" + stockNew.getRef("StoreId").toString()
				+ ", P=" + stockNew.getRef("ProductId").toString()
				+ ", Q0=null"
				+ ", B0=null"
				+ ", Q1=" + stockNew.getValue("Quantity").toString()
				+ ", B1=" + stockNew.getValue("Blocked").toString();
				
			}
			else {
				
				message =  "[" + source + "] S=" + stockNew.getRef("StoreId").toString()
					+ ", P=" + stockNew.getRef("ProductId").toString()
					+ ", Q0=" + stockOld.getValue("Quantity").toString()
					+ ", B0=" + stockOld.getValue("Blocked").toString()
					+ ", Q1=" + stockNew.getValue("Quantity").toString()
					+ ", B1=" + stockNew.getValue("Blocked").toString();

			}
		}
		catch (RecordException e) {
			message = source+", Error: " + e.getMessage();
		}
		log(message);
	}



	/**
	 * Builds the named parameters shared by insertStockSql and updateStockSql. The product and
	 * store refs are turned into ids by idConverter.toId, and the four amounts are taken from the
	 * record.
	 */
	private static ArrayList<QueryParam2> buildStockParams(DataRecord stock, IdentifierFactory idConverter) {
		ArrayList<QueryParam2> params = new ArrayList<>();
		params.add(param("ProductId", idConverter.toId(stock.getRef("ProductId"))));
		params.add(param("StoreId", idConverter.toId(stock.getRef("StoreId"))));
		params.add(param("Quantity",stock.getValue("Quantity")));
		params.add(param("Blocked",stock.getValue("Blocked")));

		// Records built by createStockRecord carry the key "Resereved", while others may carry
		// "Reserved". Either one is bound under the parameter name "Resereved", which is the
		// placeholder the insert and update SQL use.
		if (stock.hasField("Resereved"))
			params.add(param("Resereved",stock.getValue("Resereved")));
		else
			params.add(param("Resereved",stock.getValue("Reserved")));

		params.add(param("Price",stock.getValue("Price")));
		return params;
	}
	
	/**
	 * The keys match what buildStockParams reads. The amounts are stored as BigDecimal, and the
	 * reserved amount goes under "Resereved".
	 */
	public static DataRecord createStockRecord(ProductRef2 storeId, ProductRef2 productId, Amount quantity, Amount blocked, Amount reserved, Amount price) {
		DataMap record = new DataMap();
		record.put("StoreId",storeId);
		record.put("ProductId",productId);
		record.put("Quantity",quantity.toBigDecimal());
		record.put("Blocked", blocked.toBigDecimal());
		record.put("Resereved", reserved.toBigDecimal());
		record.put("Price", price.toBigDecimal());
		return record;
	}

	private static String selectStockSql() {
		// Both findStock and findStockQuantity use this query and treat an empty result as "no row
		// for this product in this store".
		return "SELECT ProductId,Quantity,Blocked,Reserved,Price FROM Stock WHERE ProductId=:ProductId AND StoreId=:StoreId";
	}
	
	private static String selectReceiptItemsSql() {
		return "SELECT ProductId, Quantity, isStorno, isReturn, ProductType FROM ReceiptItem"
			+ " WHERE PosId=:PosId"
			+ " AND ReceiptId=:ReceiptId";
	}

	/**
	 * The inner join drops any receipt item whose ProductId has no matching Product row.
	 */
	private static String selectReceiptItemsWithPriceSql() {
		return "SELECT ReceiptItem.ProductId, ReceiptItem.Quantity, ReceiptItem.isStorno, ReceiptItem.isReturn, ReceiptItem.ProductType, Product.PricePurchaseNetto " +
			" FROM ReceiptItem " +
			" JOIN Product ON ReceiptItem.ProductId=Product.ProductId" +
			" WHERE PosId=:PosId" +
			" AND ReceiptId=:ReceiptId";
	}
	
	private static String insertStockSql() {
		// LastUpdate comes from the database clock through getDate(), and the :Resereved parameter
		// fills the Reserved column.
		return "INSERT INTO Stock(StoreId,ProductId,Quantity,Reserved,Blocked,Price,LastUpdate) "
			+ "VALUES (:StoreId,:ProductId,:Quantity,:Resereved,:Blocked,:Price,getDate())";

	}

	private static String countChangedStockSql() {
		// The single positional parameter is bound from a DatePeriod, and the column Ile is mapped
		// to the key "Count" by countStockSinceLastUpdate.
		return "Select Count(*) as Ile From Stock Where LastUpdate>=?";
	}
	/**
	 * Changes only Quantity and leaves LastUpdate as it was, unlike updateStockSql.
	 */
	private static String updateStockQuantitySql() {
		return "UPDATE Stock SET Quantity= :Quantity "
			+ "WHERE ProductId = :ProductId "
			+ "AND StoreId = :StoreId";
	}

	/**
	 * Writes all four amounts and stamps LastUpdate, so rows changed here match the LastUpdate
	 * filter in the changed-stock queries.
	 */
	private static String updateStockSql() {
		return "UPDATE Stock SET "
		+ "  Quantity=:Quantity "
		+ ",  Reserved=:Resereved"
		+ ", Price=:Price "
		+ ", Blocked=:Blocked"
		+ "  , LastUpdate = getDate()"
		+ "WHERE StoreId=:StoreId AND ProductId=:ProductId";
	}

	/**
	 * Creates a row with the given Quantity and zero Blocked, Reserved and Price, and without
	 * setting LastUpdate.
	 */
	private static String insertStockZeroSql() {
		return "INSERT INTO Stock(productId,StoreId,Quantity,blocked,Reserved,Price)"
			+" VALUES (:ProductId,:StoreId,:Quantity,0,0,0)";
	}

	/**
	 * Returns every column. getStockSinceLastUpdate maps the rows with
	 * StockLevelMapper(idConverter, true).
	 */
	private static String selectChangedStockSql() {
		return "SELECT * FROM Stock "
			+ "WHERE LastUpdate>=?";
	}

	/**
	 * Moves quantity from Quantity to Blocked. For example, Quantity 10, Blocked 2 and quantity 3
	 * give Quantity 7 and Blocked 5. It returns false without writing when the new Quantity would
	 * be negative and allowNegativeQuantity is false, or when no row exists and negatives are
	 * disallowed. It returns true after a write.
	 */
	public static boolean lockQuantity(ProductRef2 productId, ProductRef2 storeId, Amount quantity, boolean allowNegativeQuantity, DbConnection3 con, IdentifierFactory idConverter, String transactionSource, boolean inTransaction, boolean closeConnection) throws  DbException {
		try {
			DataRecord stockOld = findStock(productId, storeId, con, idConverter, false);
			if (stockOld!=null) {
				// Subtracting is done as add(negate), so a negative quantity argument raises
				// Quantity and lowers Blocked.
				Amount nq = AmountFactory.of(stockOld.getValue("Quantity")).add(quantity.negate());
				DataRecord stockNew = createStockRecord(storeId, productId, nq,
					AmountFactory.of(stockOld.getValue("Blocked")).add(quantity),
					AmountFactory.of(stockOld.getValue("Reserved")),
					AmountFactory.of(stockOld.getValue("Price")));
				// The check happens after the new record is built but before anything is written.
				// For example, Quantity 2 and quantity 3 give -1, which returns false when
				// negatives are not allowed.
				if (nq.compareTo(AmountFactory.ZERO)==-1) {
					if (!allowNegativeQuantity) return false;
				}
				logQuantityChange("quantityLock", stockOld, stockNew);
				// closeConnection is passed as false, so only this method's finally block can
				// release the connection.
				updateStock(stockNew, con, idConverter, transactionSource, inTransaction, false);
			} else {
				if (!allowNegativeQuantity) return false;
				// A missing row is treated as a stock of zero: Quantity becomes -quantity and
				// Blocked becomes quantity.
				DataRecord stockNew =  createStockRecord(storeId, productId,
					quantity.negate(),
					quantity,
					AmountFactory.ZERO,
					AmountFactory.ZERO);
				logQuantityChange("quantityLock", stockOld, stockNew);
				insertStock(stockNew, con, idConverter, transactionSource, inTransaction, false);
			}
			return true;
		}
		catch (RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch (DbException ex) {
			// The stack trace is printed and the exception is wrapped in a new DbException
			// carrying the same message.
			ex.printStackTrace();
			throw new DbException(ex.getMessage(), ex);
		}

		finally {
			// Runs on every exit, including return false and exceptions.
			if (closeConnection)
				con.release();
		}
	}

	/**
	 * When setStockQuantity is true, quantity replaces the stored Quantity; otherwise it is added
	 * as a delta. For example, stored 5 and quantity -2 give 3. Blocked, Reserved and Price are
	 * copied unchanged, and no negativity check is made.
	 */
	public static void updateQuantity(ProductRef2 productId, ProductRef2 storeId, Amount quantity, DbConnection3 con, IdentifierFactory idConverter, String transactionSource,boolean setStockQuantity, boolean inTransaksja, boolean closeConnection) throws DbException {
		try {
			DataRecord stockOld = findStock(productId, storeId, con, idConverter, false);
			if (stockOld!=null) {

				Amount q=quantity;
				if (!setStockQuantity) {
					q=AmountFactory.of(stockOld.getValue("Quantity")).add(quantity);
				}

				DataRecord sl =  createStockRecord(storeId, productId,
					q,
					AmountFactory.of(stockOld.getValue("Blocked")),
					AmountFactory.of(stockOld.getValue("Reserved")),
					AmountFactory.of(stockOld.getValue("Price")));
				logQuantityChange("quantityUpdate", stockOld, sl);

				updateStock(sl, con, idConverter, transactionSource, inTransaksja, false);
			} else {

				// With no row, quantity becomes the stored Quantity whatever setStockQuantity
				// says, because a delta from zero and an absolute value are the same.
				DataRecord sl = createStockRecord(storeId, productId, quantity,
					AmountFactory.ZERO,
					AmountFactory.ZERO,
					AmountFactory.ZERO);

				logQuantityChange("quantityUpdate", stockOld, sl);
				insertStock(sl, con, idConverter, transactionSource, inTransaksja, false);
			}
		}

		catch (RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch (DbException ex) {
			throw new DbException(ex.getMessage(), ex);
		}
		finally {
			if (closeConnection)
				con.release();
		}
	}

	
	/**
	 * Unlocks every listed entry inside one transaction that this method begins itself. A
	 * DbException rolls back the whole batch and is rethrown as a ConnectionException. The
	 * connection is always released at the end, so the caller cannot go on using it.
	 */
	public static void updateQuantities(List<VatRateKey> stocksToUnlock, ProductRef2 storeId, DbConnection3 con, IdentifierFactory idConverter, String transactionSource) throws ConnectionException {

		beginTransaction(con);

		try {
			for (VatRateKey l : stocksToUnlock) {
				// Each VatRateKey supplies the product ref through getVatRateId and the amount
				// through getDecimalHelper. inTransaksja is false so the writes join the
				// surrounding transaction instead of committing one by one.
				unlockQuantity(l.getVatRateId(), storeId, l.getDecimalHelper(), con, idConverter, transactionSource, false, false);
			}
			commitTransaction(con);
		}
		catch (DbException ex) {
			rollbackTransaction(con);
			throw new ConnectionException(ex.getMessage(), ex);
		}
		finally {
			con.release();
		}
	}
	

	/**
	 * The reverse of lockQuantity: it moves quantity from Blocked back to Quantity. For example,
	 * Quantity 7, Blocked 5 and quantity 3 give 10 and 2.
	 */
	private static void unlockQuantity(ProductRef2 productId, ProductRef2 storeId, Amount quantity, DbConnection3 con, IdentifierFactory idConverter, String transactionSource, boolean inTransaksja, boolean closeConnection) throws DbException {
		try {

			DataRecord stockOld = findStock(productId, storeId, con, idConverter, false);
			if (stockOld!=null) {

				Amount nba = AmountFactory.of(stockOld.getValue("Quantity")).add(quantity);
				Amount bq = AmountFactory.of(stockOld.getValue("Blocked")).add(quantity.negate());
				DataRecord stockNew = createStockRecord(storeId, productId, nba,
					bq,
					AmountFactory.of(stockOld.getValue("Reserved")),
					AmountFactory.of(stockOld.getValue("Price")));

				// If Blocked would go below zero, the change is only logged and the row is left as
				// it was. For example, Blocked 1 and quantity 3 would give -2, so nothing is
				// written.
				if (bq.compareTo(AmountFactory.ZERO)==-1) {
					log("[quantityUnlock] Blocked=0, ProductId="+productId.toString());
				}
				else {
					logQuantityChange("quantityUnlock", stockOld, stockNew);
					updateStock(stockNew, con, idConverter, transactionSource, inTransaksja, false);

				}
			}
			else {
				// A missing row is only logged; no row is created and no exception is thrown.
				log("[quantityUnlock] Brak rekordu w Stock, StoreId="+storeId.toString()+", ProductId="+productId.toString());
			}
		}

		catch (RecordException e) {
			throw new DbException(e.getMessage(),  e);
		}
		catch (DbException ex) {
			throw new DbException(ex.getMessage(),  ex);
		}
		finally {
			if (closeConnection)
				con.release();
		}
	}

	/**
	 * Subtracts quantity from Quantity when adjustQuantity is true and from Blocked when
	 * adjustBlocked is true. With both flags false, the row is written back with its amounts
	 * unchanged.
	 */
	public static void removeLockedQuantity(ProductRef2 productId, ProductRef2 storeId, Amount quantity, boolean allowNegativeQuantity, DbConnection3 con, IdentifierFactory idConverter, String transactionSource, boolean inTransaksja, boolean closeConnection, boolean adjustBlocked, boolean adjustQuantity) throws  DbException {

		try {

			DataRecord stockOld = findStock(productId, storeId, con, idConverter, false);
			if (stockOld!=null) {

				Amount nba = AmountFactory.of(stockOld.getValue("Quantity"));
				if (adjustQuantity)
					nba = AmountFactory.of(stockOld.getValue("Quantity")).add(quantity.negate());

				Amount   nbl = AmountFactory.of(stockOld.getValue("Blocked"));
				if (adjustBlocked)
					nbl = AmountFactory.of(stockOld.getValue("Blocked")).add(quantity.negate());

				DataRecord stockNew = createStockRecord(storeId, productId, nba,
					nbl,
					AmountFactory.of(stockOld.getValue("Reserved")),
					AmountFactory.of(stockOld.getValue("Price")));

				// Only the new Blocked value is checked. For example, Blocked 2, quantity 5 and
				// adjustBlocked true give -3, which throws unless negatives are allowed. Quantity
				// may still go negative here without any check.
				if (nbl.compareTo(AmountFactory.ZERO)==-1) {
					if (!allowNegativeQuantity) {
						throw new DbException("Nie można zmienić stanu produktu gdyż stan nie może być ujemny.");
					}
				}

				logQuantityChange("quantityRemoveLocked", stockOld, stockNew);
				updateStock(stockNew, con, idConverter, transactionSource, inTransaksja, false);
			}
			else {
				// With no row, a row with Quantity 0 and Blocked -quantity is inserted, whatever
				// the two adjust flags and allowNegativeQuantity say.
				DataRecord stockNew =  createStockRecord(storeId, productId,
					AmountFactory.ZERO,
					quantity.negate(),
					AmountFactory.ZERO,
					AmountFactory.ZERO);

				logQuantityChange("quantityRemoveLocked", stockOld, stockNew);
				insertStock(stockNew, con, idConverter, transactionSource, inTransaksja, false);
			}
		}

		catch (RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch (DbException ex) {
			throw new DbException(ex.getMessage(),  ex);
		}
		finally {
			if (closeConnection)
				con.release();
		}
	}

	/**
	 * Returns zero when no row exists, so a missing row cannot be told apart from a stored zero.
	 * The lock flag is forwarded to findStock.
	 */
	public static Amount getQuantity(ProductRef2 productId, ProductRef2 storeId, DbConnection3 con, IdentifierFactory idConverter, boolean lock) throws DbException {
		try {
			DataRecord dr = findStock(productId, storeId, con, idConverter, lock);
			if (dr==null) return AmountFactory.ZERO;
			return AmountFactory.of(dr.getValue("Quantity"));
		}	catch (RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch (DbException ex) {
			throw new DbException(ex.getMessage(),  ex);
		}

	}


	/**
	 * Returns null when no row matches, and every caller in this class tests for that.
	 * blockiRekord is passed as the last argument of querySingle.
	 */
	public static DataRecord findStock(ProductRef2 productId, ProductRef2 storeId, DbConnection3 con, IdentifierFactory idConverter, boolean blockiRekord) {
		ArrayList<QueryParam2> params = new ArrayList<>();
		params.add(param("ProductId",idConverter.toId(productId)));
		params.add(param("StoreId",idConverter.toId(storeId)));
		return querySingle(con, selectStockSql(), params, new StockLevelMapper(idConverter, false), blockiRekord);
	}


	/**
	 * When inTransaksja is true, the insert and touchLastUpdate are wrapped in their own
	 * transaction, which is rolled back on a DbException or RecordException before rethrowing. A
	 * ConnectionException from beginTransaction is wrapped as a DbException without a rollback.
	 */
	private static void insertStock(DataRecord stock, DbConnection3 con, IdentifierFactory idConverter, String source, boolean inTransaksja, boolean closeConnection) throws DbException, RecordException {
		try {
			if (inTransaksja) beginTransaction(con);

			ArrayList<QueryParam2> params = buildStockParams(stock, idConverter);
			execute(con, insertStockSql(), params, "", false);
			// Uses the same connection, so this call is part of whatever transaction is open on
			// it.
			ProductDbLib.touchLastUpdate(idConverter,stock.getRef("ProductId"),con, false);


			if (inTransaksja) commitTransaction(con);

		} catch (DbException e) {
			e.printStackTrace();
			if (inTransaksja) rollbackTransaction(con);
			throw e;
		} 
		catch (RecordException e) {
			e.printStackTrace();
			if (inTransaksja) rollbackTransaction(con);
			throw e;
		}
		catch (ConnectionException e) {
			e.printStackTrace();
			throw new DbException(e.getLocalizedMessage(),  e);
		} 
		finally {
			if (closeConnection)
				con.release();
		}
	}

	/**
	 * Follows the same transaction and error pattern as insertStock. The UPDATE matches on StoreId
	 * and ProductId, so when no row exists it changes nothing, which is why callers check
	 * findStock first.
	 */
	private static void updateStock(DataRecord stock, DbConnection3 con, IdentifierFactory idConverter, String source, boolean inTransaksja, boolean closeConnection) throws DbException, RecordException {
		try {

			if (inTransaksja) beginTransaction(con);

			ArrayList<QueryParam2> params = buildStockParams(stock, idConverter);

			execute(con, updateStockSql(), params, "", false);
			ProductDbLib.touchLastUpdate(idConverter,stock.getRef("ProductId"),con, false);

			if (inTransaksja) commitTransaction(con);
		} catch (RecordException e) {
			e.printStackTrace();
			if (inTransaksja) rollbackTransaction(con);
			throw e;
		} catch (DbException e) {
			e.printStackTrace();
			if (inTransaksja) rollbackTransaction(con);
			throw e;
		}
		catch (ConnectionException e) {
			e.printStackTrace();
			throw new DbException(e.getLocalizedMessage(),  e);
		} 
		finally {
			if (closeConnection)
				con.release();
		}

	}

	/**
	 * idConverter.getIntArrayValue splits the receipt ref into PosId (index 0) and ReceiptId
	 * (index 1). The rows are copied into a DataList so the cursor can be closed before returning,
	 * and a receipt with no items gives an empty list.
	 */
	public static RecordList getReceiptItems(ProductRef2 receiptId, DbConnection3 con, IdentifierFactory idConverter, boolean lock) throws DbException, RecordException {
		ArrayList<QueryParam2> params = new ArrayList<>();

		int[] objId = idConverter.getIntArrayValue(receiptId);
		params.add(param("PosId",objId[0]));
		params.add(param("ReceiptId", objId[1]));

		RecordCursor rs = query(con, selectReceiptItemsSql(), params, new ReceiptItemMapper(idConverter), lock);

		DataList list = new DataList(ValueType.STRUCT);
		while (rs.next()) {
			list.add(rs.getRecord());
		}
		rs.close();
		return list;

	}

	/**
	 * Same steps as getReceiptItems, but uses the join query and SaleItemMapper, so each record
	 * also carries the product's purchase price.
	 */
	public static RecordList getReceiptItemsWithPrice(ProductRef2 receiptId, DbConnection3 con, IdentifierFactory idConverter, boolean lock) throws DbException, RecordException {
		ArrayList<QueryParam2> params = new ArrayList<>();

		int[] objId = idConverter.getIntArrayValue(receiptId);
		params.add(param("PosId",objId[0]));
		params.add(param("ReceiptId", objId[1]));

		RecordCursor rs = query(con, selectReceiptItemsWithPriceSql(), params, new SaleItemMapper(idConverter), lock);

		DataList list = new DataList(ValueType.STRUCT);
		while (rs.next()) {
			list.add(rs.getRecord());
		}
		rs.close();
		return list;

	}

	/**
	 * Skips storno items and items of type PREPAID or SERVICE. For every other item, it decides
	 * the sign and which columns removeLockedQuantity changes.
	 */
	public static void updateReceiptQuantities(ProductRef2 receiptId, ProductRef2 storeId, boolean allowNegativeQuantity, DbConnection3 con, IdentifierFactory idConverter, String transactionSource, boolean inTransaksja, boolean adjustBlocked, boolean closeConnection) throws DbException {

		try {
			// pobieram typ dokumentu
			DocumentFormulaType docType = DbLibDocument.readDocTypeEnum(con, receiptId, false);

			RecordList receiptItems = StockDbLib.getReceiptItems(receiptId, con, idConverter, false);

			for (int i=0; i<receiptItems.size(); i++) {

				DataRecord receiptItem	= (DataRecord) receiptItems.get(i);

				boolean isStorno = receiptItem.getBoolean("isStorno");
				if (!isStorno) {
					int productType = receiptItem.getInteger("ProductType");
					// prepaid and service items do not affect stock
					if (productType != ProductViewFactory.getCode(ProductType.PREPAID)
					    && productType != ProductViewFactory.getCode(ProductType.SERVICE)) {
						Amount itemQuantity = AmountFactory.of(receiptItem.getValue("quantity"));
						boolean adjustItemBlocked = adjustBlocked;
						boolean adjustItemQuantity = false;
						// For FORMULA and FORMULA_CORRECTION documents, the quantity is negated
						// and Quantity is adjusted too. For example, item 4 becomes -4, so
						// subtracting it raises both Quantity and Blocked (Blocked only when
						// adjustBlocked is true).
						if (docType==DocumentFormulaType.FORMULA 
						    || docType==DocumentFormulaType.FORMULA_CORRECTION) {
							itemQuantity = itemQuantity.negate();
							adjustItemQuantity = true;
						}

						// A return flips the sign again. A return of 4 on an ordinary document
						// becomes -4 and raises Blocked; on a FORMULA document it goes back to +4.
						if (receiptItem.getBoolean("isReturn")) {
							itemQuantity = itemQuantity.negate();
							// A returned PACKAGE item leaves Blocked alone and changes only
							// Quantity.
							if (receiptItem.getInteger("ProductType").intValue() == ProductViewFactory.getCode(ProductType.PACKAGE)) {
								adjustItemBlocked = false;
								adjustItemQuantity = true;
							}
						}

						// When neither column would change, the item is skipped and no stock row
						// is read or written.
						if (adjustItemBlocked || adjustItemQuantity) {
							StockDbLib.removeLockedQuantity(receiptItem.getRef("ProductId"), storeId, itemQuantity, allowNegativeQuantity, con, idConverter, transactionSource, inTransaksja, false, adjustItemBlocked, adjustItemQuantity);
						}
					}
				}	

			}
		}

		catch (RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch (DbException ex) {
			throw new DbException(ex.getMessage(), ex );
		}

		finally {
			if (closeConnection) 
				con.release();
		}

	}

	/**
	 * Handles every item with no storno or product-type filter. When both steps succeed, Blocked
	 * ends where it started and Quantity drops by the item quantity. For example, Q 10, B 5 and
	 * item 3 give B 2 after the first step, then Q 7, B 5 after lockQuantity. FORMULA types negate
	 * the quantity, so Quantity rises instead.
	 */
	public static void updateDocumentQuantities(ProductRef2 docId, ProductRef2 storeId, boolean allowNegativeQuantity, DbConnection3 con, IdentifierFactory idConverter, String transactionSource, boolean inTransaksja, boolean closeConnection) throws DbException {

		try {
			// pobieram typ dokumentu
			DocumentFormulaType docType = DbLibDocument.readDocTypeEnum(con, docId, false);

			RecordList receiptItems = StockDbLib.getReceiptItems(docId, con, idConverter, false);

			for (int i=0; i<receiptItems.size(); i++) {

				DataRecord receiptItem	= (DataRecord) receiptItems.get(i);

				ProductRef2 productId = receiptItem.getRef("ProductId");
				Amount itemQuantity = AmountFactory.of(receiptItem.getValue("quantity"));
				
				// The same negation as in updateReceiptQuantities, but there is no return-flag
				// handling here.
				if (docType==DocumentFormulaType.FORMULA 
				    || docType==DocumentFormulaType.FORMULA_CORRECTION) 
					itemQuantity = itemQuantity.negate();


				StockDbLib.removeLockedQuantity(productId, storeId, itemQuantity, allowNegativeQuantity, con, idConverter, transactionSource, inTransaksja, false, true, false);
				StockDbLib.lockQuantity(productId, storeId, itemQuantity, allowNegativeQuantity, con, idConverter, transactionSource, inTransaksja, false);

			}
		}

		catch (RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch (DbException ex) {
			throw new DbException(ex.getMessage(), ex );
		}

		finally {
			if (closeConnection) 
				con.release();
		}

	}

	/**
	 * Applies the receipt quantities and then activates the document, both on one connection. The
	 * connection is never released here.
	 */
	public static void updateDocumentState(ProductRef2 docId, String dbTransactionName, ProductRef2 storeId, boolean allowNegativeQuantity, DbConnection3 con, IdentifierFactory idConverter, String transactionSource, boolean adjustBlocked, boolean inTransaction) throws DbException, ConnectionException {
		try {
			boolean startedTransaction = false;

			//begin transaction if requested
			if (inTransaction && !con.isInTransaction()) {
				beginTransaction(con);
				startedTransaction = true;
			}

			// inTransaksja is false and closeConnection is false, so the per-row writes neither
			// commit on their own nor release the connection.
			updateReceiptQuantities(docId, storeId, allowNegativeQuantity, con, idConverter, transactionSource, false, adjustBlocked, false);      
			DbLibDocument.activateDocument(docId, dbTransactionName, con);

			//commit transaction
			if (startedTransaction) {        
				commitTransaction(con);
			}
		}
		catch (DbException e) {
			// rollbackTransaction is called for any DbException, including when the transaction
			// was opened by the caller rather than here.
			rollbackTransaction(con);
			throw new DbException(e.getMessage(), e);
		}
	}

	/**
	 * Adds each non-storno item's quantity to Quantity as a delta, with no product-type filter.
	 * For a sale, item 2 adds 2; otherwise it subtracts 2. dbName is passed on as the transaction
	 * source.
	 */
	public static void returnReceiptQuantities(ProductRef2 receiptId, ProductRef2 storeId, 
	DbConnection3 con, IdentifierFactory idConverter, String dbName, boolean isSaleTransaction, 
	boolean inTransaksja, boolean closeConnection) throws DbException {

		try {

			RecordList receiptItems = StockDbLib.getReceiptItems(receiptId, con, idConverter, false);

			for (int i=0; i<receiptItems.size(); i++) {

				DataRecord receiptItem	= (DataRecord) receiptItems.get(i);
				ProductRef2 itemProductId = receiptItem.getRef("ProductId");
				Amount itemQuantity = AmountFactory.of(receiptItem.getValue("quantity"));

				if (receiptItem.getBoolean("isStorno"))
					continue;

				if (!isSaleTransaction) {
					itemQuantity = itemQuantity.negate();
				}


				StockDbLib.updateQuantity(itemProductId, storeId, itemQuantity, con, idConverter, dbName, false, inTransaksja, false);
			}
		}


		catch (RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch (DbException ex) {
			throw new DbException(ex.getMessage(),  ex);
		}
		finally {
			if (closeConnection) 
				con.release();
		}


	}

	/**
	 * The connection description goes into the error messages. The original exception is not
	 * attached to the DbException that is thrown.
	 */
	public static int countStockSinceLastUpdate(DbConnection3 con, DatePeriod datePeriod, boolean closeConnection) throws DbException {
		String dbName = con.getDescription();

		try {
			DataRecord m = DbConnectionFactory.querySingle(con, 
				countChangedStockSql(), DbConnectionFactory.dateParams(datePeriod), 
				DbConnectionFactory.columnMapping("Count", "Ile"), 
				"", 
				false);
			// "Count" is the key that columnMapping assigns to the SQL column Ile.
			return m.getInteger("Count");
		}
		catch (RecordException e) {
			throw new DbException("[TDbLibStock:stockCountSinceLastUpdate]"+dbName+"Wystąpił błąd przy odczycie ilości zmian stanów towarów");
		}

		catch (DbException ex) {
			throw new DbException("[TDbLibStock:stockCountSinceLastUpdate]"+dbName+"Wystąpił błąd przy odczycie ilości pzmian stanów towarów");
		} 
		finally {
			if (closeConnection)
				con.release();
		}

	}

	/**
	 * Returns an open cursor that the caller reads through. Passing closeConnection as true
	 * releases the connection in the finally block, before the caller reads the returned cursor.
	 */
	public static RecordCursor getStockSinceLastUpdate(DbConnection3 con, DatePeriod datePeriod, IdentifierFactory idConverter, boolean closeConnection) throws DbException {
		try {
			ArrayList<QueryParam2> params = new ArrayList<>();

			params.add(DbConnectionFactory.dateParam(1, datePeriod));

			return DbConnectionFactory.query(con, selectChangedStockSql(), params, new StockLevelMapper(idConverter, true), false);
		}
		catch (DbException ex) {
			throw new DbException(ex.getMessage(), ex);
		}

		finally {
			if (closeConnection)
				con.release();
		}
	}

	/**
	 * Writes the full record, updating when a row exists and inserting otherwise. The record must
	 * carry ProductId and StoreId refs plus the amounts that buildStockParams reads. The inner
	 * write gets inTransaksja false, so it commits only with whatever transaction the caller holds
	 * on con.
	 */
	public static void writeQuantityToStock(DataRecord stock, DbConnection3 con, IdentifierFactory idConverter, String transactionSource, boolean inTransaksja, boolean closeConnection) throws DbException {
		try {
			DataRecord existing = findStock(stock.getRef("ProductId"),stock.getRef("StoreId"), con, idConverter, false);
			logQuantityChange("writeQuantityToStock", existing, stock);
			if (existing!=null) {
				updateStock(stock, con, idConverter, transactionSource, false, false);
			}
			else {
				insertStock(stock, con, idConverter, transactionSource, false, false);
			}

		}
		catch (RecordException e) {
			throw new DbException(e.getMessage(), e);
		}
		catch (DbException ex) {
			throw new DbException(ex.getMessage(),  ex);
		}
		finally {
			if (closeConnection)
				con.release();
		}
	}

	//-----------------------------------------------------------------------------------------------------------------!

	public static void processDocument(DataRecord document, ProductRef2 magazynId, DbConnection3 con, IdentifierFactory idConverter, boolean inTransaksja, boolean closeConnection) throws DbException, RecordException {

		// Document type 1005 sets Quantity to the summed corrected delivery quantities. All other
		// types apply a per-item difference, which is negated for types 1009, 1007, 1010, 1021 and
		// 1015.
		try {
			int typDok = document.getInteger("DocumentType");
			RecordList pozycjeDokumentu = document.getList("DocItems");
			boolean createResult = true;

			if (typDok == 1005)  {
				aggregateDeliveryQuantities(pozycjeDokumentu, magazynId, con, idConverter, inTransaksja, false);
			}
			else {
				if (typDok==1009 ||
				    typDok==1007
				    || typDok==1010
				    || typDok==1021
				    || typDok==1015) 
				        createResult = false;

				applyDeliveryCorrections(pozycjeDokumentu, typDok, magazynId, con, idConverter, createResult, inTransaksja, false);
			}
		}
		finally {
			if (closeConnection)
				con.release();
		}
	}

	/**
	 * Only items with IsActive equal to 1 count. Their CorrectedDeliveryQuantity is summed per
	 * product id, and the sum is set as the absolute Quantity. For example, two lines for one
	 * product with 3 and 4 set Quantity to 7, whatever was stored before.
	 */
	private static void aggregateDeliveryQuantities(RecordList pozycjeDokumentu, ProductRef2 sid, DbConnection3 con, IdentifierFactory idConverter, boolean inTransaksja, boolean closeConnection) throws DbException, RecordException {
		try {
			HashMap<Integer, Amount> sl = new HashMap<>();
			for (int n=0; n<pozycjeDokumentu.size(); n++) {
				DataRecord pozycjaDokumentu = (DataRecord)pozycjeDokumentu.get(n);
				if (pozycjaDokumentu.getInteger("IsActive").intValue()!=1) continue;

				Integer id = idConverter.toId(pozycjaDokumentu.getRef("ProductId"));
				Amount quantity = AmountFactory.ZERO;
				if (sl.containsKey(id)) {
					quantity = sl.get(id);
				}
				sl.put(id, quantity.add(AmountFactory.of(pozycjaDokumentu.getValue("CorrectedDeliveryQuantity"))));
			}

			// HashMap iteration order is unspecified, so the products are written in no fixed
			// order.
			for (Integer pid : sl.keySet()) {
				 Amount quantity = sl.get(pid);
				if (quantity!=null) {
					setQuantityInStock(idConverter.createIntIdentifier(pid.intValue()),sid,quantity, con, idConverter, inTransaksja, false);
				}
			}
		}
		finally {
			if (closeConnection)
				con.release();
		}
	}

	/**
	 * For each active item, change is CorrectedDeliveryQuantity minus OriginalDeliveryQuantity;
	 * for example, 12 and 10 give +2. That change is added to Quantity through
	 * changeQuantityInStock. Several lines for the same product are applied one after another.
	 */
	private static void applyDeliveryCorrections(RecordList pozycjeDokumentu, int typ, ProductRef2 sid, DbConnection3 con, IdentifierFactory idConverter, boolean warunek, boolean inTransaksja, boolean closeConnection) throws DbException, RecordException {
		try {
			for (int n=0; n<pozycjeDokumentu.size(); n++) {
				DataRecord pozycjaDokumentu = (DataRecord)pozycjeDokumentu.get(n);
				
				int isActive = pozycjaDokumentu.getInteger("IsActive").intValue();
				if (isActive!=1) 
					continue;

				ProductRef2 productId = pozycjaDokumentu.getRef("ProductId");
				Amount cdq = AmountFactory.of(pozycjaDokumentu.getValue("CorrectedDeliveryQuantity")); 

				Amount odq = AmountFactory.of(pozycjaDokumentu.getValue("OriginalDeliveryQuantity"));

				Amount change = null;
				if (typ==1016) {

					change = cdq.subtract(odq);

				}
				else {
					change = cdq.add(odq.negate());
					// For types other than 1016, warunek false turns +2 into -2. Type 1016 is
					// never negated.
					if (!warunek) change=change.negate();
				}

				changeQuantityInStock(productId, sid, change, con, idConverter, inTransaksja, false);

			}
		}
		finally {
			if (closeConnection)
				con.release();
		}
	}

	/**
	 * Sets Quantity to an absolute value. A missing row is inserted with insertStockZeroSql, so
	 * Blocked, Reserved and Price are zero; an existing row has only Quantity changed. The
	 * transaction and error handling match insertStock.
	 */
	private static void setQuantityInStock(ProductRef2 pid, ProductRef2 sid, Amount quantity, DbConnection3 con, IdentifierFactory idConverter, boolean inTransaksja, boolean closeConnection) throws DbException, RecordException {

		try {

			if (inTransaksja) beginTransaction(con);

			Amount quantityStock = findStockQuantity(pid, sid, con, idConverter, false);
			ArrayList<QueryParam2> params = new ArrayList<>();
			params.add(param("ProductId", idConverter.toId(pid)));
			params.add(param("StoreId", idConverter.toId(sid)));

			if (quantityStock==null) { // insert
			  // The log shows zero as the old quantity because no row existed.
			  logStockState("setQuantityProductInStock", sid, pid, AmountFactory.ZERO, quantity);

				params.add(param("Quantity", quantity));
				execute(con, insertStockZeroSql(), params, "", false);
				ProductDbLib.touchLastUpdate(idConverter,pid,con, false);


			} else {    // update
				logStockState("setQuantityProductInStock", sid, pid, quantityStock, quantity);

				params.add(param("Quantity", quantity));
				execute(con, updateStockQuantitySql(), params, "", false);
				ProductDbLib.touchLastUpdate(idConverter, pid, con, false);

			}

			if (inTransaksja) commitTransaction(con);

		} catch (RecordException e) {
			e.printStackTrace();
			if (inTransaksja) rollbackTransaction(con);
			throw e;
		} catch (DbException e) {
			e.printStackTrace();
			if (inTransaksja) rollbackTransaction(con);
			throw e;
		}
		catch (ConnectionException e) {
			e.printStackTrace();
			throw new DbException(e.getLocalizedMessage(),  e);
		} 
		finally {
			if (closeConnection)
				con.release();            
		}
	}

	/**
	 * Returns null when no row exists, so callers can tell a missing row from a stored zero,
	 * unlike getQuantity.
	 */
	static Amount findStockQuantity(ProductRef2 id, ProductRef2 sid, 
		DbConnection3 con, IdentifierFactory idConverter, boolean lock) {

		ArrayList<QueryParam2> params = new ArrayList<>();
		params.add(param("ProductId",idConverter.toId(id)));
		params.add(param("StoreId",idConverter.toId(sid)));

		DataRecord record = querySingle(con, selectStockSql(), params, new QuantityMapper(), lock);
		if (record!=null)
			return AmountFactory.of(record.getValue("Quantity"));
		
		return null;
	}

	/**
	 * Adds quantity to the stored Quantity as a delta; for example, stored 8 and -3 give 5. A
	 * missing row is inserted with quantity itself, which is a delta from zero.
	 */
	private static void changeQuantityInStock(ProductRef2 pid, ProductRef2 sid, Amount quantity, 
	DbConnection3 con, IdentifierFactory idConverter, boolean inTransaksja, boolean closeConnection) throws DbException, RecordException {

		try {

			if (inTransaksja) beginTransaction(con);

			Amount quantityStock = findStockQuantity(pid, sid, con, idConverter, false);
			ArrayList<QueryParam2> params = new ArrayList<>();
			params.add(param("ProductId",idConverter.toId(pid)));
			params.add(param("StoreId",idConverter.toId(sid)));

			if (quantityStock==null) { // insert
				logStockState("changeProductQuantityInStock", sid, pid, AmountFactory.ZERO, quantity);

				params.add(param("Quantity", quantity));
				execute(con, insertStockZeroSql(), params, "", false);
				ProductDbLib.touchLastUpdate(idConverter,pid,con, false);
			} else {    // update
				Amount nq = quantityStock.add(quantity);
				logStockState("changeProductQuantityInStock", sid, pid, quantityStock, nq);
				
				params.add(param("Quantity", nq));
				execute(con, updateStockQuantitySql(), params, "", false);
				ProductDbLib.touchLastUpdate(idConverter,pid,con, false);

			}

			if (inTransaksja) commitTransaction(con);

		} catch (RecordException e) {
			e.printStackTrace();
			if (inTransaksja) rollbackTransaction(con);
			throw e;

		} catch (DbException e) {
			e.printStackTrace();
			if (inTransaksja) rollbackTransaction(con);
			throw e;
		}
		catch (ConnectionException e) {
			e.printStackTrace();
			throw new DbException(e.getLocalizedMessage(),  e);
		} 

		finally {
			if (closeConnection)
				con.release();           
		}
	}

	/**
	 * Turns ConnectionException2 into ConnectionException, which the insert and update helpers
	 * then wrap as DbException.
	 */
	private static void beginTransaction(DbConnection3 con) throws ConnectionException {
		try {
			con.beginTransaction();
		}
		catch (ConnectionException2 e) {
			throw new ConnectionException(e.getMessage(), e);
		}
	}

	/**
	 * An SQLException or ConnectionException2 from commit is printed and rethrown as a
	 * DbCommitException.
	 */
	private static void commitTransaction(DbConnection3 conn) {
		try {
			conn.commit();
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new DbCommitException(e.getMessage(), e);
		}
		catch (ConnectionException2 e) {	
			e.printStackTrace();
			throw new DbCommitException(e.getMessage(), e);
		}
	}

	/**
	 * Rollback failures are printed and swallowed, so the exception that led to the rollback is
	 * the one that reaches the caller.
	 */
	private static void rollbackTransaction(DbConnection3 conn) {
		try {
			conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		catch (ConnectionException2 e) {
			e.printStackTrace();
		}		
	}
}
