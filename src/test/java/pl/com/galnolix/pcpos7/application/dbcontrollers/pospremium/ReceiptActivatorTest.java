/*
 * Checks, on an in-memory H2 database reached through a bridge driver, that a ReceiptActivator
 * reports stock from the DataListener it is given and lowers that stock by the locked quantity
 * when a receipt is posted. It also checks that posting marks the receipt row active and stores
 * its document number. The order matters: the schema is loaded, the identifier dialect is
 * registered, one product and one inactive receipt are inserted, and only then is the activator
 * checked for availability and given postDocument.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.LotPairKey;
import unnamed.AccessLevel;
import unnamed.AmountFactory;
import unnamed.DataListener;
import unnamed.DbConnection;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSource;
import unnamed.SchemaLoader;

class ReceiptActivatorTest {

    @Test
    void locksSellsAndActivatesOnTheInMemoryStock() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptActivator", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // The dialect is registered before getDialect reads it and before any identifier is
        // created from it.
        PremiumRegistry.setDialect(IdentifierFactories.create());
        IdentifierFactory ids = PremiumRegistry.getDialect();
        DbConnection pool = DbConnectionFactory.create(con, 10, "test", 1, null);
        Statement st = con.createStatement();
        st.executeUpdate("INSERT INTO Product (Name, ExternalId, IsActive) VALUES ('Piwo', '101', 1)");
        st.executeUpdate("INSERT INTO Receipt (PosId, Type, IsActive) VALUES (1, 1, 0)");
        ProductRef2 beer = ids.createIntIdentifier(1);

        ReceiptActivator activator = new ReceiptActivator(null, pool::openSession, AccessLevel.YES, ids.createIntIdentifier(1), ids,
                "kasa", null, true, 1, false);
        DataListener stock = new DataListener(null);
        activator.setDataSource(stock);
        // the stock id is the product's external id
        assertFalse(activator.checkAvailability(beer, AmountFactory.of(3), false));
        // Adds 10 units under 101, the external id of product 1, so 3 of 10 is now available.
        stock.add(101, AmountFactory.of(10), false, AmountFactory.ZERO);
        assertTrue(activator.checkAvailability(beer, AmountFactory.of(3), false));
        assertEquals(0, AmountFactory.of(10).compareTo(activator.getAvailability(beer)));

        ArrayList<LotPairKey> locked = new ArrayList<LotPairKey>();
        locked.add(new LotPairKey(beer, AmountFactory.of(3)));
        // The locked list holds 3 units of product 1, so the availability read afterwards is 10 −
        // 3 = 7.
        activator.postDocument(new ReceiptSource(ids.createIntArrayIdentifier(1, 1), "PA/1", false, locked), null,
                new ArrayList<ReceiptLotBatch>());
        assertEquals(0, AmountFactory.of(7).compareTo(activator.getAvailability(beer)));
        // ReceiptId 1 is the row inserted above with IsActive 0, so reading 1 and PA/1 here shows
        // that postDocument changed it.
        ResultSet rs = st.executeQuery("SELECT IsActive, DocNr FROM Receipt WHERE ReceiptId = 1");
        rs.next();
        assertEquals(1, rs.getInt("IsActive"));
        assertEquals("PA/1", rs.getString("DocNr"));
        con.close();
    }
}
