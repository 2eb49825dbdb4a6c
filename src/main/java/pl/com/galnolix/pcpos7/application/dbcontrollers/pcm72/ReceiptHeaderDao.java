/*
 * Writes and reads receipt header rows in Dok. insertReceipt builds the INSERT from whatever
 * fields the map holds, adds an additional-info text row for the new id when there is text, and
 * closes the connection afterwards when asked. findReceipt reads one row by DokId.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DocumentField;
import unnamed.IdentifierFactory;

// The header row (Dok) of a receipt correction.
class ReceiptHeaderDao {

    // Text kind (TekstDok.Znaczenie) of the additional info stored with the header.
    static final int ADDITIONAL_INFO_KIND = 72;

    // Inserts Dok with the fields of values (field name = column) and NrDok = number; returns DokId.
    static Integer insertReceipt(DataMap values, String number, IdentifierFactory ids, DbConnection3 conn,
            String additionalInfo, boolean close) throws DbException {
        try {
            // NrDok is always the first column and parameter 1, and each field takes the next
            // position. So fields Data and UzId give INSERT INTO Dok (NrDok, Data, UzId) VALUES
            // (?, ?, ?) with parameters 1 to 3.
            StringBuilder cols = new StringBuilder("NrDok");
            StringBuilder marks = new StringBuilder("?");
            List<Object> params = new ArrayList<Object>();
            params.add(DbConnectionFactory.param(1, number));
            for (Iterator<DocumentField> it = values.fieldIterator(); it.hasNext();) {
                DocumentField f = it.next();
                // Field names go into the SQL text as column names, so every field of values must
                // be a Dok column.
                cols.append(", ").append(f.getName());
                marks.append(", ?");
                params.add(DbConnectionFactory.param(params.size() + 1, f.getValue()));
            }
            int id = DbConnectionFactory.execute(conn, "INSERT INTO Dok (" + cols + ") VALUES (" + marks + ")", params,
                    conn.getGeneratedKeyQuery(), false);
            // The text row needs the generated id, so it is written after the insert. Null or
            // empty text writes nothing.
            if (additionalInfo != null && !additionalInfo.isEmpty()) {
                CarDataWriter.write(conn, id, ADDITIONAL_INFO_KIND, additionalInfo, false);
            }
            return Integer.valueOf(id);
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    // The Dok row of the receipt; DbException when it is missing.
    static DataRecord findReceipt(Integer docId, DbConnection3 conn, boolean close) throws DbException {
        return DbConnectionFactory.querySingle(conn, "SELECT * FROM Dok WHERE DokId = :id",
                Arrays.asList(DbConnectionFactory.param("id", docId)), null, "Brak paragonu w bazie", close);
    }
}
