/*
 * Loads pcm72.sql into an in-memory database and saves an allocation of cash desk 2 through
 * CashDeskAllocation three times on one session. It then counts the Przydzial rows with plain
 * JDBC.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

// A cash desk allocated to an assortment (Przydzial) once, however often it is saved with the check.
class CashDeskAllocationTest {

    @Test
    void savesAllocationOnce() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:przydzial", "sa", "");
        SchemaLoader.load(con, "pcm72.sql");
        // The session comes from a factory wrapped around the same connection that is queried at
        // the end.
        DbConnection3 db = DbConnectionFactory.create(con, 10, "przydzial", 30, IdentifierFactories.create()).openSession();
        DataMap row = new DataMap();
        row.put("KasaId", Integer.valueOf(2));
        row.put("AsId", Integer.valueOf(7));
        CashDeskAllocation a = new CashDeskAllocation(row);
        a.save(true, db, false);
        // A second object built over the same row and saved the same way adds no row.
        new CashDeskAllocation(row).save(true, db, false);
        a.setAsId(8);
        // With AsId changed to 8, this save adds a second row, so desk 2 ends with 2 rows summing
        // 7 + 8 = 15.
        a.save(false, db, false);
        ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*), SUM(AsId) FROM Przydzial WHERE KasaId = 2");
        rs.next();
        assertEquals(2, rs.getInt(1));
        assertEquals(15, rs.getInt(2));
    }
}
