/*
 * Keeps at most one text per document and kind by deleting before inserting, and reads that text
 * back as a string. The other methods are thin aliases of write and readValue. The close flag
 * decides whether the connection ends with the call.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.Arrays;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;

// Text attributes of a document (TekstDok rows: DokId, Znaczenie = kind, Tekst).
class CarDataWriter {

    // Replaces the text of the given kind; null or empty text removes it.
    static void write(DbConnection3 conn, int docId, int kind, String text, boolean close) throws DbException {
        try {
            // Deleting first means earlier rows of this kind are replaced rather than added to.
            DbConnectionFactory.execute(conn, "DELETE FROM TekstDok WHERE DokId = :d AND Znaczenie = :k",
                    Arrays.asList(DbConnectionFactory.param("d", docId), DbConnectionFactory.param("k", kind)), null, false);
            if (text != null && !text.isEmpty()) {
                DbConnectionFactory.execute(conn, "INSERT INTO TekstDok (DokId, Znaczenie, Tekst) VALUES (:d, :k, :t)",
                        Arrays.asList(DbConnectionFactory.param("d", docId), DbConnectionFactory.param("k", kind),
                                DbConnectionFactory.param("t", text)), null, false);
            }
        } finally {
            if (close) {
                // Runs even when a statement fails, so with close set the connection is released
                // on every path.
                conn.close();
            }
        }
    }

    /**
     * Identical to write, as is writeValue.
     */
    static void writeAttribute(DbConnection3 conn, int docId, int kind, String text, boolean close) throws DbException {
        write(conn, docId, kind, text, close);
    }

    static void writeValue(DbConnection3 conn, int docId, int kind, String text, boolean close) throws DbException {
        write(conn, docId, kind, text, close);
    }

    // The text of the given kind, or "" when the document has none.
    static String readValue(DbConnection3 conn, Integer docId, int kind, boolean close) throws DbException {
        DataRecord rec = DbConnectionFactory.querySingle(conn, "SELECT Tekst FROM TekstDok WHERE DokId = :d AND Znaczenie = :k",
                Arrays.asList(DbConnectionFactory.param("d", docId), DbConnectionFactory.param("k", kind)), null, close);
        // A missing row and a row without Tekst both give empty text. write never stores empty
        // text, so empty always means no stored value.
        return rec == null || !rec.hasValue("Tekst") ? "" : rec.getString("Tekst");
    }

    static String readDocText(DbConnection3 conn, int docId, int kind, boolean close) throws DbException {
        // Only boxes docId; the lookup itself is done by readValue.
        return readValue(conn, Integer.valueOf(docId), kind, close);
    }
}
