package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

// Raw Dok rows: read by id, insert a copy (columns as the record names them).
public class DocumentRecords {

    private DocumentRecords() {
    }

    public static DataRecord read(int docId, DbConnection3 conn, boolean close) {
        return DbConnectionFactory.querySingle(conn, "SELECT * FROM Dok WHERE DokId = ?",
                DbConnectionFactory.singleParams(Integer.valueOf(docId)), DbConnectionFactory.defaultMapper(), close);
    }

    // Inserts the record as a new Dok row with number docNumber; returns the new DokId.
    public static int insert(DataRecord rec, String docNumber, DbConnection3 conn, String configId, boolean close,
            Logger logger) {
        DataMap row = RecordUtils.without(rec, new String[] {"DokId", "NrDok"});
        row.put("NrDok", docNumber);
        return ItemRecords.insertRow("Dok", row, conn, close);
    }
}
