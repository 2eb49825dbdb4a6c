/*
 * Copies data from one POS database to another with DataSync.copyDocumentsToTarget and checks that
 * an operator row reaches the target. Two separately named in-memory databases with the pos72
 * schema stand in for the local and central stores. The identifier dialect, the OperatorDao
 * context taken from it, and the privilege set-up must all be in place before the sessions are
 * used.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.OperatorDao;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.SchemaLoader;

class DataSyncTest {

    /**
     * The schema is loaded into each new database, so both sides have identical empty tables.
     */
    private static Connection database(String name) throws Exception {
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:" + name, "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        return con;
    }

    @Test
    void copiesOperatorsToTheOtherDatabase() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        // OperatorDao.setContext reads the dialect back from PremiumRegistry, so setDialect has to
        // come first.
        PremiumRegistry.setDialect(IdentifierFactories.create());
        OperatorDao.setContext(PremiumRegistry.getDialect());
        pl.com.galnolix.pcpos7.application.main.PrivilegeController.initPrivileges(); // the profile types, as the start sets them
        Connection local = database("syncLocal");
        Connection central = database("syncCentral");
        // The profile gets id 1, which the operator's ProfileId refers to.
        local.createStatement().executeUpdate("INSERT INTO OperatorProfile (Name, Type) VALUES ('Kasjer', 1)");
        local.createStatement().executeUpdate("INSERT INTO Operator (LoginName, FirstName, FamilyName, Number, IsActive, ProfileId,"
                + " ExternalId, CashLimit) VALUES ('anna', 'Anna', 'Nowak', 5, 1, 1, 'OP1', 100)");
        DbConnection3 from = DbConnectionFactory.create(local, 10, "local", 1, null).openSession();
        DbConnection3 to = DbConnectionFactory.create(central, 10, "central", 1, null).openSession();

        // The operator row is copied from the local session to the central one; the rest of the
        // check reads the central database directly.
        DataSync.copyDocumentsToTarget(from, to, "kasa", false, false);
        ResultSet rs = central.createStatement().executeQuery("SELECT FamilyName, Number FROM Operator");
        assertTrue(rs.next());
        assertEquals("Nowak", rs.getString("FamilyName"));
        // Number 5 must arrive unchanged, together with the family name.
        assertEquals(5, rs.getInt("Number"));
        local.close();
        central.close();
    }
}
