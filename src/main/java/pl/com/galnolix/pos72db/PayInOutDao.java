/*
 * Gives pay-in and pay-out callers a thin entry point. Each method forwards its arguments
 * unchanged to ReceiptDao, so filtering, mapping and connection handling are ReceiptDao's.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.ProductRef2;
import unnamed.RecordCursor;

/** Pay-in and pay-out documents of the POS database. */
public class PayInOutDao {

    /** The active documents of the kind (pay-in: types 3 and 4) in the period, by number, card, POS and user. */
    public static RecordCursor findDocuments(DbConnection3 conn, DocumentKind kind, DatePeriod from, DatePeriod to,
            String docNo, String customerCard, ProductRef2 posId, ProductRef2 user) throws DbException {
        // The kind is translated by constant name, so every DocumentKind name passed here must
        // also exist in DocumentFormulaType.
        return ReceiptDao.readReceiptList(conn, DocumentFormulaType.valueOf(kind.name()), from, to, docNo, customerCard,
                posId, user);
    }

    /** The document row of the id. */
    public static DataRecord readReceipt(ProductRef2 id, DbConnection3 conn, boolean close) throws Exception {
        // close is passed through, so the caller decides whether this read ends the connection.
        return ReceiptDao.readReceiptRecord(id, conn, close);
    }

    /** The pay-in or pay-out document with its payments. */
    public static DataRecord readPayInOut(ProductRef2 id, DbConnection3 conn, boolean close) throws DbException {
        return ReceiptDao.readPayInOutReceipt(id, conn, close);
    }
}
