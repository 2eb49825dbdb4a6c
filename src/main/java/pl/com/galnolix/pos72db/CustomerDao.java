/*
 * A thin static facade that forwards account-based customer lookups to CustomerDataExchange
 * unchanged, passing on the connection, the identifier factory and the close flag.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;

/** Customer reads by account, as PosPremiumController calls them. */
public class CustomerDao {

    /** The customer owning the account. */
    public static DataRecord readRecord(ProductRef2 accountId, IdentifierFactory ids, DbConnection3 conn, boolean close)
            throws DbException {
        return CustomerDataExchange.readCustomerByAccountId(accountId, ids, conn, close);
    }

    /** The mother account of the account (AccountToAccount, link type 0), or null. */
    public static ProductRef2 findRef(DbConnection3 conn, ProductRef2 accountId, IdentifierFactory ids, boolean close)
            throws DbException {
        // The connection comes first here and second in readRecord, following the order of the
        // method each one calls.
        return CustomerDataExchange.readOldAccountId(conn, accountId, ids, close);
    }
}
