/*
 * Delegates to ReceiptDao.readReceiptForPrint with its boolean option fixed to false, passing the
 * session and close flag through.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.ReceiptDao;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.ProductRef2;

/**
 * Reads refund documents; a refund is stored as a receipt, so it is read in the receipt print form.
 */
class RefundDb {

    /**
     * Declares Exception, so callers must handle any failure of the underlying read.
     */
    static DataRecord readRefund(ProductRef2 documentId, DbConnection3 session, boolean close) throws Exception {
        return ReceiptDao.readReceiptForPrint(documentId, false, session, close);
    }
}
