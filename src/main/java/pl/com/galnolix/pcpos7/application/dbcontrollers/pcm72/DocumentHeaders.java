/*
 * Loads the Dok row of one document by its DokId, with the id passed as the single bound
 * parameter.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.Arrays;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;

// The header row (Dok) of a document.
class DocumentHeaders {

    // The Dok row, or null.
    static DataRecord loadHeaderById(int docId, DbConnection3 conn, boolean close) throws DbException {
        // The id is bound at position 1, and close is passed on to the connection factory.
        return DbConnectionFactory.querySingle(conn, "SELECT * FROM Dok WHERE DokId = ?",
                Arrays.asList(DbConnectionFactory.param(1, Integer.valueOf(docId))), null, close);
    }
}
