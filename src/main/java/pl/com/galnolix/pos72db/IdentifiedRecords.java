/*
 * Runs one join query per account id to collect the ConsentStatus rows of the customer who owns
 * that account, and returns them all in one array. The rows come grouped in the order of the input
 * ids, each group sorted by ConsentId. An empty id array runs no query and yields an empty array.
 * The same account given twice, or two accounts of one customer, repeat the same rows.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.ConsentRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;

/** The consents (ConsentStatus rows) of the customers owning the accounts. */
public class IdentifiedRecords {

    public static ConsentRecord[] readByIds(DbConnection3 conn, int[] accountIds, boolean close) throws DbException {
        ArrayList<ConsentRecord> list = new ArrayList<ConsentRecord>();
        try {
            for (int id : accountIds) {
                ArrayList<QueryParam2> p = NamedQueryParams.newParams();
                p.add(NamedQueryParams.param("dAccountId", Integer.valueOf(id)));
                // The query gets false so the connection stays open for the next id; it is closed
                // only in the outer finally.
                RecordCursor c = NamedQueryParams.query(conn, "SELECT C.* FROM ConsentStatus C JOIN CustomerAccount A"
                        + " ON A.CustomerId=C.CustomerId WHERE A.AccountId=:dAccountId ORDER BY C.ConsentId", p, null, false);
                try {
                    while (c.next()) {
                        list.add(new ConsentRecord(c.getRecord()));
                    }
                } finally {
                    // Closed in finally so a failing read does not leave the cursor open.
                    c.close();
                }
            }
        } finally {
            // Runs even when a query throws, so close is honored on every path.
            if (close) {
                conn.close();
            }
        }
        return list.toArray(new ConsentRecord[0]);
    }
}
