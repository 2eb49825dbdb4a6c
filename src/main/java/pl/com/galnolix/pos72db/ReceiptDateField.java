/*
 * Looks up a payment form by ExternalId and keeps its PaymentFormId and CardPaymentService in an
 * immutable holder. Only findByExternalId creates the holder.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;

// A payment form found by its external id (PaymentFormDao's exchange of external payment forms).
public class ReceiptDateField {

    private final Integer id;
    private final String code;

    private ReceiptDateField(Integer id, String code) {
        this.id = id;
        this.code = code;
    }

    // The form with this ExternalId, or null when there is none.
    public static ReceiptDateField findByExternalId(DbConnection3 conn, String externalId, boolean close) throws DbException {
        ArrayList params = new ArrayList();
        // ExternalId is bound to the single positional parameter.
        params.add(DbConnectionFactory.param(1, externalId));
        DataRecord rec = DbConnectionFactory.querySingle(conn,
                "SELECT PaymentFormId, CardPaymentService FROM PaymentForm WHERE ExternalId = ?", params, null, close);
        return rec == null ? null : new ReceiptDateField(rec.getInteger("PaymentFormId"), rec.getString("CardPaymentService"));
    }

    public Integer getId() {
        return id;
    }

    // The card payment service of the form.
    public String getCode() {
        // Returns the CardPaymentService column read by findByExternalId.
        return code;
    }
}
