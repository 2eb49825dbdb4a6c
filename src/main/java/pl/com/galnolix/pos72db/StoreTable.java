/*
 * Checks for and inserts Store rows, turning references into int ids through the identifier
 * factory. Both methods take a close flag. saveStore closes in a finally block, so the connection
 * is released even on error.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordException;

/**
 * The Store table (the stores of the POS database).
 */
public class StoreTable {

    public static boolean storeExists(DbConnection3 conn, ProductRef2 storeId, IdentifierFactory ids, boolean close)
            throws DbException {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dStoreId", Integer.valueOf(ids.getIntValue(storeId))));
        // Any row found gives true; the selected column itself is not read.
        return NamedQueryParams.querySingle(conn, "SELECT StoreId FROM Store WHERE StoreId=:dStoreId", params, null,
                close) != null;
    }

    /**
     * Inserts the store (StoreId, Name, Number) with its own id; msSqlServer switches identity
     * insert on for the statement, as SQL Server needs it.
     */
    public static void saveStore(DataRecord store, DbConnection3 conn, IdentifierFactory ids, String user,
            boolean msSqlServer, boolean close) throws DbException, RecordException {
        try {
            ArrayList<QueryParam2> params = NamedQueryParams.newParams();
            // The record's own StoreId is inserted; the database does not generate it.
            params.add(NamedQueryParams.param("dStoreId", Integer.valueOf(ids.getIntValue(store.getRef("StoreId")))));
            params.add(NamedQueryParams.param("dName", store.getString("Name")));
            params.add(NamedQueryParams.param("dNumber", store.getInteger("Number")));
            String insert = "INSERT INTO Store (StoreId, Name, Number, Creation, LastUpdate)"
                    + " VALUES (:dStoreId, :dName, :dNumber, getdate(), getdate())";
            if (msSqlServer) {
                // SQL Server rejects an explicit value in an identity column unless
                // IDENTITY_INSERT is on. It is switched off again in the same batch, so later
                // inserts get generated ids.
                insert = "SET IDENTITY_INSERT Store ON " + insert + " SET IDENTITY_INSERT Store OFF";
            }
            NamedQueryParams.execute(conn, insert, params, "", false);
        } finally {
            if (close) {
                conn.close();
            }
        }
    }
}
