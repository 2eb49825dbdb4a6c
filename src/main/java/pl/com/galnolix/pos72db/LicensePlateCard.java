/*
 * Wraps one LicensePlateCard row, whose three columns are all key columns, so a row is only the
 * link of a card to a plate. write stores it through saveOrInsert, and delete removes one link by
 * its whole key.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One LicensePlateCard row: a customer card tied to a registration number of the customer.
 */
public class LicensePlateCard extends RowEntity {

    public LicensePlateCard() {
        // All three columns form the key; the row holds no other data.
        super("LicensePlateCard", null, "CustomerCardId", "CustomerId", "NumberFormat");
    }

    public void setCustomerCardId(Integer value) {
        set("CustomerCardId", value);
    }

    public Integer getCustomerCardId() {
        return getInt("CustomerCardId");
    }

    public void setCustomerId(Integer value) {
        set("CustomerId", value);
    }

    public Integer getCustomerId() {
        return getInt("CustomerId");
    }

    public void setNumberFormat(String value) {
        set("NumberFormat", value);
    }

    public String getNumberFormat() {
        return getStr("NumberFormat");
    }

    /** With checkExisting the same row is not inserted twice; without it the row is inserted. */
    public void write(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // With checkExisting false a stored link is inserted again.
        saveOrInsert(checkExisting, conn, close);
    }

    public static void delete(DbConnection3 conn, int customerId, String numberFormat, int customerCardId, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dCustomerId", Integer.valueOf(customerId)));
        p.add(NamedQueryParams.param("dNumberFormat", numberFormat));
        p.add(NamedQueryParams.param("dCustomerCardId", Integer.valueOf(customerCardId)));
        // Deletes only the named card's link; other cards on the same plate stay.
        NamedQueryParams.execute(conn, "DELETE FROM LicensePlateCard WHERE CustomerId=:dCustomerId AND NumberFormat=:dNumberFormat"
                + " AND CustomerCardId=:dCustomerCardId", p, "", close);
    }
}
