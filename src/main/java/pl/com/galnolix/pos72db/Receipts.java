package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;

/** Receipt reads and writes of the POS database under the names PosPremiumController uses. */
public class Receipts {

    /** The document with the remote-stock flag set. */
    public static DataRecord prepare(DataRecord document, boolean remoteStock) {
        return DbLibDocument.withRemoteStockChange(document, remoteStock);
    }

    /** Creates the refund invoice of a receipt. */
    public static DataRecord calculate(DataRecord document, DbConnection3 db, String user, ProductRef2 shiftId,
            ProductRef2 storeId, boolean printerOnline, ProductRef2 origReceiptId, IdentifierFactory ids,
            ProductRef2 flags) throws DbException {
        return ReceiptDbLib.createRefundInvoiceDocument(document, db, user, shiftId, storeId, printerOnline,
                origReceiptId, ids, flags);
    }

    /** The receipt with its description and connected documents. */
    public static DataRecord findByProduct(DbConnection3 session, ProductRef2 receiptId, boolean close)
            throws DbException {
        return ReceiptDao.readReceiptDocument(receiptId, session, close);
    }

    /** The receipts paid with the customer card. */
    public static RecordCursor findByCode(DbConnection3 session, IdentifierFactory ids, String cardNumber)
            throws DbException {
        return DbLibDocument.findByCustomerCard(session, ids, cardNumber);
    }

    public static void deleteAttribute(DbConnection3 session, ProductRef2 receipt, int descType, IdentifierFactory ids,
            boolean close) throws DbException {
        DbLibDocument.deleteReceiptDescription(session, receipt, descType, ids, close);
    }

    public static void saveAttribute(DbConnection3 session, ProductRef2 receipt, ProductRef2 contractor, int descType,
            String value, boolean transaction, boolean close) throws DbException {
        DbLibDocument.writeReceiptDescription(session, receipt, contractor, descType, value, transaction, close);
    }
}
