/*
 * Reads at most one TekstDok row for a document and a text kind through
 * DbConnectionFactory.querySingle, with both keys bound as parameters.
 */
package unnamed;

import java.util.Arrays;

// A text of a document (TekstDok: DokId, Znaczenie, Tekst).
public class TextDocQueries {

    // The TekstDok row of that kind, or null.
    public static DataRecord loadText(int docId, int kind, DbConnection3 conn, boolean close) throws DbException {
        // The parameters are numbered from 1 in the order of the placeholders, and the close flag
        // is passed on to querySingle unchanged.
        return DbConnectionFactory.querySingle(conn, "SELECT DokId, Znaczenie, Tekst FROM TekstDok WHERE DokId = ? AND Znaczenie = ?",
                Arrays.asList(DbConnectionFactory.param(1, Integer.valueOf(docId)), DbConnectionFactory.param(2, Integer.valueOf(kind))),
                null, close);
    }
}
