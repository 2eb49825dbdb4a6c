/*
 * Moves Dok rows between the database and DataRecord form, renaming the stored TypDok column to
 * DokType on the way in and back to TypDok on the way out, so callers see the type only as
 * DokType. read fetches one row by key. insert either updates that row in place or hands a keyless
 * record to ItemRecords.insertRow. Both pass close on to the connection helpers unchanged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

// Raw Dok rows: read by id (the document type as DokType), write a copy (columns as the record names them).
public class DocumentRecords {

    private DocumentRecords() {
    }

    public static DataRecord read(int docId, DbConnection3 conn, boolean close) {
        DataRecord row = DbConnectionFactory.querySingle(conn, "SELECT * FROM Dok WHERE DokId = ?",
                DbConnectionFactory.singleParams(Integer.valueOf(docId)), DbConnectionFactory.defaultMapper(), close);
        // TypDok is dropped before DokType is added, so the returned record carries the type under
        // one name only.
        DataMap rec = RecordUtils.without(row, new String[] {"TypDok"});
        rec.put("DokType", row.getValue("TypDok"));
        return rec;
    }

    // Writes the record with number docNumber: over the Dok row of its DokId, or as a new row when it has none;
    // returns the row's DokId.
    public static int insert(DataRecord rec, String docNumber, DbConnection3 conn, String configId, boolean close,
            Logger logger) {
        // The key, number and type are stripped so the SET list never rewrites DokId, NrDok always
        // comes from docNumber and the type is written back under TypDok.
        DataMap row = RecordUtils.without(rec, new String[] {"DokId", "NrDok", "DokType"});
        row.put("NrDok", docNumber);
        row.put("TypDok", rec.getValue("DokType"));
        // A record without DokId becomes a new row, and its id comes from ItemRecords.insertRow.
        if (!rec.hasValue("DokId")) {
            return ItemRecords.insertRow("Dok", row, conn, close);
        }
        StringBuilder sets = new StringBuilder();
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        for (Iterator<DocumentField> it = row.fieldIterator(); it.hasNext();) {
            DocumentField f = it.next();
            // Placeholders and parameters are numbered together, and DokId goes last to match the
            // WHERE placeholder; for fields A and B this gives "A = ?, B = ?" with parameters 1
            // and 2, and DokId as 3.
            sets.append(sets.length() == 0 ? "" : ", ").append(f.getName()).append(" = ?");
            params.add(DbConnectionFactory.param(params.size() + 1, f.getValue()));
        }
        params.add(DbConnectionFactory.param(params.size() + 1, rec.getValue("DokId")));
        DbConnectionFactory.execute(conn, "UPDATE Dok SET " + sets + " WHERE DokId = ?", params, null, close);
        // The DokId value must be numeric, or this cast fails after the update has already run.
        return ((Number) rec.getValue("DokId")).intValue();
    }
}
