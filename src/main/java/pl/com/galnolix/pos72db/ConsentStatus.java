/*
 * Holds a customer's consent status row, keyed by customer and consent. The setters fill the
 * columns, and insert and update each do only the one write they name, so the caller decides
 * whether the row already exists. matches compares two statuses by that key, and readByCustomer
 * loads all of a customer's rows sorted by ConsentId.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One ConsentStatus row: the status of a consent (in a version) given by a customer.
 */
public class ConsentStatus extends RowEntity {

    public ConsentStatus() {
        // No generated id; the key is CustomerId plus ConsentId.
        super("ConsentStatus", null, "CustomerId", "ConsentId");
    }

    public void setConsentId(Integer value) {
        set("ConsentId", value);
    }

    public void setCustomerId(Integer value) {
        set("CustomerId", value);
    }

    public void setExternalId(String value) {
        set("ExternalId", value);
    }

    public String getExternalId() {
        return getStr("ExternalId");
    }

    public void setVersion(String value) {
        set("Version", value);
    }

    public void setStatus(Integer value) {
        set("Status", value);
    }

    public void setOperationDateStr(String value) {
        set("OperationDateStr", value);
    }

    public void setLastUpdate(DatePeriod value) {
        set("LastUpdate", value);
    }

    public void insert(DbConnection3 conn) throws DbException {
        insertRow(conn, false);
    }

    public void update(DbConnection3 conn) throws DbException {
        updateRow(conn, false);
    }

    /** Same customer and consent. */
    public static boolean matches(ConsentStatus a, ConsentStatus b) {
        // Only the two key columns are compared, through ValueEq, so statuses with a different
        // Status, Version or ExternalId still match.
        return ValueEq.eq(a.get("CustomerId"), b.get("CustomerId")) && ValueEq.eq(a.get("ConsentId"), b.get("ConsentId"));
    }

    /** The consents of the customer. */
    public static ArrayList<ConsentStatus> readByCustomer(DbConnection3 conn, int customerId) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dCustomerId", Integer.valueOf(customerId)));
        // Ordered by ConsentId, so the list comes back in a stable order; false is always passed
        // as the close flag.
        return readAll(conn, "SELECT * FROM ConsentStatus WHERE CustomerId=:dCustomerId ORDER BY ConsentId", p,
                ConsentStatus::new, false);
    }
}
