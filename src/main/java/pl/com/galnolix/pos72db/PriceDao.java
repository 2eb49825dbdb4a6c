package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.ProductRef2;

/**
 * The price reads of PosPremiumController.getRecords and getPriceForRecord (the receipt activation
 * from a document). Their rules are not known (no counterpart on the pcm72 database, no table
 * named for them in pos72.sql), so both fail with DbException instead of guessing.
 */
public class PriceDao {

    public static DataRecord[] readAll(DbConnection3 conn, boolean discount, boolean close) throws DbException {
        throw unknown(conn, close, "readAll");
    }

    public static Amount calculatePrice(ProductRef2 product, DataRecord document, ProductRef2 order, DbConnection3 conn,
            boolean hidePriceOutVat, boolean close) throws DbException {
        throw unknown(conn, close, "calculatePrice");
    }

    static DbException unknown(DbConnection3 conn, boolean close, String name) {
        if (close) {
            conn.close();
        }
        return new DbException("Nieobsługiwana operacja bazy POS: " + name);
    }
}
