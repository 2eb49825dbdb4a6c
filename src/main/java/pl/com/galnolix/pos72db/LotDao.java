/*
 * Static read helpers for the lots and lot clears of a document. load and the two receipt-item
 * finders hand off to PosDbOperator and LotQueries. findForDocument queries directly, joining each
 * LotClear row to its LotStore row for the lot number, expiry date and purchase price. Every
 * method works on the caller's connection. Only findForReceiptItem carries a close flag through;
 * findForDocument has none of its own.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataList;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductQuery;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.ReceiptLotBatch;
import unnamed.RecordCursor;
import unnamed.RecordList;
import unnamed.ValueType;

/** Lot reads of PosPremiumController. */
public class LotDao {

    /** The lot batches of a document line (PosDbOperator.readLotBatches, as MarketPremiumDbController reads them). */
    public static ArrayList<ReceiptLotBatch> load(ProductQuery query, boolean remoteStock, DbConnection3 conn,
            ProductRef2 station, String stationName) throws DbException {
        return PosDbOperator.readLotBatches(query, remoteStock, conn, station, stationName);
    }

    /** The lot clears (bookings) of all lines of the document, with their lots' numbers. */
    public static RecordList findForDocument(DbConnection3 conn, ProductRef2 document, IdentifierFactory ids) throws DbException {
        // The document ref decodes to an int pair: index 0 is PosId and index 1 is ReceiptId. A
        // ref of (3, 120) selects the clears with PosId 3 and ReceiptId 120.
        int[] key = ids.getIntArrayValue(document);
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(key[0])));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(key[1])));
        // LEFT JOIN keeps clears whose lot row is missing, with null lot columns. Rows come
        // grouped by receipt item and, within an item, by date.
        RecordCursor rc = NamedQueryParams.query(conn, "SELECT lc.*, ls.LotNr, ls.ExpireDate, ls.PurchasePrice FROM LotClear lc"
                + " LEFT JOIN LotStore ls ON (lc.LotId = ls.LotId) WHERE lc.PosId = :dPosId AND lc.ReceiptId = :dReceiptId"
                + " ORDER BY lc.ReceiptItemId, lc.Date", p, null, false);
        DataList list = new DataList(ValueType.STRUCT);
        while (rc.hasNext()) {
            list.add(rc.nextRecord());
        }
        rc.close();
        return list;
    }

    /** The lot clears of the receipt item. */
    public static RecordList findForReceiptItem(DbConnection3 conn, ProductRef2 receiptItem, IdentifierFactory ids,
            boolean close) throws DbException {
        // Argument order differs from this method's: LotQueries takes the ref and factory before
        // the connection.
        return LotQueries.findClearsByReceiptItem(receiptItem, ids, conn, false, close);
    }

    /** The lot ids of the receipt item. */
    public static RecordList findLotIds(DbConnection3 conn, int posId, int receiptId, int receiptItemId) throws Exception {
        return LotQueries.findLotIdsForReceiptItem(conn, posId, receiptId, receiptItemId);
    }
}
