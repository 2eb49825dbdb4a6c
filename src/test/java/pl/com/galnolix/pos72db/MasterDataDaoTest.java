/*
 * Exercises the master-data DAOs on in-memory POS schemas. Each DAO gets the shared
 * IdentifierFactory through its static setter, either in open or, for OperatorDao, in the test
 * itself. Rows are written with null identifiers so the DAO assigns ids, read back by those ids
 * and then soft-deleted by flag. The operator test sets up the privilege list before any write,
 * because the operator's RoleKey has to resolve to a profile type.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pcpos7.application.main.PrivilegeController;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.SchemaLoader;

// Units, VAT rates, payment forms and operators: insert, read, soft delete, the delta count since a time.
class MasterDataDaoTest {

    /**
     * One id factory is shared by all DAOs and sessions, so an identifier returned by one call can
     * be passed to another.
     */
    private final IdentifierFactory ids = IdentifierFactories.create();

    /**
     * Loads the schema, hands the id factory to three DAOs and opens a session; it must run before
     * any of their calls.
     */
    private DbConnection3 open(String name) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:" + name, "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        UnitNameDao.setContext(ids);
        VatRateDao.setConverter(ids);
        PaymentFormDao.setIdMapper(ids);
        return DbConnectionFactory.create(con, 10, name, 30, ids).openSession();
    }

    /**
     * Runs a query whose result column is aliased N and returns that value as an int.
     */
    private static int count(DbConnection3 db, String sql) {
        return DbConnectionFactory.querySingle(db, sql, DbConnectionFactory.newParams(), null, false).getInteger("N").intValue();
    }

    @Test
    void writesReadsAndDeletesUnitsVatRatesAndPaymentForms() throws Exception {
        DbConnection3 db = open("masterData");
        DataMap unit = new DataMap();
        unit.put("UnitNameId", ids.createNullIdentifier());
        unit.put("IsDeleted", Boolean.FALSE);
        unit.put("Name", "kg");
        unit.put("Precission", Integer.valueOf(3));
        ProductRef2 unitId = UnitNameDao.write(unit, db, "", CurrencyWriteMode.NORMAL, false, false).getRef("UnitNameId");
        assertEquals("kg", UnitNameDao.readById(unitId, db, ids, false).getString("Name"));
        // Counts the rows updated after the given moment; the new unit is the only one.
        assertEquals(1, UnitNameDao.countSinceLastUpdate(db, DateUtils.of(2000, 1, 1, 0, 0, 0)));
        // Deletion only sets a flag: the unit still reads back, with IsDeleted true.
        UnitNameDao.deleteById(unitId, db, false);
        assertTrue(UnitNameDao.readById(unitId, db, ids, false).getBoolean("IsDeleted"));

        DataMap vat = new DataMap();
        vat.put("VatRateId", ids.createNullIdentifier());
        vat.put("IsTaxFree", Boolean.TRUE);
        vat.put("Value", new BigDecimal("23"));
        // Saves the rate with a null id, then reads it back by the id the save returned.
        DataRecord taxFree = VatRateDao.readById(VatRateDao.save(vat, db, "", CurrencyWriteMode.NORMAL, false, false)
                .getRef("VatRateId"), db, ids, false);
        // a tax-free rate is stored as -1 and read back as IsTaxFree
        assertTrue(taxFree.getBoolean("IsTaxFree"));

        DataMap form = new DataMap();
        form.put("PaymentFormId", ids.createNullIdentifier());
        form.put("Name", "Karta");
        form.put("IsChangeAllowed", Boolean.FALSE);
        form.put("Type", Integer.valueOf(2));
        form.put("IsAuthorization", Boolean.FALSE);
        ProductRef2 formId = PaymentFormDao.writePaymentForm(ids, form, db, "", CurrencyWriteMode.NORMAL, false, false)
                .getRef("PaymentFormId");
        assertEquals("Karta", PaymentFormDao.readPaymentFormById(ids, formId, db).getString("Name"));
        // Lookup by type 2 and name yields the same id the write returned.
        assertEquals(formId, PaymentFormDao.findIdByTypeAndName(2, "Karta", db, ids, false));
        // Deactivation is a soft delete, read back as IsDeleted.
        PaymentFormDao.deactivatePaymentForm(ids, formId, db, false);
        assertTrue(PaymentFormDao.readPaymentFormById(ids, formId, db).getBoolean("IsDeleted"));
    }

    @Test
    void writesAnOperatorWithItsProfileAndLongSettings() throws Exception {
        // The privileges must be initialised before OperatorDao maps RoleKey CASHIER to a profile
        // type.
        PrivilegeController.initPrivileges();
        OperatorDao.setProfileTypes(PrivilegeController.allPrivileges);
        OperatorDao.setContext(ids);
        DataMap oper = new DataMap();
        oper.put("OperatorId", ids.createNullIdentifier());
        oper.put("RoleKey", "CASHIER");
        oper.put("PosId", ids.createIntIdentifier(1));
        oper.put("Identifier", "jan");
        oper.put("Name", "Jan");
        oper.put("FamilyName", "Kowalski");
        oper.put("Description", "");
        oper.put("EncodedPassword", "x");
        oper.put("IsDeleted", Boolean.FALSE);
        oper.put("IsOffline", Boolean.FALSE);
        oper.put("PrepaidUserNew", "");
        oper.put("PrepaidPasswordNew", "");
        oper.put("OperatorLanguage", "pl");
        DbConnection3 db = open("operators");
        // The write assigns the operator id, used below for the config calls.
        ProductRef2 id = OperatorDao.writeOperator(db, oper, "", CurrencyWriteMode.NORMAL, false, false).getRef("OperatorId");
        // the first operator of a role creates the role's profile
        assertEquals(1, count(db, "SELECT COUNT(*) AS N FROM OperatorProfile"));
        // OperatorLanguage is stored as a config entry, read back under UserInterface and
        // Language.
        assertEquals("pl", OperatorDao.loadOperatorConfig(db, ids.getIntValue(id), "UserInterface", "Language", false));

        // a long value is kept in 255-character parts and read back whole
        String value = "x".repeat(600);
        OperatorDao.saveOperatorConfig(db, ids.getIntValue(id), "Ekran", "Uklad", value);
        // 600 characters are split 255 + 255 + 90, giving three rows.
        assertEquals(3, count(db, "SELECT COUNT(*) AS N FROM OperatorConfig WHERE ParamName = 'Uklad'"));
        assertEquals(value, OperatorDao.loadOperatorConfig(db, ids.getIntValue(id), "Ekran", "Uklad", false));
    }
}
