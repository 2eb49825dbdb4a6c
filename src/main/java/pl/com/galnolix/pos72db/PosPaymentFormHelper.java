/*
 * Holds one static delete that unlinks a payment form from every POS by removing its
 * PosPaymentForm rows; the class cannot be instantiated.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * The assignment of payment forms to POSes (PosPaymentForm).
 */
final class PosPaymentFormHelper {

    private PosPaymentFormHelper() {
    }

    /** Removes the payment form (by id, as text) from all POSes. */
    static void delete(DbConnection3 conn, boolean close, String paymentFormId) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        // The id arrives as text and is trimmed and parsed, so " 12 " deletes form 12, while a
        // non-numeric string throws NumberFormatException before any SQL runs.
        p.add(NamedQueryParams.param("dPaymentFormId", Integer.valueOf(paymentFormId.trim())));
        NamedQueryParams.execute(conn, "DELETE FROM PosPaymentForm WHERE PaymentFormId=:dPaymentFormId", p, "", close);
    }
}
