/*
 * Records that one document derives from another by inserting a single row into Zaleznosc.
 */
package unnamed;

import java.util.ArrayList;

// Document links (Zaleznosc): a document and the one it comes from.
public class ReceiptLinks {

    private ReceiptLinks() {
    }

    public static void link(int docId, int previousDocId, DbConnection3 conn, boolean close) {
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        params.add(DbConnectionFactory.param(1, Integer.valueOf(docId)));
        params.add(DbConnectionFactory.param(2, Integer.valueOf(previousDocId)));
        // Parameters bind by position, 1 to DokId and 2 to PoprzedniDokId; close is passed on to
        // execute unchanged.
        DbConnectionFactory.execute(conn, "INSERT INTO Zaleznosc (DokId, PoprzedniDokId) VALUES (?, ?)", params, null, close);
    }
}
