/*
 * Static helpers over the PozDok table. read fetches a document's rows in Kolejnosc order through
 * DbConnectionFactory. insert writes a record back through insertRow, which builds an INSERT with
 * one column and one positional parameter for every field of a DataRecord.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

// Raw PozDok rows of a document: read, insert a copy.
public class ItemRecords {

    private ItemRecords() {
    }

    public static RecordCursor read(int docId, DbConnection3 conn, boolean close) {
        return DbConnectionFactory.query(conn, "SELECT * FROM PozDok WHERE DokId = ? ORDER BY Kolejnosc",
                DbConnectionFactory.singleParams(Integer.valueOf(docId)), DbConnectionFactory.defaultMapper(), close);
    }

    public static void insert(DataRecord rec, DbConnection3 conn, String configId, boolean close, Logger logger) {
        insertRow("PozDok", rec, conn, close);
    }

    // INSERT of every field of the record into table; the generated key, or 0 when none.
    static int insertRow(String table, DataRecord rec, DbConnection3 conn, boolean close) {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        for (Iterator<DocumentField> it = rec.fieldIterator(); it.hasNext();) {
            DocumentField f = it.next();
            // A separator is added only after the first entry: fields A and B give "A, B" for the
            // columns and "?, ?" for the marks.
            cols.append(cols.length() == 0 ? "" : ", ").append(f.getName());
            marks.append(marks.length() == 0 ? "?" : ", ?");
            // Positions are 1-based and follow field order, so the n-th value binds to the n-th
            // mark.
            params.add(DbConnectionFactory.param(params.size() + 1, f.getValue()));
        }
        // The last query argument is the one run for the generated key; it reads the table's
        // largest DokId.
        return DbConnectionFactory.execute(conn, "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")",
                params, "SELECT MAX(DokId) FROM " + table, close);
    }
}
