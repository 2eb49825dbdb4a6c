/*
 * Forwards receipt operations to DbLibDocument and ReceiptDbLib, mostly unchanged. findByProduct
 * narrows every failure to DbException, and releaseFrozenReceipt turns ProcessingException into
 * DbException. savePackagingDocument adds its own step: it links the saved document to its sale
 * with an extra ReceiptToReceipt row on the same session.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.ConnectionException;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProcessingException;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;

/** Receipt reads and writes of the POS database under the names PosPremiumController uses. */
public class Receipts {

    /** The document with the remote-stock flag set. */
    public static DataRecord prepare(DataRecord document, boolean remoteStock) {
        // Returns whatever DbLibDocument.withRemoteStockChange returns; no session is involved.
        return DbLibDocument.withRemoteStockChange(document, remoteStock);
    }

    /** Creates the refund invoice of a receipt. */
    public static DataRecord calculate(DataRecord document, DbConnection3 db, String user, ProductRef2 shiftId,
            ProductRef2 storeId, boolean printerOnline, ProductRef2 origReceiptId, IdentifierFactory ids,
            ProductRef2 flags) throws DbException, ConnectionException {
        // All arguments go unchanged to ReceiptDbLib.createRefundInvoiceDocument, and its record
        // is returned.
        return ReceiptDbLib.createRefundInvoiceDocument(document, db, user, shiftId, storeId, printerOnline,
                origReceiptId, ids, flags);
    }

    /** The document with its lines and its linked documents (BaseReceipt: the receipt a return refunds). */
    public static DataRecord findByProduct(DbConnection3 session, ProductRef2 receiptId, boolean close)
            throws DbException {
        // A DbException passes through unchanged; any other exception, runtime ones included, is
        // wrapped in a DbException carrying its message, so callers handle one type.
        try {
            return DbLibDocument.readReceiptInvoiceInfoById(session, receiptId, true, close);
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e.getMessage(), e);
        }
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

    /**
     * Saves the packaging-turnover document of a sale (saveReceipt) and links it to the sale
     * (ReceiptToReceipt, link type = the document type code).
     */
    public static DataRecord savePackagingDocument(DataRecord document, DbConnection3 session, String user, ProductRef2 posId,
            ProductRef2 operatorId, ProductRef2 shiftId, boolean commit, DocumentFormulaType type, boolean startTransaction,
            ProductRef2 saleId) throws DbException, RecordException {
        DataRecord saved = DbLibDocument.saveReceipt(document, session, user, posId, operatorId, shiftId, commit, type,
                startTransaction);
        // The link is written only when a sale id is given and the save returned a record with
        // docId; otherwise the saved record is returned with no link.
        if (saleId != null && !saleId.isEmpty() && saved != null && saved.hasField("docId")) {
            IdentifierFactory ids = IdentifierFactories.create();
            // Both composite ids decode to [PosId, ReceiptId]. For example, sale [3, 120] and
            // document [3, 121] give the row ReceiptId 120, PosId 3, ReceiptId2 121, PosId2 3.
            int[] sale = ids.getIntArrayValue(saleId);
            int[] doc = ids.getIntArrayValue(saved.getRef("docId"));
            ArrayList<QueryParam2> p = NamedQueryParams.newParams();
            p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(sale[1])));
            p.add(NamedQueryParams.param("dPosId", Integer.valueOf(sale[0])));
            p.add(NamedQueryParams.param("dReceiptId2", Integer.valueOf(doc[1])));
            p.add(NamedQueryParams.param("dPosId2", Integer.valueOf(doc[0])));
            // Type holds the code that ReceiptDbLib.docTypeToCode gives for the document type
            // passed to saveReceipt.
            p.add(NamedQueryParams.param("dType", Integer.valueOf(ReceiptDbLib.docTypeToCode(type))));
            // Runs after saveReceipt has returned, with close false, so the session stays open for
            // the caller.
            NamedQueryParams.execute(session, "INSERT INTO ReceiptToReceipt (ReceiptId, PosId, ReceiptId2, PosId2, Type)"
                    + " VALUES (:dReceiptId, :dPosId, :dReceiptId2, :dPosId2, :dType)", p, "", false);
        }
        return saved;
    }

    /** Releases a frozen receipt to the POS (DbLibDocument.setFrozenReceiptOwner); a processing failure as DbException. */
    public static void releaseFrozenReceipt(DbConnection3 session, ProductRef2 ownerPos, ProductRef2 frozenDocId,
            boolean useTransaction, boolean release) throws DbException {
        try {
            // useTransaction and release are passed through; only ProcessingException is
            // converted, and a DbException propagates as it is.
            DbLibDocument.setFrozenReceiptOwner(session, ownerPos, frozenDocId, useTransaction, release);
        } catch (ProcessingException e) {
            throw new DbException(e.getMessage(), e);
        }
    }
}
