package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductQuery;
import unnamed.ProductRef2;
import unnamed.ReceiptLotBatch;
import unnamed.RecordList;

/** Lot reads of PosPremiumController. */
public class LotDao {

    /** The lot batches of a document line (PosDbOperator.readLotBatches, as MarketPremiumDbController reads them). */
    public static ArrayList<ReceiptLotBatch> load(ProductQuery query, boolean remoteStock, DbConnection3 conn,
            ProductRef2 station, String stationName) throws DbException {
        return PosDbOperator.readLotBatches(query, remoteStock, conn, station, stationName);
    }

    /** The lot clears of the receipt item. */
    public static RecordList findForReceiptItem(DbConnection3 conn, ProductRef2 receiptItem, IdentifierFactory ids,
            boolean close) throws DbException {
        return LotQueries.findClearsByReceiptItem(receiptItem, ids, conn, false, close);
    }

    /** The lot ids of the receipt item. */
    public static RecordList findLotIds(DbConnection3 conn, int posId, int receiptId, int receiptItemId) throws Exception {
        return LotQueries.findLotIdsForReceiptItem(conn, posId, receiptId, receiptItemId);
    }
}
