/*
 * Forwards the lookup to CustomerCard.readByCustomerExternalId with the close flag and returns its
 * list as it is.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;

/** The cards of the customer with the external id. */
public class RecordSearch {

    public static ArrayList<DataRecord> find(DbConnection3 conn, String customerExternalId, boolean close)
            throws DbException {
        return CustomerCard.readByCustomerExternalId(conn, customerExternalId, close);
    }
}
