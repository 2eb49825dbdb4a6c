/*
 * Loads the SQL schema scripts into named in-memory databases reached through the bridge driver
 * and checks that the resulting tables can be queried. Each test uses its own database name, so
 * the empty check in the first test is not affected by the others. The last test checks that the
 * driver accepts a statement carrying SET IDENTITY_INSERT and keeps the identity counting past an
 * explicitly given id.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class SchemaLoaderTest {

    /**
     * Class.forName registers the bridge driver before DriverManager resolves the
     * jdbc:mssql-h2:mem: URL. The name picks a separate in-memory database.
     */
    private static Connection open(String name) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        return DriverManager.getConnection("jdbc:mssql-h2:mem:" + name, "sa", "");
    }

    @Test
    void loadsPosSchema() throws Exception {
        try (Connection con = open("posSchema")) {
            assertTrue(SchemaLoader.isEmpty(con));
            SchemaLoader.load(con, "pos72.sql");
            assertFalse(SchemaLoader.isEmpty(con));
            con.createStatement().executeQuery("SELECT ReceiptId, PosId, TotalBrutto FROM Receipt").close();
        }
    }

    @Test
    void loadsPcm72Schema() throws Exception {
        try (Connection con = open("pcmSchema")) {
            SchemaLoader.load(con, "pcm72.sql");
            con.createStatement().executeQuery("SELECT TowId, Nazwa, CenaDet FROM Towar").close();
        }
    }

    @Test
    void driverDropsIdentityInsertAndReadsIdentity() throws Exception {
        try (Connection con = open("bridge")) {
            SchemaLoader.load(con, "pos72.sql");
            // The leading SET IDENTITY_INSERT part is dropped by the driver, so only the INSERT
            // runs and reports one row. StoreId is given explicitly as 5.
            try (PreparedStatement ps = con.prepareStatement(" SET IDENTITY_INSERT Store ON;  INSERT INTO Store (StoreId,Name,Number,LastUpdate,Creation) VALUES (?,?,?,getDate(),getDate())")) {
                ps.setInt(1, 5);
                ps.setString(2, "a");
                ps.setInt(3, 1);
                assertEquals(1, ps.executeUpdate());
            }
            Statement st = con.createStatement();
            st.executeUpdate("INSERT INTO Store (Name,Number,LastUpdate,Creation) VALUES ('b',2,getDate(),getDate())");
            ResultSet rs = st.executeQuery("Select @@IDENTITY as LastId");
            assertTrue(rs.next());
            // After the explicit id 5, the generated id continues at 6, and @@IDENTITY reports it.
            assertEquals(6, rs.getInt("LastId"));
        }
    }
}
