/*
 * Passes its arguments straight to PaymentFormDao.findById, so it returns the same null when no
 * row matches and the same DbException.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;

// A payment form by id (Konfig group PosPaymentForm).
class PaymentFormQueries {

    static DataRecord loadPaymentFormById(int id, DbConnection3 conn, boolean close) throws DbException {
        return PaymentFormDao.findById(id, conn, close);
    }
}
