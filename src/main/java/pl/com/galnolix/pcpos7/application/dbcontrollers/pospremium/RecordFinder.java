/*
 * A thin static delegate that passes the id, connection and close flag straight to
 * ReceiptDao.readReceiptById and returns its record unchanged.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.ReceiptDao;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.ProductRef2;

/** The receipt of the id, as PosPremiumController.readReceiptById reads it. */
class RecordFinder {

    static DataRecord find(ProductRef2 receiptId, DbConnection3 conn, boolean close) throws DbException {
        return ReceiptDao.readReceiptById(receiptId, conn, close);
    }
}
