/*
 * Keeps exactly one text per document and kind in TekstDok by deleting any old row and then
 * inserting the new one.
 */
package unnamed;

import java.util.ArrayList;

// Kitchen order numbers, kept as a text (TekstDok) of the document.
public class KitchenOrders {

    private KitchenOrders() {
    }

    public static void writeField(int docId, int kind, String text, DbConnection3 conn, boolean close) {
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        params.add(DbConnectionFactory.param(1, Integer.valueOf(docId)));
        params.add(DbConnectionFactory.param(2, Integer.valueOf(kind)));
        // The delete never closes the connection, so the insert runs on the same one; close
        // applies only after the insert.
        DbConnectionFactory.execute(conn, "DELETE FROM TekstDok WHERE DokId = ? AND Znaczenie = ?", params, null, false);
        // The params list is reused. It already holds docId and kind at positions 1 and 2, so
        // adding the text at 3 matches the INSERT's three marks.
        params.add(DbConnectionFactory.param(3, text));
        DbConnectionFactory.execute(conn, "INSERT INTO TekstDok (DokId, Znaczenie, Tekst) VALUES (?, ?, ?)", params, null, close);
    }
}
