/*
 * Reads and replaces the numbered description lines of one document kind, kept as Konfig entries
 * in group PosOpisDok named <kind>_1, <kind>_2 and so on. Both methods stop at the first number
 * that has no entry. Both close the connection in a finally block when close is set, so it is
 * closed even when a query throws.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DatabaseException;
import unnamed.DbConnection3;

// The description lines printed on a document kind: Konfig group PosOpisDok, names <kind>_<n>.
class DocumentDefinitions {

    static final String GROUP = "PosOpisDok";

    private DocumentDefinitions() {
    }

    // DocType and Line1..LineN (as many as are stored).
    static DataRecord read(DataRequest type, DbConnection3 conn, boolean close) throws DatabaseException {
        DataMap doc = new DataMap();
        doc.put("DocType", type.name());
        try {
            for (int i = 1;; i++) {
                String line = DbQueries.konfig(conn, GROUP, type.name() + "_" + i);
                if (line == null) {
                    break;
                }
                doc.put("Line" + i, line);
            }
        } finally {
            if (close) {
                conn.close();
            }
        }
        return doc;
    }

    static void write(DataRequest type, String[] values, String keyQuery, DbConnection3 conn, boolean close)
            throws DatabaseException {
        try {
            // Deletes upward from _1 until a number has no entry, then writes values[0] as _1. So
            // {"A","B"} written over three stored lines leaves exactly _1=A and _2=B, which read
            // returns as Line1 and Line2.
            for (int i = 1; DbQueries.konfig(conn, GROUP, type.name() + "_" + i) != null; i++) {
                DbQueries.deleteRegistryEntries(conn, GROUP, type.name() + "_" + i);
            }
            // A null values array only clears the stored lines.
            for (int i = 0; values != null && i < values.length; i++) {
                DbQueries.insertRegistryEntry(conn, GROUP, type.name() + "_" + (i + 1), values[i]);
            }
        } finally {
            if (close) {
                conn.close();
            }
        }
    }
}
