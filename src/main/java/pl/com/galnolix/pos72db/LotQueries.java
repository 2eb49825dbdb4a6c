/*
 * Static database helpers for stock lots. They read and change three tables: LotStore (lots, each
 * with Quantity, Remaining, Reserved and Status), LotClear (events that tie a lot to a receipt
 * item with a signed quantity) and LotStoreParam (per-lot description values). Most methods take
 * an IdentifierFactory that turns ProductRef2 references into integer keys; composite receipt
 * references unpack as pos id, receipt id and then item id. Many methods close the connection in a
 * finally block when closeConnAtEnd is set, so a caller making several calls on one connection
 * passes false until the last call. Methods that return a RecordCursor hand it back without
 * closing it, and the tail of the class forwards alternate names to the methods above.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DatePeriod;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.FormatSettings;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.TextFormatter;
import unnamed.ValueType;

public class LotQueries {
	/**
	 * Process-wide store reference shared by every caller through setCurrentStoreId and
	 * getCurrentStoreId. It starts as null, and no other code in this class reads it.
	 */
	private static ProductRef2 currentStoreId = null;

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	// Funkcje do raportow wydan towaru z LotClear

	// Wykonanie zapytania o wszystkie parametry zdarzen zwiazanych z danym
	// itemem:
	public static RecordList findClearsByReceiptItem(ProductRef2 receiptItemRef, IdentifierFactory ids,
			DbConnection3 connection, boolean addAdditionalParams, boolean closeConnAtEnd) throws DbException {
		// Returns every LotClear row of one receipt item, joined to its lot's number, production
		// data, expiry, purchase price and ExternalId (renamed LotExternalId). The left join keeps
		// a clear whose lot row no longer exists, with those lot columns null. Each row passes
		// through LotClearRowMapper before it is collected.
		RecordCursor rc = null;
		try {
			String addSqlParams = "";
			// With addAdditionalParams, four correlated subqueries add the LotStoreParam values of
			// param types 101 to 104 as Description1 to Description4. The leading comma attaches
			// them to the column list, and a missing param gives null in its column.
			if (addAdditionalParams)
				addSqlParams = ","
						+ "(select ParamValue from LotStoreParam lsp where ls.lotid = lsp.lotid and lsp.paramtype = 101) as Description1, "
						+ "(select ParamValue from LotStoreParam lsp where ls.lotid = lsp.lotid and lsp.paramtype = 102) as Description2, "
						+ "(select ParamValue from LotStoreParam lsp where ls.lotid = lsp.lotid and lsp.paramtype = 103) as Description3, "
						+ "(select ParamValue from LotStoreParam lsp where ls.lotid = lsp.lotid and lsp.paramtype = 104) as Description4  ";

			String sql = "select lc.*, ls.LotNr, ls.ProductionNr, ls.ProductionDate, ls.ExpireDate,ls.PurchasePrice,ls.ExternalId as LotExternalId "
					+ addSqlParams + " from LotClear lc left join LotStore ls on (lc.LotId = ls.LotId)" + " "
					+ " where lc.ReceiptItemId = :ReceiptItemId";

			ArrayList params = new ArrayList<>();
			// The reference is reduced to one integer by ids.toId and matched against
			// ReceiptItemId alone, so the clears are not narrowed by pos or receipt.
			params.add(NamedQueryParams.param("ReceiptItemId", ids.toId(receiptItemRef)));
			rc = NamedQueryParams.query(connection, sql, params, new LotClearRowMapper(ids), false);

			// The whole cursor is drained into a STRUCT list, so an item with no clears returns an
			// empty list rather than null.
			DataList list = new DataList(ValueType.STRUCT);
			while (rc.hasNext())
				list.add(rc.nextRecord());

			return list;
		} finally {
			if (closeConnAtEnd)
				if (connection != null)
					connection.close();
			// rc is still null here when the query itself threw, hence the check.
			if (rc != null)
				rc.close();
		}
	}

	public static DataRecord findControlProfile(int lotProfileId, IdentifierFactory ids, DbConnection3 connection,
			boolean closeConnAtEnd) {
		try {
			// Reads the LotControlProfile row for the given profile id as a raw record, because no
			// row mapper is passed.
			String sql = " Select * from LotControlProfile where lotProfileId =:dlotProfileId";
			ArrayList params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param("dlotProfileId", lotProfileId));
			return NamedQueryParams.querySingle(connection, sql, params, null, false);
		} finally {
			if (closeConnAtEnd)
				connection.close();
		}

	}

	public static DataRecord findLotsByProduct(ProductRef2 receiptItemRef, IdentifierFactory ids, DbConnection3 connection,
			Amount lotPricePositive, boolean addAdditionalParams, boolean closeConnAtEnd) throws DbException {

		DataRecord lotStoreRecord = null;

		// Same optional Description1 to Description4 columns as in findClearsByReceiptItem, added
		// only when addAdditionalParams is set.
		String addSqlParams = "";
		if (addAdditionalParams)
			addSqlParams = ","
					+ "(select ParamValue from LotStoreParam lsp where ls.lotid = lsp.lotid and lsp.paramtype = 101) as Description1, "
					+ "(select ParamValue from LotStoreParam lsp where ls.lotid = lsp.lotid and lsp.paramtype = 102) as Description2, "
					+ "(select ParamValue from LotStoreParam lsp where ls.lotid = lsp.lotid and lsp.paramtype = 103) as Description3, "
					+ "(select ParamValue from LotStoreParam lsp where ls.lotid = lsp.lotid and lsp.paramtype = 104) as Description4  ";

		// Only lots with unreserved quantity above zero and non-zero Status are considered.
		// Ordering by Date puts the oldest such lot first.
		String sql = "select LS.*, (LS.Remaining-LS.Reserved) as RemainingQuantity " + addSqlParams
				+ " from LotStore LS " + " where ProductId=:ProductId and " + "(Remaining-Reserved)>0 "
				+ " and LS.Status<>0 ";

		// A non-null lotPricePositive keeps only lots bought at exactly that price. The SQL
		// fragment here and the parameter below are added under the same test, so the placeholder
		// and its value stay in step.
		if (lotPricePositive != null)
			sql += " AND  PurchasePrice = :PurchasePrice ";

		sql += " order by Date";

		try {

			// idParams builds the parameter list with ProductId already bound from the reference.
			ArrayList params = NamedQueryParams.idParams("ProductId", receiptItemRef, ids);

			if (lotPricePositive != null)
				params.add(NamedQueryParams.param("PurchasePrice", lotPricePositive));

			// LotStoreReceiptMapper shapes each row. Every matching lot is collected, not just the
			// first, so the Lots list can hold several lots in date order.
			RecordCursor rc = NamedQueryParams.query(connection, sql, params, new LotStoreReceiptMapper(ids), false);

			// pobierz wszystkie rekordy
			DataList lots = new DataList(ValueType.STRUCT);
			while (rc.hasNext()) {
				lots.add(rc.nextRecord());
			}
			rc.close();

			// The lots found, or none, in the "Lots" list of the returned map.
			DataMap ret = new DataMap();
			ret.put("Lots", lots);
			lotStoreRecord = ret;
		} //
		finally {
			// zamknij polaczenie jesli zostalo otwarte
			if (closeConnAtEnd)
				connection.close();
		}

		return lotStoreRecord;
	}

	public static HashMap<String, RecordList> sumRemainingByProduct(ProductRef2[] receiptItems, IdentifierFactory ids,
			DbConnection3 connection, boolean closeConnAtEnd) throws DbException {
		// One grouped query over all lots. It sums the free quantity (Remaining minus Reserved)
		// per product, lot number and production number, and skips Status 0 lots and products
		// whose ProductType is 2 or 3. The query binds no parameters and spans every product.
		StringBuffer sb = new StringBuffer();
		sb.append(
				"SELECT LS.ProductID, LS.LotNr, LS.ProductionNr, sum((LS.Remaining-LS.Reserved)) as RemainingQuantity ");
		sb.append("from LotStore LS ");
		sb.append("left join Product on (Product.ProductId = LS.ProductId)");
		// The test is nonzero, not positive, so a lot whose reservations exceed its Remaining is
		// also included. For example, Remaining 5 with Reserved 7 contributes -2 to its group.
		sb.append("where (Remaining-Reserved)<>0 ");
		sb.append(" and LS.Status<>0");
		sb.append(" and ProductType not in (2,3) ");
		sb.append(" group by LotNr, ProductionNr, LS.ProductID");

		RecordCursor rc = null;
		try {

			// ProductRemainingMapper turns each row into a record that may carry a list of lots.
			// The loop keys the result by the product id string of the first entry in that list.
			rc = NamedQueryParams.query(connection, sb.toString(), NamedQueryParams.newParams(),
					new ProductRemainingMapper(ids), false);

			HashMap<String, RecordList> result = new HashMap<String, RecordList>();
			while (rc.hasNext()) {
				DataRecord row = rc.nextRecord();
				if (row.hasField("lots")) {
					RecordList list = row.getList("Lots");

					String productId = ((DataRecord) list.get(0)).getRef("ProductId").asString();

					if (list.size() > 0) {
						// When one product comes back in several rows, the stored list and the new
						// one are copied into a fresh list in arrival order. For example, two
						// entries followed by one give a three-entry list.
						if (result.containsKey(productId)) {
							DataList mergedList = new DataList(ValueType.STRUCT);
							for (int i = 0; i < result.get(productId).size(); i++)
								mergedList.add(result.get(productId).get(i));
							for (int i = 0; i < list.size(); i++)
								mergedList.add(list.get(i));
							result.put(productId, mergedList);
						} else
							result.put(productId, list);

					}
				}
			}
			rc.close();

			// Products with no qualifying lots are absent from the map; they are not mapped to
			// empty lists.
			return result;
		} finally {
			if (closeConnAtEnd)
				connection.close();
		}

	}

	public static DataRecord findLotClear(DbConnection3 conn, ProductRef2 lotRef, ProductRef2 receiptItemRef,
			Amount amount, DatePeriod date, IdentifierFactory ids, boolean closeConnAtEnd) throws Exception {
		try {
			// The receipt item reference unpacks to three ints: pos id, receipt id and item id. An
			// array shorter than three throws ArrayIndexOutOfBoundsException, which the
			// DbException catch below does not wrap.
			int[] dbKeys = ids.getIntArrayValue(receiptItemRef);
			int posId = dbKeys[0];
			int receiptId = dbKeys[1];
			int receiptItemId = dbKeys[2];
			int lotId = ids.toId(lotRef);

			// The clear is matched by its full key of pos, receipt, item and lot.
			String sql = "select * from LotClear where PosId = :dPosId and ReceiptId = "
					+ ":dReceiptId and ReceiptItemId = :dReceiptItemId and LotId=:dLotId";

			ArrayList params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param("dPosId", posId));
			params.add(NamedQueryParams.param("dReceiptId", receiptId));
			params.add(NamedQueryParams.param("dReceiptItemId", receiptItemId));
			params.add(NamedQueryParams.param("dLotId", lotId));

			return NamedQueryParams.querySingle(conn, sql, params, null, false);
		} catch (DbException e) {
			// A DbException is rethrown as a plain Exception with the same message, keeping the
			// original as its cause.
			throw new Exception(e.getMessage(), e);
		} finally {
			if (closeConnAtEnd)
				conn.close();
		}
	}

	// Wykonanie zapytania o wszystkie parametry zdarzen zwiazanych z danym
	// itemem:
	public static RecordList findClearsWithPrice(DbConnection3 conn, int posId, int receiptId, int receiptItemId,
			boolean closeConnAtEnd) throws Exception {
		try {
			// This is an inner join, so clears whose lot is missing from LotStore are left out,
			// unlike the left join in findClearsByReceiptItem. Each row carries the lot's
			// PurchasePrice ahead of the LotClear columns.
			String sql = " select LotStore.PurchasePrice, LotClear.* from LotClear "
					+ "join LotStore on(LotClear.LotId=LotStore.LotId) " + " where LotClear.PosId = :dPosId "
					+ "and LotClear.ReceiptId = :dReceiptId and LotClear.ReceiptItemId = :dReceiptItemId";

			ArrayList params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param("dPosId", posId));
			params.add(NamedQueryParams.param("dReceiptId", receiptId));
			params.add(NamedQueryParams.param("dReceiptItemId", receiptItemId));
			// A null mapper returns the records with their raw column names.
			RecordCursor rc = NamedQueryParams.query(conn, sql, params, null, false);

			DataList list = new DataList(ValueType.STRUCT);
			while (rc.hasNext())
				list.add(rc.nextRecord());
			rc.close();

			return list;
		} catch (DbException e) {
			throw new Exception(e.getMessage(), e);
		} finally {
			if (closeConnAtEnd)
				conn.close();
		}
	}

	public static boolean saveLotRecord(DbConnection3 conn, ProductRef2 storeAssortmentRef, Integer receiptItemId,
			String commment, IdentifierFactory ids, boolean closeConnAtEnd) {
		// Returns true only when the lot id resolves to a value above zero and posting completes.
		// A non-positive id returns false without writing anything.
		boolean result = false;

		try {
			int lotId = ids.toId(storeAssortmentRef);

			if (lotId > 0) {
				LotPosting poster = new LotPosting();

				// The posting ties the lot to the receipt item, with the comment text as its
				// DocNr.
				poster.setLotId(Integer.valueOf(lotId));

				poster.setReceiptItemId(receiptItemId);

				poster.setDocNr(commment);

				poster.post(false, conn, closeConnAtEnd);

				result = true;
			}
		} catch (RecordException e) {
			e.printStackTrace();
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			// zamknij polaczenie jesli zostalo otwarte
			if (closeConnAtEnd)
				conn.close();
		}

		return result;
	}

	// Naprawa partii po nieaktywnych paragonach: cofniecie zdarzen LotClear i
	// usuniecie LotStore
	public static void repairInvalidLots(ProductRef2 storeId, IdentifierFactory ids, Logger log, DbConnection3 conn, boolean closeConnAtEnd) {
		// Works in two passes for one pos. First it undoes every clear event that belongs to a
		// qualifying receipt; then it deletes every lot created by such a receipt, together with
		// all of that lot's clears. Nothing is thrown: errors are logged at SEVERE and the method
		// returns.
		RecordCursor rc = null;
		try {
			try {
				// Returns quietly when either table is missing, so the method can run against a
				// database without lot tables.
				if (!NamedQueryParams.tableExists("LotClear", conn, false))
					return;
				if (!NamedQueryParams.tableExists("LotStore", conn, false))
					return;

				// A receipt qualifies when Type is 1 and IsActive is 0, or when Type is 2. The pos
				// id comes from storeId through ids.toId.
				String sql = "select * from LotClear lc where exists (select 1 from Receipt r where r.PosId=lc.PosId and r.ReceiptId=lc.ReceiptId "
						+ "and ((r.Type=1 and r.IsActive=0) or (r.Type=2))) and lc.PosId = :dPosId";

				ArrayList<LotClear> clears = new ArrayList<LotClear>();

				ArrayList params = NamedQueryParams.newParams();
				params.add(NamedQueryParams.param("dPosId", ids.toId(storeId)));
				rc = NamedQueryParams.query(conn, sql, params, null, false);

				// All clears are loaded into LotClear objects, and the cursor is closed, before
				// any row is changed.
				while (rc.hasNext()) {
					DataRecord rec = (DataRecord) rc.nextRecord();
					clears.add(new LotClear(rec));
				}
				rc.close();
				// rc is set to null after each close so that the finally block does not close it a
				// second time.
				rc = null;

				log.log(java.util.logging.Level.INFO,
						"Naprawa partii towaru po nieaktywnych paragonach: Znaleziono rekordow LotClear: " + clears.size());

				// A failure in this loop is not caught per clear. It ends the whole repair, skips
				// the lot pass and is logged by the outer catch.
				for (int i = 0; i < clears.size(); i++) {
					LotClear clear = clears.get(i);

					// The stored quantity is negated and added to Remaining. An issue recorded as
					// -3 (addLotClear stores issues negated) puts 3 back. The clear row is deleted
					// only after that.
					LotStore.adjustRemaining(conn, clear.getLotId(), clear.getQuantity().negate(), false);
					LotClear.deleteClear(conn, clear.getLotId(), clear.getPosId(),
							clear.getReceiptId(), clear.getReceiptItemId(), clear.getDate(), false);

					log.log(Level.INFO,
							"Naprawa partii towaru: Naprawiono partie: LotId=" + clear.getLotId() + ", PosId="
									+ clear.getPosId() + ", ReceiptId=" + clear.getReceiptId() + ", ReceiptItemId="
									+ clear.getReceiptItemId() + ", Quantity=" + clear.getQuantity().format("0.0000"));

				}

				// Second pass: the same receipt filter, now applied to lots whose PosId and
				// ReceiptId point at such a receipt. The alias lc names LotStore here.
				sql = "select * from LotStore lc where exists (select 1 from Receipt r where r.PosId=lc.PosId and r.ReceiptId=lc.ReceiptId "
						+ "and ((r.Type=1 and r.IsActive=0) or (r.Type=2))) and lc.PosId = :dPosId";

				ArrayList<LotStore> lots = new ArrayList<LotStore>();

				params = NamedQueryParams.newParams();
				params.add(NamedQueryParams.param("dPosId", ids.toId(storeId)));

				rc = NamedQueryParams.query(conn, sql, params, null, false);
				while (rc.hasNext()) {
					DataRecord rec = (DataRecord) rc.nextRecord();
					lots.add(new LotStore(rec));
				}
				rc.close();
				rc = null;

				log.log(Level.INFO,
						"Naprawa partii towaru po nieaktywnych paragonach: Znaleziono rekordow LotStore: " + lots.size());
				for (int i = 0; i < lots.size(); i++) {
					// Each lot has its own try block, so one failing delete is logged and the loop
					// moves on to the next lot.
					try {

						LotStore lot = lots.get(i);
						// The lot's clears are removed before the lot row itself. Its Remaining is
						// not adjusted, because the whole lot goes.
						LotClear.deleteClearsForLot(conn, lot.getId(), false);
						LotStore.delete(conn, lot.getId(), false);

						log.log(Level.INFO, "Naprawa partii towaru: Usunieto LotStore: LotId=" + lot.getId());
					} catch (Throwable e) {
						if (log != null)
							log.log(Level.SEVERE, "[repairInvalidLots - usuwanie LotStore] " + e.getMessage(), e);

					}
				}
			} catch (Throwable e) {
				if (log != null)
					log.log(Level.SEVERE, "[repairInvalidLots] " + e.getMessage(), e);
			}
		} finally {
			if (rc != null)
				rc.close();
			if (closeConnAtEnd)
				conn.close();
		}

	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	// Funkcje do aktualizacji akumulatorów partii i wstawiania partii

	public static DataRecord getOrCreateLot(DbConnection3 conn, int storeId, String prefix, Amount vatRate,
			Amount purchasePrice, DatePeriod date, String lotName, Amount quantity, String description,
			ProductRef2 receiptItemRef, boolean allowUpdate, boolean searchByItem, boolean generateLotName, IdentifierFactory ids, ProductRef2 productRef,
			Integer posId, Integer nameLength, DatePeriod productionDate) throws Exception {
		// Returns a map with LotId and LotNr. With searchByItem, the first lot already tied to
		// this receipt item is reused; otherwise, or when no such lot exists, a new lot is saved.
		// Any failure, checked or not, is rethrown as a plain Exception wrapping it. The
		// connection is never closed here.
		DataMap lotRecord = new DataMap();
		String resultLotNr = null;
		Integer resultLotId = null;
		try {
			int[] dbKeys = ids.getIntArrayValue(receiptItemRef);
			int posIdInt = dbKeys[0];
			int receiptId = dbKeys[1];
			int receiptItemId = dbKeys[2];
			int productId = storeId; // every caller passes the product here and the store as productRef
			// Zwraca istniejący lot lub tworzy nowy
			ProductRef2 reciRef = ids.createIntIdentifier(receiptItemId);
			ArrayList<LotStore> lots = new ArrayList<LotStore>();
			// dbKeys2 holds only the pos and receipt ids. It forms the receipt reference that
			// findByReceiptItem pairs with the item id reference.
			int[] dbKeys2 = new int[2];
			dbKeys2[0] = posIdInt;
			dbKeys2[1] = receiptId;
			if (searchByItem) {
				lots = LotStore.findByReceiptItem(conn, ids.createIntArrayIdentifier(dbKeys2), reciRef, ids, true, false);

			}

			// lots stays empty when searchByItem is false, which always leads to creating a lot.
			if (lots.size() > 0) {
				resultLotId = ((LotStore) lots.get(0)).getId();
				resultLotNr = ((LotStore) lots.get(0)).getLotNr();
			} else {

				// The lot number is lotName, unless generation is on and the document format read
				// for code 1999 is non-empty.
				resultLotNr = lotName;
				if (generateLotName) {
					int documentCode = 1999;
					String format = null;
					int typeId = 0;
					format = DbLibDocument.getDocumentNumber(documentCode, typeId, conn, false);
					// format is not empty, allocate counter
					if (format.length() > 0) {
						// A counter is allocated for the current time and passed to the formatter
						// as both number and counter. Pos id, width and prefix are set only when
						// they are given.
						int num = 0;
						num = DbLibDocument.allocateDocumentCounter(documentCode, DateUtils.now(), conn,
								false, false);

						FormatSettings formatOptions = TextFormatter.createOptions();
						formatOptions.setNumber(num);
						formatOptions.setCounter(num);
						formatOptions.setSource(DateUtils.now());
						if (posId != null)
							formatOptions.setPosId(posId);

						if (nameLength != null)
							formatOptions.setWidth(nameLength.intValue());
						if (prefix != null)
							formatOptions.setPrefix(prefix);

						// format number
						resultLotNr = TextFormatter.format(format, formatOptions);
					}
				}

				LotStore lot = new LotStore();
				lot.setPosId(Integer.valueOf(posIdInt));
				lot.setReceiptId(Integer.valueOf(receiptId));
				lot.setReceiptItemId(Integer.valueOf(receiptItemId));
				lot.setDate((DatePeriod) date);
				lot.setDocNr(description);
				lot.setLotNr(resultLotNr);
				// A new lot starts with Remaining equal to Quantity and nothing reserved. For
				// example, quantity 10 gives Quantity 10, Remaining 10 and Reserved 0, so all 10
				// units are free.
				lot.setRemaining(quantity);
				lot.setQuantity(quantity);
				// allowUpdate chooses the status: STATUS_ACTIVE when true, STATUS_INACTIVE when
				// false.
				lot.setStatus(allowUpdate ? LotStore.STATUS_ACTIVE : LotStore.STATUS_INACTIVE);
				lot.setPurchasePrice(purchasePrice);
				lot.setProductId(productId);
				lot.setReserved(AmountFactory.ZERO);
				lot.setVatRate(vatRate);
				lot.setProductionNr("");
				// A null reference, or one whose value is null, leaves StoreId null; otherwise its
				// int value is stored.
				lot.setStoreId(productRef == null || productRef.isNull() ? null : Integer.valueOf(ids.getIntValue(productRef))); // Ustawianie Identyfikatora magazynu
				lot.setExternalId((String) null);
				if (productionDate != null) {
					lot.setProductionDate(productionDate);
				}
				lot.save(true, conn, false);

				// resultLotId is read from the lot object after save has run.
				resultLotId = lot.getId();
			}
		} catch (Throwable e) {
			throw new Exception(e.getMessage(), e);
		}

		lotRecord.put("LotId", resultLotId);
		lotRecord.put("LotNr", resultLotNr);
		return lotRecord;
	}

	public static DataRecord findLotByNumberOrProduct(String lotNr, Amount lotPrice, ProductRef2 productRef,
			IdentifierFactory ids, DbConnection3 conn, boolean closeConnAtEnd) throws DbException {

		// Two-step lookup that returns one lot or null. It first looks for the newest active lot
		// with the given number; when that finds nothing, it takes the newest active lot of the
		// product. Both steps share the optional exact purchase-price filter.
		DataRecord lotStoreRecord = null;
		RecordCursor rc = null;
		// first by lotNr and price
		String sqlWithNrAndPrice = " select LS.*, LS.Remaining as RemainingQuantity from LotStore LS" + " where LotNr=:dLotNr"
				+ " and LS.Status<>0 ";
		// In both queries RemainingQuantity is Remaining alone; unlike findLotsByProduct, Reserved
		// is not subtracted.
		if (lotPrice != null)
			sqlWithNrAndPrice += " AND  LS.PurchasePrice=:dLotPrice ";

		// Sorted newest first, with ties on Date broken by the higher LotId, so the first row read
		// is the latest lot.
		sqlWithNrAndPrice += " order by Date desc, LotId desc ";
		// then by only product
		String sqlWithProduct = "select LS.*, LS.Remaining as RemainingQuantity from LotStore LS"
				+ " where ProductId=:dProductId" + " and LS.Status<>0 ";

		if (lotPrice != null)
			sqlWithProduct += " AND  LS.PurchasePrice=:dLotPrice ";
		sqlWithProduct += " order by Date desc, LotId desc";

		try {
			ArrayList params = NamedQueryParams.newParams();

			// An empty lotNr skips the number search and goes straight to the product search. A
			// null lotNr throws NullPointerException here.
			if ((lotNr.length() > 0)) {
				params.add(NamedQueryParams.param("dLotNr", lotNr));

				if (lotPrice != null)
					params.add(NamedQueryParams.param("dLotPrice", lotPrice));
				rc = NamedQueryParams.query(conn, sqlWithNrAndPrice, params, new LotStoreMapper(ids), false);

				// Only the first row is read; the remaining rows are dropped when the cursor
				// closes.
				if (rc.hasNext())
					lotStoreRecord = (DataRecord) rc.nextRecord();
				rc.close();
			}
			if (lotStoreRecord == null) {
				// The list is cleared so that the product query does not carry dLotNr over from
				// the first step.
				params.clear();
				params.add(NamedQueryParams.param("dProductId", ids.toId(productRef)));

				if (lotPrice != null)
					params.add(NamedQueryParams.param("dLotPrice", lotPrice));

				rc = NamedQueryParams.query(conn, sqlWithProduct, params, new LotStoreMapper(ids), false);

				if (rc.hasNext())
					lotStoreRecord = rc.nextRecord();
				rc.close();
			}

		} finally {
			// zamknij polaczenie jesli bylo nowe
			if (closeConnAtEnd)
				conn.close();
		}

		return lotStoreRecord;

	}

	public static HashMap<String, Amount> sumRemainingByLotNumbers(String[] lots, IdentifierFactory ids, DbConnection3 connection,
			boolean closeConnAtEnd) throws DbException {
		// Sums free quantity (Remaining minus Reserved) per lot number over the given numbers.
		// Lots with zero free quantity or Status 0 are skipped, and numbers with no such lot are
		// absent from the map.
		String sql = "select sum(LS.Remaining-LS.Reserved) as RemainingQuantity, LotNr "
				+ " from LotStore LS where (Remaining-Reserved)<>0 " + " and LS.Status<>0 " + " and LotNr in (";
		// numery partii przekazywane jako parametry zapytania
		ArrayList params = NamedQueryParams.newParams();
		// Each number gets its own placeholder, with commas between them. For example, two numbers
		// produce "in (:dLotNr0,:dLotNr1)".
		for (int index = 0; index < lots.length; index++) {
			sql += (":dLotNr" + index) + ((index == lots.length - 1) ? "" : ",");
			params.add(NamedQueryParams.param("dLotNr" + index, lots[index]));
		}

		// An empty array produces "in ( NULL )", which matches no row. The map then comes back
		// empty instead of the SQL failing on "in ()".
		if (lots.length == 0)
			sql += " NULL ";
		sql += ") group by LotNr";

		RecordCursor rc = null;
		try {

			rc = NamedQueryParams.query(connection, sql, params, new LotRemainingMapper(), false);
			HashMap<String, Amount> result = new HashMap<>();
			while (rc.hasNext()) {
				DataRecord record = rc.nextRecord();
				// The map is keyed by LotNr, and the value read back from the mapped record is
				// converted to an Amount.
				result.put(record.getString("LotNr"), AmountFactory.of(record.getValue("Quantity")));
			}
			rc.close();

			return result;

		} finally {
			if (closeConnAtEnd)
				connection.close();
		}

	}

	/**
	 * Metoda odejmuje wartosc od partii magazynowej i spawdza czy wartosc jest
	 * dopuszczalna (>=0)
	 */
	public static void decreaseLotQuantity(ProductRef2 lotRef, Amount amount, boolean checkRemaining, IdentifierFactory ids,
			DbConnection3 conn, boolean closeConnAtEnd) throws Exception {
		// Set when this method opened the transaction itself, and so owns its commit or rollback.
		// When the caller already holds a transaction, both steps are left to the caller.
		boolean externalTransaction = false;

		int lotId = ids.toId(lotRef);

		// Metoda do zmniejszenia remaining o podany towar, jesli podana wartosc > remaining
		// nastepuje rzucenie wyjatku
		try {

			if (!conn.isInTransaction()) {
				// begin transaction
				conn.beginTransaction();
				externalTransaction = true;
			}
			// sprawdz czy ilosc niepobrana nie zostanie mniejsza niz 0

			if (checkRemaining) {
				// With checkRemaining, the lot's Remaining as reported by findRemaining must be at
				// least amount. For example, Remaining 2.000 with amount 3.000 throws, while equal
				// values pass and leave zero.
				Amount remaining = LotStore.findRemaining(conn, lotId, false);
				if (remaining.compareTo(amount) < 0)
					throw new Exception("Remaining qantity not enough: " + remaining.format("0.000") + " < "
							+ amount.format("0.000") + " for LotId=" + lotRef.toString());

			}

			// The amount is negated so that adjustRemaining subtracts it; an amount of 1.5 is
			// applied as -1.5.
			LotStore.adjustRemaining(conn, lotId, amount.negate(), false);
			if (externalTransaction)
				conn.commit();
		} //
		catch (Throwable e) {
			// Rollback happens only for a transaction opened here. Every failure, including a
			// failed remaining check, leaves as a plain Exception wrapping the original.
			if (externalTransaction)
				conn.rollback();
			throw new Exception(e.getMessage(), e);
		} finally {
			if (closeConnAtEnd)
				conn.close();
		}

	}

	// Gives a cleared quantity back to the lot (its Remaining); as releaseLotQuantity, with its failures as DbException.
	public static void restoreQuantity(ProductRef2 lotRef, java.math.BigDecimal quantity, boolean checkRemaining,
			IdentifierFactory ids, DbConnection3 conn, boolean closeConnAtEnd) throws DbException {
		try {
			releaseLotQuantity(lotRef, AmountFactory.of(quantity), ids, conn, closeConnAtEnd);
		} catch (DbException e) {
			// A DbException passes through unchanged, and anything else is wrapped in one, so
			// callers see a single checked type.
			throw e;
		} catch (Exception e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	/**
	 * Metoda dodaje remaining
	 */
	public static void releaseLotQuantity(ProductRef2 lotRef, Amount amount, IdentifierFactory ids,
			DbConnection3 conn, boolean closeConnAtEnd) throws Exception {
		try {
			// A null-valued lot reference makes this a no-op. The return still runs the finally
			// block, so the connection is closed when closeConnAtEnd is set.
			if (lotRef.isNull())
				return;

			// amount is added as given, with no transaction opened and no check of the resulting
			// balance.
			LotStore.adjustRemaining(conn, ids.toId(lotRef), amount, false);
		} finally {
			if (closeConnAtEnd)
				conn.close();
		}

	}

	// Pobranie aktywnej partii o podanym produkcie, stawce VAT, magazynie,
	// numerze partii i cenie zakupu
	public static DataRecord findMatchingLot(ProductRef2 productRef, Amount vatRate, ProductRef2 storeRef, String lotNr,
			Amount purchasePrice, IdentifierFactory ids, DbConnection3 conn, boolean closeConnAtEnd) {
		// All five values must match exactly, on any lot whose status is not STATUS_INACTIVE.
		// RemainingQuantity is Remaining without subtracting Reserved. There is no ORDER BY, so
		// nothing here decides which of several matching lots querySingle returns.
		String sql = "SELECT LS.*, LS.Remaining as RemainingQuantity FROM LotStore LS WHERE  LS.Status <> "
				+ LotStore.STATUS_INACTIVE + " AND LS.ProductId = :dProductId " + " AND LS.VatRate = :dVatRate "
				+ " AND LS.StoreId = :dStoreId " + " AND LS.LotNr = :dLotNr "
				+ " AND LS.PurchasePrice = :dPurchasePrice ";

		ArrayList params = NamedQueryParams.newParams();
		params.add(NamedQueryParams.param("dProductId", ids.toId(productRef)));
		params.add(NamedQueryParams.param("dVatRate", vatRate));
		// storeRef goes through ids.toId, so the store reference must resolve to an integer key.
		params.add(NamedQueryParams.param("dStoreId", ids.toId(storeRef)));
		params.add(NamedQueryParams.param("dLotNr", lotNr));
		params.add(NamedQueryParams.param("dPurchasePrice", purchasePrice));

		try {
			return NamedQueryParams.querySingle(conn, sql, params, new LotStoreMapper(ids), false);
		} finally {
			if (closeConnAtEnd)
				conn.close();
		}
	}

	// Pobranie partii z dodatnim stanem dla podanych produktow w magazynie
	public static RecordCursor findAvailableLotsByProducts(ProductRef2[] productRefs, ProductRef2 storeRef,
			IdentifierFactory ids, DbConnection3 conn) throws DbException {
		// Builds the IN list by joining integer product ids. For example, ids 4 and 7 give " ( 4 ,
		// 7 )", and a single id 4 gives " ( 4 )".
		String productIn = " ";

		for (int i = 0; i < productRefs.length; i++) {
			if (i == 0)
				productIn = " ( ";
			if (i < productRefs.length - 1)
				productIn += ids.toId(productRefs[i]) + " , ";
			else
				productIn += ids.toId(productRefs[i]) + " )";
		}

		// Keeps lots with positive Remaining (Reserved not subtracted) in the given store. Rows
		// are sorted by product, then date, and within a date by LotId descending, because DESC
		// applies only to LotId.
		String sql = "SELECT LS.*, LS.Remaining as RemainingQuantity FROM LotStore LS WHERE  LS.Status <> "
				+ LotStore.STATUS_INACTIVE + " AND LS.Remaining > 0 AND LS.StoreId = :dStoreId "
				+ " AND ProductId IN " + productIn + " ORDER BY ProductId, Date, LotId DESC   ";

		ArrayList params = NamedQueryParams.newParams();
		params.add(NamedQueryParams.param("dStoreId", ids.toId(storeRef)));

		// The cursor is returned open and the connection is not closed here; both are the caller's
		// to close.
		return NamedQueryParams.query(conn, sql, params, new LotStoreMapper(ids), false);
	}

	public static RecordList findProductLots(ProductRef2 productRef, IdentifierFactory ids, DbConnection3 conn)
			throws DbException {
		String additionalParams = " (SELECT ParamValue FROM LotStoreParam lsp WHERE LotStore.lotid = lsp.lotid AND lsp.paramtype = 101) as Description1, "
				+ " (SELECT ParamValue FROM LotStoreParam lsp WHERE LotStore.lotid = lsp.lotid AND lsp.paramtype = 102) as Description2, "
				+ " (SELECT ParamValue FROM LotStoreParam lsp WHERE LotStore.lotid = lsp.lotid AND lsp.paramtype = 103) as Description3, "
				+ " (SELECT ParamValue FROM LotStoreParam lsp WHERE LotStore.lotid = lsp.lotid AND lsp.paramtype = 104) as Description4  ";

		// Returns every lot of the product, whatever its status or balance, as fixed columns plus
		// Description1 to Description4, in no particular order.
		String sql = "SELECT LotStore.lotid,LotStore.Status,LotStore.DocNr,LotStore.LotNr,LotStore.Date,LotStore.ExpireDate,LotStore.PurchasePrice,LotStore.Quantity,LotStore.Remaining,LotStore.ProductionDate,LotStore.ProductionNr, "
				+ additionalParams + " FROM LotStore " + " WHERE LotStore.ProductId = :dProductId ";

		RecordCursor rc = null;
		try {
			ArrayList params = new ArrayList<>();
			params.add(NamedQueryParams.param("dProductId", ids.toId(productRef)));

			rc = NamedQueryParams.query(conn, sql, params, null, false);

			DataList list = new DataList(ValueType.STRUCT);
			while (rc.hasNext())
				list.add(rc.nextRecord());

			return list;
		} finally {
			// The cursor is closed here; the connection is left open for the caller.
			if (rc != null)
				rc.close();
		}
	}

	public static void setCurrentStoreId(ProductRef2 storeId) {
		// Replaces the single shared value for every caller in the process.
		currentStoreId = storeId;
	}

	public static ProductRef2 getCurrentStoreId() {
		return currentStoreId;
	}

	// Dodanie do LotClear lotu zwiazanego z paragonem sprzedazowym
	public static void addLotClear(DbConnection3 conn, ProductRef2 lotRef, ProductRef2 receiptItemRef, Amount quantity,
			DatePeriod date, IdentifierFactory ids, boolean update, boolean closeConnAtEnd) throws Exception {
		try {

			// Same key layout as in findLotClear: pos id, receipt id and item id.
			int[] dbKeys = ids.getIntArrayValue(receiptItemRef);
			int posId = dbKeys[0];
			int receiptId = dbKeys[1];
			int itemId = dbKeys[2];
			int lotId = ids.toId(lotRef);

			// Tworzenie obiektu i wpisywanie wartosci
			LotClear lot = new LotClear();
			lot.setLotId(lotId);
			lot.setPosId(posId);
			lot.setReceiptId(Integer.valueOf(receiptId));
			lot.setReceiptItemId(Integer.valueOf(itemId));
			lot.setType(LotClear.TYPE_ISSUE);
			// The clear is stored as an issue with the quantity negated, so selling 2 records -2.
			// Remaining is not changed here.
			lot.setQuantity(quantity.negate());
			lot.setDate(date);

			// update is passed on to save. No transaction is opened here, so the caller's
			// transaction, if any, covers the write.
			lot.save(update, conn, false);
		} catch (Throwable e) {
			throw new Exception(e.getMessage(), e);
		} finally {
			if (closeConnAtEnd)
				conn.close();
		}
	}

	public static void reverseLotClear(DbConnection3 conn, ProductRef2 lotRef, ProductRef2 receiptItemRef,
			Amount quantity, DatePeriod date, IdentifierFactory ids, boolean closeConnAtEnd) throws Exception {
		// Counterpart to addLotClear. It records a new issue event with the quantity as given, not
		// negated, then adds the same quantity back to Remaining. A sale of 2 recorded -2;
		// reversing it with 2 records +2, so the item's clears sum to zero and Remaining rises by
		// 2.
		try {
			int[] dbKeys = ids.getIntArrayValue(receiptItemRef);
			int posId = dbKeys[0];
			int receiptId = dbKeys[1];
			int itemId = dbKeys[2];
			int lotId = ids.toId(lotRef);

			// Tworzenie obiektu i wpisywanie wartosci
			LotClear lot = new LotClear();
			lot.setLotId(lotId);
			lot.setPosId(posId);
			lot.setReceiptId(Integer.valueOf(receiptId));
			lot.setReceiptItemId(Integer.valueOf(itemId));
			lot.setType(LotClear.TYPE_ISSUE);
			lot.setQuantity(quantity);
			lot.setDate(date);

			// Both writes run in whatever transaction the caller holds. If adjustRemaining fails
			// after save, the new clear stays in place unless the caller rolls back.
			lot.save(false, conn, false);

			// dodaj ponownie brakujaca ilosc do remaining
			LotStore.adjustRemaining(conn, lotId, quantity, false);
		} catch (Throwable e) {
			throw new Exception(e.getMessage(), e);
		} finally {
			if (closeConnAtEnd)
				conn.close();
		}
	}

	// Pobranie partii z ich zdarzeniami LotClear dla danej pozycji paragonu
	public static RecordList findClearedLotsByReceiptItem(ProductRef2[] receiptProducts, ProductRef2 posId,
			ProductRef2 receiptItemId, IdentifierFactory ids, DbConnection3 conn) throws DbException, RecordException {
		// The IN list is built as in findAvailableLotsByProducts, but it is matched against
		// LotStore.lotid, so these references must resolve to lot ids.
		String productIn = " ";

		for (int i = 0; i < receiptProducts.length; i++) {
			if (i == 0)
				productIn = " ( ";
			if (i < receiptProducts.length - 1)
				productIn += ids.toId(receiptProducts[i]) + " , ";
			else
				productIn += ids.toId(receiptProducts[i]) + " )";
		}

		String sql = "SELECT LotStore.lotid,LotStore.Status,LotStore.DocNr,LotStore.LotNr,LotStore.Date,LotStore.ExpireDate,"
				+ "LotStore.PurchasePrice,LotStore.Quantity,LotStore.Remaining,LotStore.ProductionDate,LotStore.ProductionNr, "
				+ " lotClear.Quantity as LotClearQuantity, ";

		// dodanie do zapytania dodatkowych parametrow z LotStoreParam (Description 1-4):
		sql += " (SELECT ParamValue FROM LotStoreParam lsp WHERE LotStore.lotid = lsp.lotid AND lsp.paramtype = 101) as Description1, ";
		sql += " (SELECT ParamValue FROM LotStoreParam lsp WHERE LotStore.lotid = lsp.lotid AND lsp.paramtype = 102) as Description2, ";
		sql += " (SELECT ParamValue FROM LotStoreParam lsp WHERE LotStore.lotid = lsp.lotid AND lsp.paramtype = 103) as Description3, ";
		sql += " (SELECT ParamValue FROM LotStoreParam lsp WHERE LotStore.lotid = lsp.lotid AND lsp.paramtype = 104) as Description4  ";

		sql += " FROM LotStore ";
		// The WHERE conditions on LotClear columns drop lots with no matching clear, so this left
		// join returns only matched rows. A lot cleared more than once for the item appears once
		// per clear.
		sql += " LEFT JOIN LotClear ON (LotStore.lotid = LotClear.LotId)  ";
		sql += " WHERE LotStore.lotid IN " + productIn;
		sql += " AND LotClear.PosId = :dPosId AND LotClear.ReceiptId = :dReceiptId AND LotClear.ReceiptItemId = :dReceiptItemId ";
		// Only issue events count; TYPE_ISSUE is concatenated into the SQL rather than bound as a
		// parameter.
		sql += " AND LotClear.Type = " + LotClear.TYPE_ISSUE;

		RecordCursor rc = null;
		try {
			ArrayList params = new ArrayList<>();
			// posId here is the composite receipt reference, holding the pos id and then the
			// receipt id. receiptItemId resolves to the item id alone.
			int posIdint = ids.getIntArrayValue(posId)[0];
			int receiptIdint = ids.getIntArrayValue(posId)[1];
			int receiptItemIdint = ids.toId(receiptItemId);

			params.add(NamedQueryParams.param("dPosId", posIdint));
			params.add(NamedQueryParams.param("dReceiptId", receiptIdint));
			params.add(NamedQueryParams.param("dReceiptItemId", receiptItemIdint));

			rc = NamedQueryParams.query(conn, sql, params, null, false);

			DataList list = new DataList(ValueType.STRUCT);
			while (rc.hasNext())
				list.add(rc.nextRecord());

			return list;
		} finally {

			if (rc != null)
				rc.close();
		}
	}

	public static RecordList findLotClearHistory(DbConnection3 conn, ProductRef2 lotRef, IdentifierFactory ids,
			boolean closeConnAtEnd) throws Exception {
		RecordCursor rc = null;
		try {
			int lotId = ids.toId(lotRef);
			// Lists all clear events of one lot in date order, each with the DocNr of its Receipt.
			// The inner joins drop clears with no LotStore or Receipt row, and the Receipt join
			// matches on ReceiptId alone.
			String query = "SELECT LotClear.LotId, LotClear.Type, LotClear.Quantity, LotClear.Date, LotClear.ReceiptItemId, Receipt.DocNr From LotClear "
					+ " JOIN LotStore ON (LotClear.LotId = LotStore.LotId) " + " JOIN Receipt ON (LotClear.ReceiptId = Receipt.ReceiptId) "
					+ " WHERE LotClear.LotId=:dLotId ORDER BY LotClear.Date";
			ArrayList params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param("dLotId", lotId));
			rc = NamedQueryParams.query(conn, query, params, null, false);

			DataList list = new DataList(ValueType.STRUCT);
			while (rc.hasNext())
				list.add(rc.nextRecord());

			return list;
		} catch (DbException e) {
			throw new Exception(e.getMessage(), e);
		} finally {
			// zamknij polaczenie jesli bylo nowe
			if (closeConnAtEnd && conn != null)
				conn.close();
			if (rc != null)
				rc.close();
		}
	}

	public static DataList findLotIdsForReceiptItem(DbConnection3 conn, int posId, int receiptId, int receiptItemId) throws Exception {
		// findClearsByItem supplies the item's clear rows. Each row becomes a map holding only
		// lotId, read as a decimal, so a lot cleared twice appears twice. When there are no clears
		// the method returns null rather than an empty list, and it never closes the connection.
		ArrayList<DataRecord> clears = LotClear.findClearsByItem(conn, posId, receiptId, receiptItemId, true);

		if (clears.size() > 0) {
			DataList list = new DataList(ValueType.STRUCT);
			for (DataRecord rec : clears) {
				DataMap lot = new DataMap();
				lot.put("lotId", rec.getDecimal("LotId"));
				list.add(lot);
			}

			return list;
		} else
			return null;
	}

	// Zdarzenia LotClear zmienione w podanym przedziale czasu
	public static RecordCursor findClearsUpdatedBetween(DbConnection3 conn, DatePeriod timeFrom, DatePeriod timeTo)
			throws DbException {
		// Selects clears whose LastUpdate lies strictly between timeFrom and timeTo, oldest change
		// first. Both bounds are exclusive, so a row updated exactly at timeFrom is skipped.
		// TYPE_RESERVED and TYPE_SOLD events and receipts of type 20 are excluded, and each row
		// carries the external ids of its lot, receipt item and receipt.
		String sql = "SELECT lc.*,"

				+ " (SELECT ExternalId FROM LotStore ls where lc.LotId = ls.LotId) as LotExternalid, "

				+ " (SELECT ExternalId FROM ReceiptItem ri where lc.PosId = ri.PosId and lc.ReceiptItemId = ri.ReceiptItemId and lc.ReceiptId = ri.ReceiptId) as ItemExternalId,"
				+ " rec.externalId as ReceiptExternalId " +

				" FROM LotClear lc " + " JOIN Receipt rec ON (lc.PosId = rec.PosId and lc.ReceiptId = rec.ReceiptId)"
				+ " WHERE lc.type <> :dtype AND lc.type <> :dtype2 " + " AND rec.type <> :dReceiptType "
				+ " AND lc.LastUpdate > :dLastUpdate" + " AND lc.LastUpdate < :dTimeTo" + " ORDER by lc.LastUpdate";

		ArrayList params = NamedQueryParams.newParams();
		params.add(NamedQueryParams.param("dtype", LotClear.TYPE_RESERVED));
		params.add(NamedQueryParams.param("dtype2", LotClear.TYPE_SOLD));

		params.add(NamedQueryParams.param("dReceiptType", 20));
		params.add(NamedQueryParams.param("dLastUpdate", timeFrom));
		params.add(NamedQueryParams.param("dTimeTo", timeTo));

		// The cursor is returned open; the caller closes both the cursor and the connection.
		return NamedQueryParams.query(conn, sql, params, null, true);

	}

	public static RecordCursor findLotStoresForExport(DbConnection3 conn, DatePeriod timeTo, boolean closeConnAtEnd) throws DbException {

		// Selects lots with no ExternalId whose LastUpdate is before timeTo, oldest update first.
		// Each row carries the external ids of its product, receipt item and receipt, the
		// receipt's Creation time, and Description1 to Description4.
		String sql = "SELECT ls.LotId, ls.PosId, ls.ReceiptId, ls.ReceiptItemId, "
				+ "(SELECT ExternalId FROM Product p WHERE ls.ProductId = p.ProductId) AS ProdExtId, "
				+ "(SELECT ExternalId FROM ReceiptItem ri WHERE ls.PosId = ri.PosId AND ls.ReceiptItemId = ri.ReceiptItemId and ls.ReceiptId = ri.ReceiptId) AS ItemExtId,"
				+ "(SELECT ExternalId FROM Receipt rec WHERE ls.PosId = rec.PosId AND ls.ReceiptId = rec.ReceiptId) AS ReceiptExtId, "
				+ "(SELECT Creation FROM Receipt rec WHERE ls.PosId = rec.PosId AND ls.ReceiptId = rec.ReceiptId) AS CreationTime, "
				+ "(SELECT ParamValue FROM LotStoreParam lsp WHERE ls.lotid = lsp.lotid AND lsp.paramtype = 101) AS Description1, "
				+ "(SELECT ParamValue FROM LotStoreParam lsp WHERE ls.lotid = lsp.lotid AND lsp.paramtype = 102) AS Description2, "
				+ "(SELECT ParamValue FROM LotStoreParam lsp WHERE ls.lotid = lsp.lotid AND lsp.paramtype = 103) AS Description3, "
				+ "(SELECT ParamValue FROM LotStoreParam lsp WHERE ls.lotid = lsp.lotid AND lsp.paramtype = 104) AS Description4, "
				+ "ls.Status, ls.Date, ls.DocNr, ls.LotNr, ls.ExpireDate, ls.PurchasePrice, ls.VatRate, ls.Quantity, ls.Remaining, ls.ProductionDate, ls.ProductionNr "
				+ "FROM LotStore ls WHERE ls.ExternalId IS NULL AND ls.LastUpdate <:dTimeTo ORDER BY ls.LastUpdate";

		try {
			ArrayList params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param("dTimeTo", timeTo));

			return NamedQueryParams.query(conn, sql, params, null, false);

		} finally {
			// zamknij polaczenie jesli bylo nowe
			if (closeConnAtEnd)
				conn.close();
		}
	}

	public static DataRecord[] findLotsByNumber(String lotNr, boolean availableOnly, IdentifierFactory ids, DbConnection3 conn,
			boolean closeConnAtEnd) throws DbException {
		// availableOnly adds the free-quantity and status filters. Without it, lots of any status
		// and any balance are returned.
		String sqlProductStore = "";

		if (availableOnly)
			sqlProductStore = " and (Remaining-Reserved)>0 " + " and LS.Status<>0  ";

		DataRecord ret[] = new DataRecord[] {};
		ArrayList<DataRecord> rets = new ArrayList<DataRecord>();

		// Sorted by product and then by date, which groups a lot number that is shared by several
		// products.
		String sql = "select LS.*, (LS.Remaining-LS.Reserved) as RemainingQuantity from LotStore LS"
				+ " where LotNr=:dLotNr  " + sqlProductStore + " order by ProductId, Date";

		try {

			RecordCursor rc = null;
			ArrayList params = NamedQueryParams.newParams();

			params.add(NamedQueryParams.param("dLotNr", lotNr));

			rc = NamedQueryParams.query(conn, sql, params, new LotStoreMapper(ids), false);

			while (rc.hasNext())
				rets.add(rc.nextRecord());

			rc.close();
		} finally {
			// zamknij polaczenie jesli bylo nowe
			if (closeConnAtEnd)
				conn.close();
		}

		// toArray with an empty array yields a new array sized to the results, so no match gives a
		// zero-length array, never null.
		return rets.toArray(ret);

	}

	public static DataRecord findPendingLots(ProductRef2 posId, ProductRef2 receiptItemId, IdentifierFactory ids, DbConnection3 conn,
			boolean closeConnAtEnd) throws DbException, RecordException {
		DataRecord lotStoreRecord = null;

		// Selects lots created by one receipt item with a nonzero status, whose receipt has
		// IsPending of 0, 4 or 2. The join drops lots that have no Receipt row.
		String sql = "select LS.*, (LS.Remaining-LS.Reserved) as RemainingQuantity, R.IsPending from LotStore LS "
				+ "join Receipt R on (LS.PosId=R.PosId and LS.ReceiptId=R.ReceiptId) " + "where LS.PosId=:dPosId "
				+ "and LS.ReceiptId=:dReceiptId " + "and LS.ReceiptItemId=:dReceiptItemId  " + "and LS.Status<>0 "
				+ "and IsPending in (" + Integer.toString(0) + ", " + Integer.toString(4) + ", "
				+ Integer.toString(2) + ") order by Date";

		RecordCursor rc = null;
		try {
			// posId is the composite receipt reference, pos id then receipt id; the item id comes
			// from receiptItemId.
			int[] dbKeys = ids.getIntArrayValue(posId);
			int posIdInt = dbKeys[0];
			int receiptId = dbKeys[1];
			int receiptItemIdInt = ids.toId(receiptItemId);

			ArrayList params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param("dPosId", posIdInt));
			params.add(NamedQueryParams.param("dReceiptId", receiptId));
			params.add(NamedQueryParams.param("dReceiptItemId", receiptItemIdInt));

			rc = NamedQueryParams.query(conn, sql, params, new LotStoreReceiptMapper(ids), false);

			// pobierz pierwszy rekord
			DataList lots = new DataList(ValueType.STRUCT);
			while (rc.hasNext()) {
				lots.add(rc.nextRecord());
				// The break keeps only the first row in date order, so Lots holds zero or one
				// entry.
				break;
			}
			rc.close();

			// The first lot found, or none, in the "Lots" list of the returned map.
			DataMap ret = new DataMap();
			ret.put("Lots", lots);
			lotStoreRecord = ret;

		} finally {
			// zamknij polaczenie jesli bylo nowe
			if (closeConnAtEnd)
				conn.close();
		}

		return lotStoreRecord;

	}

	public static DataRecord findLotById(ProductRef2 lotRef, IdentifierFactory ids, DbConnection3 conn, boolean activeOnly,
			boolean addAdditionalParams, boolean closeConnAtEnd) throws DbException {
		String addSqlParams = "";
		if (addAdditionalParams)
			addSqlParams = ","
					+ "(select ParamValue from LotStoreParam lsp where LS.lotid = lsp.lotid and lsp.paramtype = 101) as Description1, "
					+ "(select ParamValue from LotStoreParam lsp where LS.lotid = lsp.lotid and lsp.paramtype = 102) as Description2, "
					+ "(select ParamValue from LotStoreParam lsp where LS.lotid = lsp.lotid and lsp.paramtype = 103) as Description3, "
					+ "(select ParamValue from LotStoreParam lsp where LS.lotid = lsp.lotid and lsp.paramtype = 104) as Description4  ";

		// Looks up one lot by id. With activeOnly, the lot must also not be STATUS_INACTIVE and
		// must belong to a receipt whose IsPending is 0, 4 or 2; the join drops lots that have no
		// receipt.
		String sql = "select LS.*, (LS.Remaining-LS.Reserved) as RemainingQuantity  " + addSqlParams + " FROM LotStore LS ";

		if (activeOnly)
			sql += " JOIN Receipt R ON (LS.PosId = R.PosId AND LS.ReceiptId = R.ReceiptId) ";

		sql += " WHERE LS.LotId = :dLotId ";

		if (activeOnly) {
			sql += " AND LS.Status <> " + LotStore.STATUS_INACTIVE;
			sql += " AND R.IsPending IN (" + Integer.toString(0) + ", " + Integer.toString(4) + ", "
					+ Integer.toString(2) + ") ";
		}

		// Each earlier piece ends with a space, so this clause appends cleanly in both the
		// activeOnly and plain forms.
		sql += "order by Date";

		RecordCursor rc = null;
		try {

			int lotId = ids.toId(lotRef);
			DataRecord lotStoreRecord = null;

			ArrayList params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param("dLotId", lotId));
			rc = NamedQueryParams.query(conn, sql, params, new LotStoreReceiptMapper(ids), false);

			// pobierz pierwszy rekord
			DataList lots = new DataList(ValueType.STRUCT);
			while (rc.hasNext()) {
				lots.add(rc.nextRecord());
				// Only the first row is kept, so Lots holds zero or one entry, and an unmatched id
				// gives an empty list rather than null.
				break;
			}
			rc.close();

			// The first lot found, or none, in the "Lots" list of the returned map.
			DataMap ret = new DataMap();
			ret.put("Lots", lots);
			lotStoreRecord = ret;

			return lotStoreRecord;

		} finally {

			// zamknij polaczenie jesli bylo nowe
			if (closeConnAtEnd)
				conn.close();

		}

	}

	// The names PosPremiumController calls these members by (each called on the local and the main connection).
	public static HashMap<String, RecordList> findBatchesByProducts(ProductRef2[] products, IdentifierFactory ids,
			DbConnection3 conn, boolean closeConnAtEnd) throws DbException {
		return sumRemainingByProduct(products, ids, conn, closeConnAtEnd);
	}

	// All the product's open lots; the quantity (the stock LotDataService.loadLots hands on) is no purchase price to filter by.
	public static DataRecord findBatchForQuantity(ProductRef2 ref, IdentifierFactory ids, DbConnection3 conn,
			Amount quantity, boolean addAdditionalParams, boolean closeConnAtEnd) throws DbException {
		// The quantity argument is not passed on, so all of the product's open lots are returned.
		return findLotsByProduct(ref, ids, conn, null, addAdditionalParams, closeConnAtEnd);
	}

	public static DataRecord findBatchRange(ProductRef2 posId, ProductRef2 receiptItemId, IdentifierFactory ids,
			DbConnection3 conn, boolean closeConnAtEnd) throws DbException, RecordException {
		return findPendingLots(posId, receiptItemId, ids, conn, closeConnAtEnd);
	}

	public static DataRecord findBatches(ProductRef2 lotRef, IdentifierFactory ids, DbConnection3 conn, boolean activeOnly,
			boolean addAdditionalParams, boolean closeConnAtEnd) throws DbException {
		// Returns what findLotById returns: a map whose Lots list holds at most one lot.
		return findLotById(lotRef, ids, conn, activeOnly, addAdditionalParams, closeConnAtEnd);
	}

	public static void reserveQuantity(ProductRef2 lotRef, Amount amount, boolean checkRemaining, IdentifierFactory ids,
			DbConnection3 conn, boolean closeConnAtEnd) throws Exception {
		// Lowers the lot's Remaining through decreaseLotQuantity; Reserved is not changed.
		decreaseLotQuantity(lotRef, amount, checkRemaining, ids, conn, closeConnAtEnd);
	}

	public static void reserveBatch(ProductRef2 lotRef, Amount amount, IdentifierFactory ids, DbConnection3 conn,
			boolean closeConnAtEnd) throws Exception {
		// Adds amount back to the lot's Remaining through releaseLotQuantity; Reserved is not
		// changed.
		releaseLotQuantity(lotRef, amount, ids, conn, closeConnAtEnd);
	}

	public static DataRecord findBatchByCode(String lotNr, Amount lotPrice, ProductRef2 productRef, IdentifierFactory ids,
			DbConnection3 conn, boolean closeConnAtEnd) throws DbException {
		// Same two-step lookup as findLotByNumberOrProduct: first by number, then the newest lot
		// of the product.
		return findLotByNumberOrProduct(lotNr, lotPrice, productRef, ids, conn, closeConnAtEnd);
	}

	public static DataRecord findLot(ProductRef2 productRef, Amount vatRate, ProductRef2 storeRef, String lotNr, Amount purchasePrice,
			IdentifierFactory ids, DbConnection3 conn, boolean closeConnAtEnd) {
		return findMatchingLot(productRef, vatRate, storeRef, lotNr, purchasePrice, ids, conn, closeConnAtEnd);
	}

	public static RecordCursor findLotStocks(ProductRef2[] productRefs, ProductRef2 storeRef, IdentifierFactory ids,
			DbConnection3 conn) throws DbException {
		// Returns the open cursor from findAvailableLotsByProducts; the caller closes it.
		return findAvailableLotsByProducts(productRefs, storeRef, ids, conn);
	}
}
