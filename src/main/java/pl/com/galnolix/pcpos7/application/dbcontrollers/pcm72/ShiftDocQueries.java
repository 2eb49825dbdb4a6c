/*
 * Stores a document as one Konfig setting per field under GROUP. read turns each Param/Value row
 * of the group into a field, and write saves each field's value as text.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.Iterator;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.DocumentField;
import unnamed.RecordList;

// The shop information document, kept as Konfig entries of group PosShopInfo (one a field).
class ShiftDocQueries {

    static final String GROUP = "PosShopInfo";

    private ShiftDocQueries() {
    }

    static DataRecord read(DbConnection3 conn) throws DatabaseException {
        DataMap doc = new DataMap();
        RecordList rows = DbQueries.readValues(conn, GROUP);
        for (int i = 0; i < rows.size(); i++) {
            DataRecord r = (DataRecord) rows.get(i);
            // Every value comes back as a string, whatever type it had when it was written.
            doc.put(r.getString("Param"), r.getString("Value"));
        }
        return doc;
    }

    static void write(DataRecord doc, String keyQuery, DbConnection3 conn) throws DatabaseException {
        for (Iterator<DocumentField> it = doc.fieldIterator(); it.hasNext();) {
            DocumentField f = it.next();
            // A null value is saved as "", so after a round trip it reads back as an empty string,
            // not null.
            DbQueries.writeSetting(conn, GROUP, f.getName(), f.getValue() == null ? "" : String.valueOf(f.getValue()));
        }
    }
}
