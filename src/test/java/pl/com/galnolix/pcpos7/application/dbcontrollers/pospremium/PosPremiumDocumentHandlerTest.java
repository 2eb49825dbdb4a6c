/*
 * Posts a receipt document through PosPremiumDocumentHandler against an in-memory database built
 * from the pos72.sql schema, then reads the Receipt table directly to check the result. Three
 * inactive receipts are inserted first, and the receipt, the second source and the lot batch
 * passed to postDocument point at them. After the call all three must be active, and only the
 * first carries the document number.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import unnamed.DbConnectionFactory;
import unnamed.DbConnection;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSource;
import unnamed.SchemaLoader;

class PosPremiumDocumentHandlerTest {

    @Test
    void postsDocumentsActivatingTheReceiptAndItsBatches() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:documentHandler", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        PremiumRegistry.setDialect(IdentifierFactories.create());
        IdentifierFactory ids = PremiumRegistry.getDialect();
        DbConnection pool = DbConnectionFactory.create(con, 10, "test", 1, null);
        Statement st = con.createStatement();
        // Each row starts with IsActive 0, so the later checks for 1 can only pass if posting
        // changed it.
        for (int i = 0; i < 3; i++) {
            st.executeUpdate("INSERT INTO Receipt (PosId, Type, IsActive) VALUES (1, 1, 0)");
        }
        // The handler is given a method reference and opens its own sessions from the pool, which
        // wraps the same connection the test reads afterwards.
        PosPremiumDocumentHandler handler = new PosPremiumDocumentHandler(pool::openSession, ids, "", 0);
        ArrayList<ReceiptLotBatch> lots = new ArrayList<ReceiptLotBatch>();
        lots.add(new ReceiptLotBatch(ids.createIntArrayIdentifier(1, 2), "WZ/2"));
        handler.postDocument(new ReceiptSource(ids.createIntArrayIdentifier(1, 1), "PA/1/2026", false, new ArrayList<>()),
                new ReceiptSource(ids.createIntArrayIdentifier(1, 3), "", false, new ArrayList<>()), lots);

        ResultSet rs = st.executeQuery("SELECT ReceiptId, IsActive, DocNr FROM Receipt ORDER BY ReceiptId");
        rs.next();
        assertEquals(1, rs.getInt("IsActive"));
        assertEquals("PA/1/2026", rs.getString("DocNr"));
        rs.next();
        assertEquals(1, rs.getInt("IsActive"));
        rs.next();
        assertEquals(1, rs.getInt("IsActive"));
        con.close();
    }
}
