/*
 * Writes an operator record, shaped as it comes from the data exchange, through
 * PosPremiumOperatorDb, then reads it back by external id and by database id. The dialect and the
 * operator id factory are static settings the database code reads, so both must be registered
 * before any call. Two writes with the same external id must land on one row: the first takes over
 * the existing active operator with the same login, and the second updates it.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.OperatorDao;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.SchemaLoader;

class PosPremiumOperatorDbTest {

    /**
     * Builds the exchange record. Only the name varies, so the second write can be told apart from
     * the first by Name alone.
     */
    private static DataMap operator(String name) {
        DataMap op = new DataMap();
        op.put("OperatorExtId", "OP1");
        op.put("Role", Integer.valueOf(2));
        op.put("Identifier", "anna");
        op.put("Name", name);
        op.put("FamilyName", "Nowak");
        op.put("Description", "");
        op.put("CashierNumber", Integer.valueOf(5));
        op.put("IdCardCode", "");
        op.put("CashLimit", new BigDecimal("100"));
        return op;
    }

    @Test
    void writesOperatorsFromTheExchangeAndReadsThem() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:posOperators", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        PremiumRegistry.setDialect(IdentifierFactories.create());
        // the program registers the operators' id factory at start-up
        OperatorDao.setContext(PremiumRegistry.getDialect());
        pl.com.galnolix.pcpos7.application.main.PrivilegeController.initPrivileges(); // the profile types, as the start sets them
        DbConnection3 s = DbConnectionFactory.create(con, 10, "test", 1, null).openSession();

        // an active operator with the same login and no external id yet is taken over
        con.createStatement().executeUpdate("INSERT INTO Operator (FirstName, FamilyName, LoginName, IsActive) VALUES ('A', 'N', 'anna', 1)");
        PosPremiumOperatorDb.writeOperator(operator("Anna"), s, "Select @@IDENTITY as LastId", false);
        DataRecord read = PosPremiumOperatorDb.readOperatorByExternalId(s, "OP1", false);
        assertEquals("Anna", read.getString("Name"));
        // The id is 1 because the operator inserted above is the first row of the table and was
        // reused instead of a new row being added.
        assertEquals(1, IdentifierFactories.create().getIntValue(read.getRef("OperatorId")));
        // the same external id updates the operator
        PosPremiumOperatorDb.writeOperator(operator("Anna Maria"), s, "Select @@IDENTITY as LastId", false);
        DataRecord again = PosPremiumOperatorDb.readOperatorByExternalId(s, "OP1", false);
        assertEquals("Anna Maria", again.getString("Name"));
        assertEquals(read.getRef("OperatorId"), again.getRef("OperatorId"));
        // The row was inserted with family name N, so reading Nowak here shows that the write
        // replaced it.
        assertEquals("Nowak", PosPremiumOperatorDb.readOperator(s, again.getRef("OperatorId"), false).getString("FamilyName"));
        con.close();
    }
}
