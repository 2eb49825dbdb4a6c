/*
 * Exercises PosConfigDb against an in-memory database opened through the h2bridge driver with the
 * pos72 schema loaded. A setting of POS group 4, section Drukarka and name Port is written,
 * overwritten, read back and removed, and a read after removal must throw DatabaseException. The
 * registry dialect has to be set before the group identifier is built, because that identifier
 * comes from PremiumRegistry.getDialect().
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.ProductRef2;
import unnamed.SchemaLoader;

class PosConfigDbTest {

    @Test
    void writesReadsAndRemovesPosGroupSettings() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:posConfig", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        PremiumRegistry.setDialect(IdentifierFactories.create());
        // The session comes from a connection factory over the same open connection, so the writes
        // below land in the schema just loaded.
        DbConnection3 s = DbConnectionFactory.create(con, 10, "test", 1, null).openSession();
        ProductRef2 group = PremiumRegistry.getDialect().createIntIdentifier(4);

        PosConfigDb.setValue(s, group, "Drukarka", "Port", "COM1", false);
        assertEquals("COM1", PosConfigDb.getValue(s, group, "Drukarka", "Port", false));
        // a second write replaces the value
        PosConfigDb.setValue(s, group, "Drukarka", "Port", "COM2", false);
        assertEquals("COM2", PosConfigDb.getValue(s, group, "Drukarka", "Port", false));
        PosConfigDb.removeValue(s, group, "Drukarka", "Port", false);
        // a parameter that is not there is a read error
        assertThrows(DatabaseException.class, () -> PosConfigDb.getValue(s, group, "Drukarka", "Port", false));
        con.close();
    }
}
