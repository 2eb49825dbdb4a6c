/*
 * Reads Customer rows by id into Contractor objects. find adds an optional IsActive=1 filter and
 * returns the first match or null; getExternalId then gives the central id of the row found.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One Customer row (a customer or tax payer of a document), looked up by its id.
 */
public class Contractor extends RowEntity {

    public Contractor() {
        super("Customer", "CustomerId", "CustomerId");
    }

    /** The id of the customer in the central system (ExternalId). */
    public String getExternalId() {
        return getStr("ExternalId");
    }

    /** The customer of the id (only an active one when activeOnly), or null. */
    public static Contractor find(DbConnection3 conn, int customerId, boolean activeOnly, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dCustomerId", Integer.valueOf(customerId)));
        ArrayList<Contractor> list = readAll(conn, "SELECT * FROM Customer WHERE CustomerId=:dCustomerId"
                + (activeOnly ? " AND IsActive=1" : ""), p, Contractor::new, close);
        // CustomerId is the key, so at most one row is expected and the first one is taken.
        return list.isEmpty() ? null : list.get(0);
    }
}
