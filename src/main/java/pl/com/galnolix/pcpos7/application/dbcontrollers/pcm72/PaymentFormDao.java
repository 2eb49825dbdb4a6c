/*
 * Loads one Konfig row by id, splits its value with PaymentFormSql and copies the parts into a
 * DataMap under fixed field names. It returns null when no row matches.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.Arrays;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactories;

// Reads one payment form (Konfig group PosPaymentForm, value packed by PaymentFormSql).
class PaymentFormDao {

    // The payment form with the given id, or null.
    static DataRecord findById(int id, DbConnection3 conn, boolean close) throws DbException {
        // The id is bound as its decimal text (3 becomes "3") to match ParNazwa; close is passed
        // on to querySingle unchanged.
        DataRecord row = DbConnectionFactory.querySingle(conn,
                "SELECT ParNazwa, ParWartosc FROM Konfig WHERE ParGrupa = 'PosPaymentForm' AND ParNazwa = :id",
                Arrays.asList(DbConnectionFactory.param("id", String.valueOf(id))), null, close);
        if (row == null) {
            return null;
        }
        // The parsed value needs at least four parts: 0 is the change-allowed flag, 1 the type
        // number, 2 the name and 3 the payment service name.
        String[] v = PaymentFormSql.parsePaymentFormValue(row.getString("ParWartosc"));
        DataMap form = new DataMap();
        // The id comes from a new factory, not from one supplied by the caller.
        form.put("PaymentFormId", IdentifierFactories.create().createIntIdentifier(id));
        // Only the exact text "1" counts as true; anything else, including null, gives false.
        form.put("IsChangeAllowed", Boolean.valueOf("1".equals(v[0])));
        // Text in part 1 that is not a number makes Integer.valueOf throw NumberFormatException.
        form.put("Type", Integer.valueOf(v[1]));
        form.put("Name", v[2]);
        form.put("PaymentServiceName", v[3]);
        return form;
    }
}
